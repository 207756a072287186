/*
 * Base for cloud back ends. It keeps a numeric auth state and an account name in preferences,
 * under keys prefixed by the provider name, so each provider reloads its own values when built.
 * File operations fail with code 500 and the auth hooks do nothing unless a subclass overrides
 * them. Each state change is stored and announced through CloudManager. Entering state 10 fetches
 * the account name on a new thread, then stores and announces it.
 */
package com.lanlaro.lite.sync;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

public abstract class CloudProvider {
    protected Context context;
    protected int state;
    protected String accountName;

    protected CloudProvider(Context context) {
        this.context = context;
        // getProviderName is called from this constructor, so overrides must return a constant
        // that needs none of the subclass's own fields.
        state = PrefsHelper.getInt(getProviderName() + "settings_state",
                0, this.context);
        accountName = PrefsHelper.getString(getProviderName() + "acc_setting_name",
                null, context);
    }

    public String fetchAccountName() {
        return null;
    }

    public String uploadFile(String fileName, byte[] data) throws CloudException {
        throw new CloudException(500);
    }

    public void setState(int newState) {
        // Setting the current state again does nothing: no write, no notification and no account
        // fetch.
        if (state != newState) {
            state = newState;
            PrefsHelper.putInt(getProviderName() + "settings_state",
            		newState, context);
            CloudManager.getInstance(context).notifyStateChanged();
            if (state == 10) {
                // The fetch runs off the calling thread, so setAccountName stores and announces
                // the result from that worker thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        setAccountName(fetchAccountName());
                    }
                }).start();
            }
        }
    }

    public void startAuth(Activity activity) {
    }

    public void onAuthResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    public void launchAuthActivity(Context context) {
        Intent intent = new Intent(context, AuthActivity.class);
        context.startActivity(intent);
    }

    protected void handleAuthError(Exception e) throws CloudException {

        // Only an exception whose message is exactly ERROR_ON_AUTH becomes code 400; any other
        // becomes 500. This method never returns normally.
        if ("ERROR_ON_AUTH".equals(e.getMessage()))
            throw new CloudException(400);
        throw new CloudException(500);
    }

    public byte[] downloadFile(String fileName) throws CloudException {
        throw new CloudException(500);
    }

    public String getAccountName() {
        return accountName;
    }

    public abstract String getProviderName();

    public void setAccountName(String accountName) {
        this.accountName = accountName;
        PrefsHelper.putString(getProviderName() + "acc_setting_name", this.accountName, context);
        CloudManager.getInstance(context).notifyAccountChanged();
    }

    public String getRevision(String fileName) throws CloudException {
        throw new CloudException(500);
    }

    public void checkAuth(Activity activity) {
    }

    public int getState() {
        return state;
    }

    public void connect() throws CloudException {
    }

    public void logout() {
        // Moving to state 0 stores and announces the change only if the state differed.
        setState(0);
    }

}
