/*
 * Coordinates syncing the app database file lanlaro.db with the selected cloud provider. Results
 * reach observers as token objects posted through MessageObservable. syncDatabase uploads the
 * local database, records the cloud and device versions and reports completion. downloadDatabase
 * and startBackgroundSync fetch the remote copy into lanlaro_cloud.db, and the background path
 * also restores it. Failures go through onSyncResult, which stores the error code and last update
 * time in preferences and handles codes 200 and 400. Many methods use the static appContext, so
 * getInstance must have been called before them.
 */
package com.lanlaro.lite.sync;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.lanlaro.lite.R;
import com.lanlaro.lite.main.AppSettings;
import com.lanlaro.lite.main.CloudDatabaseManager;
import com.lanlaro.lite.main.ErrorAuthSyncActivity;
import com.lanlaro.lite.main.ErrorPassSyncActivity;
import com.lanlaro.lite.main.ItemListActivity;
import com.lanlaro.lite.main.NotificationHelper;
import com.lanlaro.lite.util.BackupManager;
import com.lanlaro.lite.util.NetworkUtils;

import java.io.IOException;
import java.util.Observable;
import java.util.Observer;

public class SyncManager extends MessageObservable {

    /**
     * Observers tell these payloads apart by identity: onSyncStarted posts inProgressToken,
     * onSyncResult posts completedToken and onSyncDone posts syncDoneToken.
     */
    public static final Object completedToken = new Object();
    public static final Object inProgressToken = new Object();
    public static final Object syncDoneToken = new Object();
    /**
     * startSyncService does nothing while this is 1. A password mismatch or an auth error resets
     * it to 0.
     */
    public static int syncState = 0;
    public static int imageServiceState = 0;
    public static Boolean cloudUpdatePending = false;
    public static Boolean useCloudPassword = false;
    public static String cloudPassword = null;
    private static Context appContext;
    private static SyncManager instance;
    private int progress = 0;
    private long lastUpdateTime;
    private int errorCode;

    private Observer observer = new Observer() {
        public void update(Observable observable, Object data) {
        }
    };

    /**
     * Restores the last error code and update time saved by setErrorCode and setLastUpdateTime,
     * both 0 when nothing is stored.
     */
    private SyncManager(Context context) {
        this.errorCode = PrefsHelper.getInt("last_cloud_error_desc", 0, context);
        this.lastUpdateTime = PrefsHelper.getLong("last_cloud_update_time", 0L, context);
        CloudManager.getInstance(context).addObserver(this.observer);
    }

    /**
     * Every call replaces appContext, even when the instance exists, but the instance is built
     * once with the first caller's context.
     */
    public static SyncManager getInstance(Context context) {
        appContext = context;
        if (instance == null) {
            instance = new SyncManager(context);
        }
        return instance;
    }

    /**
     * Writes to preferences only when the value changes.
     */
    public void setLastUpdateTime(long lastUpdateTime, Context context) {
        if (this.lastUpdateTime != lastUpdateTime) {
            this.lastUpdateTime = lastUpdateTime;
            PrefsHelper.putLong("last_cloud_update_time", this.lastUpdateTime, context);
        }
    }

    /**
     * Status 1 means no network, 2 means Wi-Fi-only sync with no Wi-Fi, 0 means online and
     * authenticated, and 3 means online but not authenticated. For example, with wifiSyncOnly true
     * on mobile data, the check below is true and 2 is returned.
     */
    public int getConnectionStatus() {
        if (!NetworkUtils.isNetworkAvailable(appContext)) {
            return 1;
        }
        if (!(!AppSettings.wifiSyncOnly.booleanValue() || NetworkUtils.isWifiConnected(appContext))) {
            return 2;
        }
        if (CloudManager.getInstance(appContext).isAuthenticated()) {
            return 0;
        }
        return 3;
    }

    private void notifyError(int errorResId, Intent openIntent, Context context) {
        // The notification's intent can be sent only once.
        PendingIntent pi = PendingIntent.getActivity(context, 0, openIntent, PendingIntent.FLAG_ONE_SHOT);
        NotificationHelper.showErrorNotification(context.getString(errorResId), pi, context);
    }

    public static void saveCloudVersion(String newRev, Context context) {
        PrefsHelper.putString("version_file_cloud", newRev, context);
    }

    public static void saveDeviceVersion(String version, Context context) {
        PrefsHelper.putString("version_of_device_file", version, context);
    }

    /**
     * A failed connect or an unreadable database is only printed. In that second case nothing is
     * uploaded, stored or posted.
     */
    public void uploadDatabase(final Context context) throws CloudException {
        CloudProvider provider = CloudManager.getInstance(context).getProvider();

        try {
            provider.connect();
        } catch (CloudException e) {
            e.printStackTrace();
        }

        BackupManager.getInstance(context);
        // The local version is read before the upload and saved only after the upload returns a
        // revision.
        String deviceVersion = BackupManager.getLocalVersion();
        BackupManager.getInstance(context);
        byte[] dbData = BackupManager.readDatabase();
        if (dbData == null) {
            try {
                throw new CloudException("KO: Error loading the database");
            } catch (CloudException e2) {
                e2.printStackTrace();
            }
        } else {
            // A failed upload throws here, so nothing below is stored or posted.
            String newRev = provider.uploadFile("lanlaro.db", dbData);
            SyncManager.saveCloudVersion(newRev, context);
            SyncManager.saveDeviceVersion(deviceVersion, context);
            SyncManager.getInstance(SyncManager.appContext).onSyncDone();
        }
    }

    /**
     * Skipped only when there is no network (status 1). Otherwise a new thread marks progress 10,
     * downloads the cloud copy and restores from lanlaro_cloud.db when that file exists.
     */
    public void startBackgroundSync() {
        if (SyncManager.getInstance(appContext).getConnectionStatus() != 1) {
            new Thread(new Runnable() {
                public void run() {
                    SyncManager.getInstance(SyncManager.appContext).onSyncStarted();
                    try {
                        SyncManager.restoreFromCloud(SyncManager.appContext);
                        CloudDatabaseManager.getInstance();
                        if (CloudDatabaseManager.databaseExists(SyncManager.appContext)) {
                            BackupManager backupManager = BackupManager.getInstance(SyncManager.appContext);
                            CloudDatabaseManager.getInstance();
                            backupManager.restore(null, SyncManager.appContext.getDatabasePath("lanlaro_cloud.db"), SyncManager.appContext);
                            SyncManager.getInstance(SyncManager.appContext).onSyncDone();
                        }
                    } catch (Exception e) {
                        // Any failure in the thread, whatever its code, is reported to observers
                        // as code 100.
                        try {
                            throw new CloudException(100);
                        } catch (CloudException e1) {
                            SyncManager.getInstance(SyncManager.appContext).onSyncResult(e1.getErrorCode(), SyncManager.appContext);
                        }
                    }
                }
            }).start();
        }
    }

    public void syncDatabase(Context context) throws CloudException {
        try {
            uploadDatabase(context);
        } catch (CloudException e) {
            // The upload runs on the caller's thread. Its CloudException is reported to observers
            // and rethrown; other failures become 500 without a report.
            SyncManager.getInstance(appContext).onSyncResult(e.getErrorCode(), appContext);
            throw e;
        } catch (Exception e2) {
            throw new CloudException(500);
        }
    }

    /**
     * Every CloudException is reported, but only codes 100 and 400 are rethrown, so other codes
     * return normally. Non-cloud failures become 500 without a report.
     */
    public void downloadDatabase(Context context) throws CloudException {
        try {
            restoreFromCloud(context);
        } catch (CloudException e2) {
            SyncManager.getInstance(appContext).onSyncResult(e2.getErrorCode(), appContext);
            if (e2.getErrorCode() == 100) {
                throw new CloudException(100);
            } else if (e2.getErrorCode() == 400) {
                throw new CloudException(400);
            }
        } catch (Exception e) {
            throw new CloudException(500);
        }
    }

    public static void startSyncService() {
        if (syncState != 1) {
            appContext.startService(new Intent(appContext, SynchronizationService.class));
        }
    }

    /**
     * A null revision means no remote file, so code 100 is thrown before any download. An empty
     * download also gives 100.
     */
    public static void restoreFromCloud(Context context) throws CloudException {
        CloudProvider provider = CloudManager.getInstance(context).getProvider();
        provider.connect();

        String newRev = provider.getRevision("lanlaro.db");
        if (newRev == null) {
            throw new CloudException(100);
        }

        byte[] dbData = provider.downloadFile("lanlaro.db");
        if (dbData == null) {
            throw new CloudException(100);
        }

        try {
            BackupManager.getInstance(context);
            CloudDatabaseManager.getInstance();
            // Versions are saved only after lanlaro_cloud.db is written, so a failed write
            // leaves them unchanged.
            BackupManager.writeDatabase(dbData, "lanlaro_cloud.db");
            saveCloudVersion(newRev, context);
            BackupManager.getInstance(context);
            saveDeviceVersion(BackupManager.getLocalVersion(), context);
        } catch (IOException e1) {
            throw new CloudException("KO: The DB can not be saved");
        }
    }

    /**
     * Clears the provider login and refreshes the list menu, then shows a notification that opens
     * ErrorAuthSyncActivity. FLAG_ACTIVITY_NEW_TASK lets it start from a non-activity context.
     */
    private void handleAuthError(Context context) {
        syncState = 0;
        CloudManager.getInstance(context).getProvider().logout();
        if (ItemListActivity.getInstance() != null) {
            ItemListActivity.getInstance().invalidateOptionsMenu();
        }
        Intent intent = new Intent(context, ErrorAuthSyncActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notifyError(R.string.cloud_login_error, intent, context);
    }

    public int getProgress() {
        return this.progress;
    }

    public void onSyncStarted() {
        NotificationHelper.showSyncNotification(appContext, appContext.getString(R.string.synch_in_progress_message));
        this.progress = 10;
        post(inProgressToken);
    }

    /**
     * Code 200 triggers the password-mismatch notice and 400 the auth-error handling. Any other
     * code is only stored. completedToken is posted after either handler.
     */
    public void onSyncResult(int errorCode, Context context) {
        NotificationHelper.cancelSyncNotification(context);
        this.progress = 0;
        setLastUpdateTime(System.currentTimeMillis(), context);
        setErrorCode(errorCode, context);
        switch (errorCode) {
            case 200:
                onPassMismatch();
                break;
            case 400:
                handleAuthError(context);
                break;
        }
        // From a background thread this is queued to the handler's thread, so observers update
        // there.
        post(completedToken);
    }

    /**
     * Success resets the stored error code to 0, which the sync list shows as a grey last-sync
     * date.
     */
    public void onSyncDone() {
        NotificationHelper.cancelSyncNotification(appContext);
        this.progress = 0;
        setLastUpdateTime(System.currentTimeMillis(), appContext);
        setErrorCode(0, appContext);
        post(syncDoneToken);
    }

    public void onPassMismatch() {
        syncState = 0;
        Intent intent = new Intent(appContext, ErrorPassSyncActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        notifyError(R.string.pass_lo_cl_not_equal, intent, appContext);
    }

    public void setErrorCode(int errorCode, Context context) {
        if (this.errorCode != errorCode) {
            this.errorCode = errorCode;
            PrefsHelper.putInt("last_cloud_error_desc", this.errorCode, context);
        }
    }

    public int getErrorCode() {
        return this.errorCode;
    }
}
