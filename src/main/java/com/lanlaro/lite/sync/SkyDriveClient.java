/*
 * Wraps SkyDriveService calls around one access token. The token is read from private preferences
 * at construction, replaced by startAuth and cleared by logout. The file calls turn any service
 * failure into an Exception whose message is ERROR_ON_AUTH or UNKNOWN_ERROR_EXCEPTION. connect
 * only checks that a token is held, without asking the service.
 */
package com.lanlaro.lite.sync;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.Observable;

import cloudstub.CloudFolderStore;
import cloudstub.SkyDriveService;

/**
 * SkyDrive integration for cloud sync: sign-in, upload, download and the revision of a file. The access token
 * is kept in SharedPreferences, and sign-in results reach observers as "AUTH_COMPLETED_SUCCESSFULLY" or
 * "AUTHENTICATION_KO".
 */
public class SkyDriveClient extends Observable {
	private SharedPreferences prefs;
	private String token;

	public SkyDriveClient(Context context) {
		prefs = context.getSharedPreferences("com.lanlaro.skydrive_preferences", Context.MODE_PRIVATE);
		token = prefs.getString("access_token", null);
	}

	/** Always throws: a missing sign-in maps to ERROR_ON_AUTH and anything else to UNKNOWN_ERROR_EXCEPTION. */
	private void handleError(Exception ex) throws Exception {
		if (ex instanceof CloudFolderStore.NotSignedInException)
			throw new Exception("ERROR_ON_AUTH");
		throw new Exception("UNKNOWN_ERROR_EXCEPTION");
	}

	public String getAccountName() {
		try {
			return SkyDriveService.getUserName(token);
		} catch (Exception e) {
			// Any failure, sign-in included, gives null instead of an exception.
			return null;
		}
	}

	public String uploadFile(String name, byte[] data) throws Exception {
		try {
			return SkyDriveService.upload(token, name, data);
		} catch (Exception e) {
			handleError(e);
			// Never reached, since handleError always throws; Java still requires the return.
			return null;
		}
	}

	public byte[] downloadFile(String name) throws Exception {
		try {
			return SkyDriveService.download(token, name);
		} catch (Exception e) {
			handleError(e);
			return null;
		}
	}

	/** The file's revision, or null when there is no such file. */
	public String getRevision(String name) throws Exception {
		try {
			return SkyDriveService.getRevision(token, name);
		} catch (Exception e) {
			handleError(e);
			return null;
		}
	}

	public void startAuth(Activity activity) {
		token = SkyDriveService.signIn(activity);
		// A failed sign-in stores null, which SharedPreferences treats as removing the key, so the
		// next client starts signed out.
		prefs.edit().putString("access_token", token).commit();
		// setChanged is needed before notifyObservers; without it the observers are not called.
		setChanged();
		notifyObservers(token != null ? "AUTH_COMPLETED_SUCCESSFULLY" : "AUTHENTICATION_KO");
	}

	public void connect() throws Exception {
		if (token == null)
			throw new Exception("ERROR_ON_AUTH");
	}

	public void logout() {
		token = null;
		// No observer is told about the logout.
		prefs.edit().remove("access_token").commit();
	}
}
