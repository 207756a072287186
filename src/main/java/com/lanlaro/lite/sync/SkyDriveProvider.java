/*
 * SkyDrive back end. File calls and connect go to a SkyDriveClient, and handleAuthError turns
 * their exceptions into CloudException. startAuth sets state 20 and keeps the auth activity. The
 * client's notifications then reach update, which sets 10 or 0 and finishes that activity.
 */
package com.lanlaro.lite.sync;

import android.app.Activity;
import android.content.Context;

import java.util.Observable;
import java.util.Observer;

public class SkyDriveProvider extends CloudProvider implements Observer {
	private SkyDriveClient skyDriveClient;
	private Activity activity;

	public SkyDriveProvider(Context context) {
		super(context);
		skyDriveClient = new SkyDriveClient(context);
		// Registering as observer makes the client's auth outcome arrive in update.
		skyDriveClient.addObserver(this);
	}

	@Override
	public String fetchAccountName() {
		return skyDriveClient.getAccountName();
	}

	@Override
	public String uploadFile(String fileName, byte[] data) throws CloudException {
		try {
			return skyDriveClient.uploadFile(fileName, data);
		} catch (Exception e) {
			handleAuthError(e);
		}
		return null;
	}

	@Override
	public void startAuth(Activity activity) {
		setState(20);
		this.activity = activity;
		skyDriveClient.startAuth(this.activity);
	}

	@Override
	public byte[] downloadFile(String fileName) throws CloudException {
		try {
			return skyDriveClient.downloadFile(fileName);
		} catch (Exception e) {
			handleAuthError(e);
		}
		return null;
	}

	@Override
	public String getRevision(String file) throws CloudException {
		try {
			return skyDriveClient.getRevision(file);
		} catch (Exception e) {
			handleAuthError(e);
		}
		return null;
	}

	@Override
	public String getProviderName() {
		return "SkyDrive";
	}

	@Override
	public void connect() throws CloudException {
		try {
			skyDriveClient.connect();
		} catch (Exception e) {
			handleAuthError(e);
		}
	}

	@Override
	public void logout() {
        skyDriveClient.logout();
		// The client logs out first; then the base class moves the state to 0 and announces it.
		super.logout();
	}

	@Override
	public void update(Observable observable, Object data) {
		// The state is set before the auth screen is finished. Any other notification value leaves
		// the state as it is but still closes the screen.
		if (data == "AUTH_COMPLETED_SUCCESSFULLY") {
			setState(10);
		} else if (data == "AUTHENTICATION_KO") {
			setState(0);
		}
		if (this.activity != null) {
			this.activity.finish();
			this.activity = null;
		}

	}
}
