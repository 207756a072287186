/*
 * Google Drive back end. File calls and connect go to a GoogleDriveClient, and handleAuthError
 * turns their exceptions into CloudException. Sign-in is event driven: startAuth sets state 20,
 * keeps the auth activity and starts the client, and activity results are passed to the client.
 * The client's notifications reach update, which sets the final state and closes the kept
 * activity.
 */
package com.lanlaro.lite.sync;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.Observable;
import java.util.Observer;

public class GoogleDriveProvider extends CloudProvider implements Observer {
    private Activity activity;
    private GoogleDriveClient driveClient;

    public GoogleDriveProvider(Context context) {
        super(context);
        driveClient = new GoogleDriveClient(context);
        // Registering as observer makes the client's auth outcome arrive in update.
        driveClient.addObserver(this);
    }

    @Override
    public String fetchAccountName() {
        return driveClient.getAccountName();
    }

    @Override
    public String uploadFile(String fileName, byte[] data) throws CloudException {

        try {
            return driveClient.uploadFile(fileName, data);
        } catch (Exception e) {
            handleAuthError(e);
        }
        return null;
    }

    @Override
    public void startAuth(Activity activity) {
        setState(20);
        // Kept so that update can finish the auth screen once the client reports.
        this.activity = activity;
        driveClient.startAuth(this.activity);
    }

    @Override
    public void onAuthResult(Activity activity, int requestCode, int resultCode, Intent data) {
        driveClient.onAuthActivityResult(activity, requestCode, resultCode, data);
    }

    @Override
    public byte[] downloadFile(String fileName) throws CloudException {
        try {
            return driveClient.downloadFile(fileName);
        } catch (Exception e) {
            handleAuthError(e);
        }
        return null;
    }

    @Override
    public String getRevision(String file) throws CloudException {
        try {
            return driveClient.getRevision(file);
        } catch (Exception e) {
            handleAuthError(e);
        }
        return null;
    }

    @Override
    public String getProviderName() {
        return "gDrive";
    }

    @Override
    public void connect() throws CloudException {
        try {
            // Failures of ensureDrive are mapped to 400 or 500, like those of the file calls.
            driveClient.ensureDrive();
        } catch (Exception e) {
            handleAuthError(e);
        }
    }

    @Override
    public void logout() {
        driveClient.logout();
        super.logout();
    }

    @Override
    public void update(Observable observable, Object data) {
        // Only these two values change the state. The auth screen is finished on every
        // notification, before a failure sets state 0.
        if (data == "AUTH_COMPLETED_SUCCESSFULLY") {
            setState(10);
        }
        if (activity != null) {
            activity.finish();
            activity = null;
        }
        if (data == "AUTHENTICATION_KO") {
            setState(0);
        }

    }
}
