/*
 * Hosts the sign-in flow of the current cloud provider. On create it asks the provider held by
 * CloudManager to start authentication. Every activity result goes to that provider, and each
 * resume lets the provider check the outcome.
 */
package com.lanlaro.lite.sync;

import android.content.Intent;
import android.os.Bundle;

import com.lanlaro.lite.R;
import com.lanlaro.lite.main.AppSettings;
import com.lanlaro.lite.main.BaseFragmentActivity;

public class AuthActivity extends BaseFragmentActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.auth_activity);
        AppSettings.outsideScreenOpen = true;
        CloudProvider provider = CloudManager.getInstance(this).getProvider();
        provider.startAuth(this);
	}

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The provider sees the result before the base class handles it.
        CloudManager.getInstance(this).getProvider().onAuthResult(this, requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
	protected void onResume() {
    	CloudProvider provider = CloudManager.getInstance(this).getProvider();
    	// Runs before super.onResume. The Dropbox provider finishes this activity from here on its
    	// second pass.
    	provider.checkAuth(this);
		super.onResume();
	}

	@Override
	protected void onDestroy() {
        // outsideScreenOpen is cleared when this screen is destroyed, even if another screen set it.
        AppSettings.outsideScreenOpen = false;
        super.onDestroy();
    }

}
