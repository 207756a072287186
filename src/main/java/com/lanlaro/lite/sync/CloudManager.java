/*
 * Process-wide holder of the current cloud provider. It is built lazily from the provider name
 * saved in preferences and falls back to the no-cloud provider when that name yields null.
 * Switching providers logs out the old one, saves the new name, posts providerEvent and opens
 * authentication. The three event objects serve as identity tokens passed to post.
 */
package com.lanlaro.lite.sync;

import android.content.Context;

public class CloudManager extends MessageObservable{
	private static CloudManager instance = null;
	public final static Object accountEvent = new Object();
	public final static Object stateEvent = new Object();
	public final static Object providerEvent = new Object();

	private CloudProvider provider;
    private boolean usingFallback;
	
	private CloudManager(Context context) {
		String selectedCloud = PrefsHelper.getString("cloud_setting_data", "noCloud", context);
		provider = CloudProviderRegistry.createProvider(selectedCloud,context);
		if (provider == null) {
		    usingFallback = true;
			provider = CloudProviderRegistry.createProvider("noCloud", context);
		}
	}
	
	/**
	 * The context of the first call builds the instance; later calls reuse it and ignore their own
	 * context.
	 */
	public static CloudManager getInstance(Context context) {
		if (instance == null) {
			instance = new CloudManager(context);
		}
		return instance;
	}

    public CloudProvider getProvider() {
		return this.provider;
	}
	
	public void switchProvider(Context context, String cloudType) {
		// When the name matches the current provider, nothing happens: no logout, no save and no
		// event.
		if (cloudType.equals(provider.getProviderName())) {
			return;
		}
		provider.logout();
		this.provider = CloudProviderRegistry.createProvider(cloudType, context);
		PrefsHelper.putString("cloud_setting_data", provider.getProviderName(), context);
		post(CloudManager.providerEvent);
        provider.launchAuthActivity(context);
	}
	
	public void resetToNoCloud(Context context) {
		switchProvider(context, "noCloud");
	}
	
	public boolean isAuthenticated() {
		// 10 is the state on which setState starts fetching the account name.
		return (provider.getState() == 10);
	}

    public void notifyAccountChanged() {
        post(CloudManager.accountEvent);
    }

    public void notifyStateChanged() {
        post(CloudManager.stateEvent);
    }

}
