/*
 * Dropbox back end. File calls go to a DropboxClient, and handleAuthError turns any exception they
 * throw into a CloudException. Authentication spans two passes of checkAuth, with state 20 marking
 * that a sign-in was started.
 */
package com.lanlaro.lite.sync;

import android.app.Activity;
import android.content.Context;

public class DropboxProvider extends CloudProvider {
    private DropboxClient client;

    public DropboxProvider(Context context) {
        super(context);
        client = new DropboxClient(context);
    }

    @Override
    public String fetchAccountName() {
        return client.getAccountName();
    }

    @Override
    public String uploadFile(String fileName, byte[] data) throws CloudException {
        try {
            return client.uploadFile(fileName, data);

        } catch (Exception e) {
            handleAuthError(e);
        }
        return null;
    }

    @Override
    public byte[] downloadFile(String fileName) throws CloudException {
        try {
            return client.downloadFile(fileName);
        } catch (Exception e) {
            handleAuthError(e);
        }
        return null;
    }

    @Override
    public String getRevision(String file) throws CloudException {
        try {
            return client.getRevision(file);
        } catch (Exception e) {
            handleAuthError(e);
        }
        return null;
    }

    @Override
    public void checkAuth(Activity activity) {
        // On the first resume the state is not 20, so it becomes 20 and the client's sign-in
        // starts. On the next resume, finishAuth chooses between 10 and 0, and the auth screen
        // closes.
        if (state == 20) {
            if (client.finishAuth(activity)) {
                setState(10);
            } else {
                setState(0);
            }
            activity.finish();
        } else {
            setState(20);
            client.startAuth(activity);
        }
    }

    @Override
    public String getProviderName() {
        return "dropbox";
    }

    @Override
    public void logout() {
        // The client is logged out before the base class moves the state to 0.
        client.logout();
        super.logout();
    }

}
