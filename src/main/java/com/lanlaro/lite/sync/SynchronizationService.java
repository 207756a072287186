/*
 * Background worker that syncs the local card store with the cloud copy on each intent. It first
 * downloads the cloud database; if that reports code 100, it uploads the local data instead.
 * Otherwise it opens the downloaded database, checks the password and derives the decryption key.
 * It then merges cloud folders and then cards into the local store, purges old entries and uploads
 * the result. SyncManager.syncState is 1 while it runs. Steps hand results to each other as small
 * int codes.
 */
package com.lanlaro.lite.sync;

import android.app.IntentService;
import android.content.Intent;

import com.lanlaro.lite.R;
import com.lanlaro.lite.main.CardRepository;
import com.lanlaro.lite.main.CloudDatabaseManager;
import com.lanlaro.lite.main.CryptoHelper;
import com.lanlaro.lite.main.NotificationHelper;
import com.lanlaro.lite.orm.Carpeta;
import com.lanlaro.lite.orm.MConfig;
import com.lanlaro.lite.orm.Tarjeta;
import com.lanlaro.lite.util.PasswordHash;

import java.util.HashMap;

public class SynchronizationService extends IntentService {

	/**
	 * prepareSettings resets and fetches it again on each full sync.
	 */
	private static CloudDatabaseManager cloudDatabase = null;
	private CryptoHelper crypto = null;
	/**
	 * Counts cards inserted or updated by applyCardChanges; broadcastStatus sends it as
	 * SYNC_STATUS.
	 */
	private int syncedCount = 0;

	/**
	 * Maps a cloud folder key to a local folder key for cloud folders whose name matches an
	 * existing local folder. applyFolderChanges fills it and applyCardChanges reads it.
	 */
	HashMap<String, String> matchedFolderKeys = null;

	public SynchronizationService() {
		super("SynchronizationService");
	}
	
	/**
	 * Shows the progress notification, then maps failures to codes. CloudException 100 gives 4,
	 * 400 gives 7 and any other code gives 0, the same as success. Any other exception gives 10.
	 */
	private int downloadFromCloud() {
        showSyncProgress();
		int result = 0;
		try {
			SyncManager.getInstance(this).downloadDatabase(this);
		} catch (CloudException e) {
			if (e.getErrorCode() == 100)
				result = 4;
			if (e.getErrorCode() == 400)
				result = 7;
		} catch (Exception e) {
			result = 10;
		}
		return result;
	}
	
	/**
	 * Example: local {a:5, b:9} and cloud {a:7, b:9, c:1} give {a:UPDATE, c:INSERT}. b is equal,
	 * and keys found only locally never appear. Every non-null value must parse as a long, or
	 * parseLong throws.
	 */
	private HashMap<String, String> computeChanges(HashMap<String, String> local, HashMap<String, String> cloud) {
		HashMap<String, String> result = new HashMap<String, String>();

		for (String itemKey : local.keySet()) {
			if (!cloud.containsKey(itemKey))
				continue;
			if (local.get(itemKey) == null || cloud.get(itemKey) == null)
				continue;
			// Only a strictly greater cloud value counts as an update.
			if (Long.parseLong(local.get(itemKey)) < Long.parseLong(cloud.get(itemKey))) {
				result.put(itemKey, "UPDATE");
			}
		}
		for (String itemKey : cloud.keySet()) {
			if (!local.containsKey(itemKey)) {
				result.put(itemKey, "INSERT");
			}
		}
		return result;
	}

	/**
	 * Maps failures like downloadFromCloud, except that 100 has no case of its own: 400 gives 7,
	 * other CloudException codes give 0, and other exceptions give 10.
	 */
	private int uploadToCloud() {
		int result = 0;
		try {
			SyncManager.getInstance(this).syncDatabase(this);
		} catch (CloudException e) {
			if (e.getErrorCode() == 400)
				result = 7;
		} catch (Exception e) {
			result = 10;
		}
		return result;
	}

	/**
	 * Returns 5 if the cloud state is 1, there is no session password or initDatabase returns 1;
	 * otherwise it returns 0. All three checks run, so initDatabase is called even after an
	 * earlier check failed.
	 */
	private int prepareSettings() {
		CloudDatabaseManager.reset();
		cloudDatabase = CloudDatabaseManager.getInstance();
        CloudDatabaseManager.cloudState = CloudDatabaseManager.getCloudState(this);
        int result = 0;
        if (CloudDatabaseManager.cloudState == 1)
            result = 5;
        if (CardRepository.sessionPassword == null)
            result = 5;
        if (CloudDatabaseManager.initDatabase(this) == 1)
            result = 5;
		return result;
	}

	private int verifyPassword() {
		int result = 0;

		// Config "0" supplies the hash that the password is checked against. Config "1" supplies
		// the salt, the IV and the encrypted entry key.
		MConfig mconfig = CloudDatabaseManager.findConfig("0");
		String password = CardRepository.sessionPassword;
		// One-shot flag: it is cleared on first read, so cloudPassword replaces the session password
		// only once.
		if (SyncManager.useCloudPassword) {
			SyncManager.useCloudPassword = false;
			password = SyncManager.cloudPassword;
		}
		// A wrong password gives 6. On a match, a key derived from the password decrypts the
		// stored entry key.
		if (!PasswordHash.checkPassword(password, mconfig.getDataPassword())) {
			result = 6;
		} else {
			mconfig = CloudDatabaseManager.findConfig("1");
			CryptoHelper.setSalt(mconfig.getSalt());
			CryptoHelper.setPassword(password);
			CryptoHelper.deriveKey();
			String entryKey = CryptoHelper.decrypt(mconfig.getDataPassword(),mconfig.getIv());
			if(entryKey==null){ //Error al descifrar => Claves no coinciden
				result = 8;
			} else {
				// CryptoHelper holds static state. Deriving again from the entry key replaces the
				// password-derived key, so the folder and card decryption must run after this.
				CryptoHelper.setSalt(mconfig.getSalt());
				CryptoHelper.setPassword(entryKey);
				CryptoHelper.deriveKey();
			}
		}
		return result;
	}

	/**
	 * Must run before applyCardChanges, because it fills matchedFolderKeys, which maps cloud folder
	 * keys to matching local folders.
	 */
	private void applyFolderChanges() {
		// Rebuilt on each run, so matches from an earlier sync do not carry over.
		matchedFolderKeys = new HashMap<String, String>();

		HashMap<String, String> localFolders = new HashMap<String, String>();
		HashMap<String, String> cloudFolders = new HashMap<String, String>();
		HashMap<String, String> changes = new HashMap<String, String>();

		CardRepository.getInstance();
		localFolders.putAll(CardRepository.getFolderMap());
		CloudDatabaseManager.getInstance();
		cloudFolders.putAll(CloudDatabaseManager.getFolderMap());
		changes = computeChanges(localFolders, cloudFolders);
		for (String itemKey : changes.keySet()) {
			Carpeta cloudFolder = CloudDatabaseManager.getFolderById(itemKey);
			// Entries without a description or without data are skipped, so they reach neither the
			// local store nor matchedFolderKeys.
			if (cloudFolder.getDescripcion() == null)
				continue;
			cloudFolder.setDescripcion(CryptoHelper.decrypt(cloudFolder.getDescripcion(),cloudFolder.getIv()));
			
			String localFolderKey = null;
			// Folders of type BC are never matched by name, so an inserted BC folder is always
			// saved as a new folder.
			if (!cloudFolder.getTipo().equals("BC"))
				localFolderKey = CardRepository.findFolderIdByName(cloudFolder.getDescripcion());
			if (cloudFolder.getData() == null)
				continue;
			cloudFolder.setData(CryptoHelper.decrypt(cloudFolder.getData(),cloudFolder.getIv()));
			if (changes.get(itemKey) != null) {
				// An inserted folder whose name already exists locally is not saved; its key is
				// mapped to the local one instead. The identity comparisons hold because
				// computeChanges stores these same literals.
				if (changes.get(itemKey) == "INSERT") {
					if (localFolderKey != null)
						matchedFolderKeys.put(cloudFolder.getKey(), localFolderKey);
					else
						CardRepository.saveFolder(cloudFolder, 0);
				}
				if (changes.get(itemKey) == "UPDATE") {
					CardRepository.saveFolder(cloudFolder, 1);
				}
			}
		}
	}

	private void applyCardChanges() {
		HashMap<String, String> localCards = new HashMap<String, String>();
		HashMap<String, String> cloudCards = new HashMap<String, String>();
		HashMap<String, String> changes = new HashMap<String, String>();

		CardRepository.getInstance();
		localCards.putAll(CardRepository.getCardMap());
		CloudDatabaseManager.getInstance();
		cloudCards.putAll(CloudDatabaseManager.getCardMap());
		changes = computeChanges(localCards, cloudCards);
		for (String itemKey : changes.keySet()) {
			Tarjeta cloudCard = CloudDatabaseManager.getCardById(itemKey);
			if (cloudCard.getDescripcion() == null)
				continue;
			cloudCard.setDescripcion(CryptoHelper.decrypt(cloudCard.getDescripcion(),cloudCard.getIv()));
			if (cloudCard.getData() == null)
				continue;
			cloudCard.setData(CryptoHelper.decrypt(cloudCard.getData(),cloudCard.getIv()));
			// A card in a cloud folder that was matched to a local one is moved to that local
			// folder key before it is saved.
			if (matchedFolderKeys.containsKey(cloudCard.getCodCarpeta())) {
				cloudCard.setCodCarpeta(matchedFolderKeys.get(cloudCard.getCodCarpeta()));
			}
			if (changes.get(itemKey) != null) {
				if (changes.get(itemKey) == "INSERT") {
					CardRepository.saveCard(cloudCard, 0);
					// Inserts and updates both count toward the broadcast total.
					syncedCount++;
				}
				if (changes.get(itemKey) == "UPDATE") {
					CardRepository.saveCard(cloudCard, 1);
					syncedCount++;
				}
			}
		}
	}

    private void showSyncProgress() {
        NotificationHelper.showSyncNotification(this, getString(R.string.synch_in_progress_message));
    }

    private void broadcastStatus() {
        NotificationHelper.cancelSyncNotification(this);
        Intent broadcast = new Intent("com.lanlaro.service.receiver");
        broadcast.putExtra("SYNC_STATUS", syncedCount);
        // syncState is reset before sending, so receivers see the sync as finished.
        SyncManager.syncState = 0;
        sendBroadcast(broadcast);
    }

    private void finishSync() {
        NotificationHelper.cancelSyncNotification(this);
        SyncManager.syncState = 0;
    }

    private void purgeOldCards() {
        CardRepository.purgeOldCards(15);
    }

    private void purgeOldFolders() {
        CardRepository.purgeOldFolders(15);
    }

	@Override
	protected void onHandleIntent(Intent intent) {
        // finishSync and broadcastStatus set this back to 0. The returns on code 7 and after
        // onSyncResult skip both.
        SyncManager.syncState = 1;

        // Any non-zero connection status ends the run without syncing or broadcasting.
        if (SyncManager.getInstance(this).getConnectionStatus() != 0) {
            finishSync();
            return;
        }

        // A pending local change is only pushed up, with no download or merge. The flag is cleared
        // before the upload runs.
        if (SyncManager.cloudUpdatePending) {
            SyncManager.cloudUpdatePending = false;
            showSyncProgress();
            if (uploadToCloud() == 7) {
                return;
            }
            finishSync();
            return;
        }

        int resultCode = downloadFromCloud();

        if (resultCode == 7) {
            return;
        }

        // Code 4 leads to an upload of the local data. Codes 0 and 10 both go on to
        // prepareSettings.
        if (resultCode == 4) {
            resultCode = uploadToCloud();
            if (resultCode == 7) {
                return;
            }
        } else {
            resultCode = prepareSettings();
            // When the downloaded database cannot be used, the local data is uploaded without
            // merging, and the run still ends with a broadcast.
            if (resultCode != 0) {
                uploadToCloud();
            } else {
                resultCode = verifyPassword();
                // Codes 6 and 8 stop the run and report 200 through SyncManager, with no merge,
                // upload or broadcast.
                if (resultCode == 6 || resultCode == 8) {
                    SyncManager.getInstance(this).onSyncResult(200, this);
                    return;
                }
                // The merge runs only after verifyPassword has left the entry-key-derived key in
                // CryptoHelper. Purging and the upload of the merged store follow it.
                applyFolderChanges();
                applyCardChanges();
                purgeOldCards();
                purgeOldFolders();
                uploadToCloud();
            }
        }

        broadcastStatus();
    }

}
