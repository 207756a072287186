/*
 * Connects the app to a Dropbox app folder, where files are written, read and checked by revision,
 * with the access token pair kept in private SharedPreferences. The constructor rebuilds the
 * session from any saved token pair. When there is none, startAuth opens the Dropbox login and
 * finishAuth saves the tokens it returns. Each file call maps a bare name to "/" + name. A missing
 * file (404) gives null, and other errors are rethrown as ERROR_ON_AUTH or
 * UNKNOWN_ERROR_EXCEPTION.
 */
package com.lanlaro.lite.sync;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class DropboxClient {
	private DropboxAPI api;
	private SharedPreferences prefs;

	/**
	 * With APP_FOLDER access, the "/" paths from toRemotePath resolve inside the app's own folder,
	 * not the account root.
	 */
	private static final Session.AccessType accessType = Session.AccessType.APP_FOLDER;

	public DropboxClient(Context context) {

		prefs = context.getSharedPreferences("com.lanlaro.dropbox_preferences", Context.MODE_PRIVATE);
		AppKeyPair appKeys = new AppKeyPair("YOUR_DROPBOX_APP_KEY", "YOUR_DROPBOX_APP_SECRET");

		AndroidAuthSession session;

		// With a saved pair the session starts linked. Without one it stays unlinked until
		// startAuth and finishAuth complete.
		AccessTokenPair accessToken = loadSession();
		if (accessToken != null) {
			session = new AndroidAuthSession(appKeys, accessType, accessToken);
		} else {
			session = new AndroidAuthSession(appKeys, accessType);
		}

		api = new DropboxAPI<AndroidAuthSession>(session);

	}

	private void savePref(String name, String value) {
		SharedPreferences.Editor editor;
		editor = prefs.edit();
		editor.putString(name, value);
		editor.commit();
	}

	private String readPref(String name, String defValue) {
		return prefs.getString(name, defValue);
	}

	private AccessTokenPair loadSession() {
		String key = readPref("session_key_data", null);
		String secret = readPref("session_secret_data", null);

		if (key != null && secret != null) {
			return new AccessTokenPair(key, secret);
		} else {
			return null;
		}
	}

	private void saveSession(AccessTokenPair currentSession) {
		savePref("session_key_data", currentSession.key);
		savePref("session_secret_data", currentSession.secret);

	}

	/**
	 * This method always throws. An unlinked session becomes ERROR_ON_AUTH and anything else
	 * becomes UNKNOWN_ERROR_EXCEPTION, so callers never reach their return after an error.
	 */
	private void handleError(Exception ex) throws Exception {
		if (ex instanceof DropboxUnlinkedException)
			throw new Exception("ERROR_ON_AUTH");
		else
			throw new Exception("UNKNOWN_ERROR_EXCEPTION");
	}

	/**
	 * getRevision and downloadFile read this 404 case as "no such file" and return null instead of
	 * raising it.
	 */
	private boolean isNotFound(Exception e) {
		return e instanceof DropboxServerException && ((DropboxServerException) e).error == DropboxServerException._404_NOT_FOUND;
	}

	/**
	 * For example, "lanlaro.db" becomes "/lanlaro.db" inside the app folder.
	 */
	private String toRemotePath(String path) {
		return "/" + path;
	}

	public String getAccountName() {
		String accountName = null;
		try {
			accountName = api.accountInfo().displayName;
		} catch (Exception e) {
		}
		return accountName;
	}

	public String getRevision(String docId) throws Exception {
		try {
			// Fetches metadata for the single entry without listing children. A deleted entry
			// falls through to null, the same as a missing one.
			DropboxAPI.Entry meta = api.metadata(toRemotePath(docId), 1, null, false, null);
			if (!meta.isDeleted) {
				return meta.rev;
			}
		} catch (Exception ex) {
			if (!isNotFound(ex)) {
				handleError(ex);
			}
		}
		return null;
	}

	public String uploadFile(String path, byte[] data) throws Exception {
		String newRev = null;
		InputStream inputStream = null;
		try {
			inputStream = new ByteArrayInputStream(data);
			// Overwrites any existing file at the path, and the entry's rev becomes the value
			// returned to the caller.
			DropboxAPI.Entry newEntry = api.putFileOverwrite(toRemotePath(path), inputStream, data.length, null);
			newRev = newEntry.rev;
		} catch (Exception e) {
			handleError(e);
		}

		return newRev;
	}

	public byte[] downloadFile(String path) throws Exception {
		byte[] data = null;
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		try {
			// The whole file is buffered in memory before it is returned.
			api.getFile(toRemotePath(path), null, os, null);
			data = os.toByteArray();
		} catch (Exception e) {
			// A missing file yields null
			if (!isNotFound(e))
				handleError(e);
		}
		return data;
	}

	public void startAuth(Context context) {
		AndroidAuthSession session = (AndroidAuthSession) api.getSession();
		session.startAuthentication(context);
	}

	/**
	 * Must run after the Dropbox login activity returns. It saves the token pair so that later
	 * DropboxClient instances start linked.
	 */
	public boolean finishAuth(Activity activity) {
		boolean authenticated = false;
		AndroidAuthSession session = (AndroidAuthSession) api.getSession();
		if (session.authenticationSuccessful()) {
			try {
				// Complete the auth

				session.finishAuthentication();
				// Store it locally in our app for later use
				AccessTokenPair tokens = session.getAccessTokenPair();
				saveSession(tokens);
				authenticated = true;

			} catch (Exception e) {
			}
		}
		return authenticated;
	}

	/**
	 * Storing null removes both keys, so the next DropboxClient starts unlinked, while this
	 * instance's session is left as it is.
	 */
	public void logout() {
		savePref("session_key_data", null);
		savePref("session_secret_data", null);
	}

}
