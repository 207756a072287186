/*
 * Hosts the password-sync error screen; on creation it turns fingerprint unlock off and shows an
 * Up arrow that closes the screen.
 */
package com.lanlaro.lite.main;

import android.os.Bundle;
import android.view.MenuItem;

import com.lanlaro.lite.R;
import com.lanlaro.lite.fingerprint.FingerprintAuth;

public class ErrorPassSyncActivity extends BaseActivity{
	
	@Override
	public void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.error_pass_sync_activity);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
		
		// Runs on every creation, including recreation after rotation, so fingerprint unlock stays
		// off while this screen exists.
		FingerprintAuth.setFingerprintEnabled(false, ErrorPassSyncActivity.this);
		
	}
		
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
    	boolean result = true;
    	switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;

		default:
			result = super.onOptionsItemSelected(item);
			break;
    	}
    	return result;
    }
}
