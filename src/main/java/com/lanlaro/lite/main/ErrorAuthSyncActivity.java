/*
 * Screen shown while cloud sync is not authenticated; it closes itself once CloudManager reports
 * that it is. It observes CloudManager only between onResume and onPause, and on resume it
 * finishes at once if authentication is already done.
 */
package com.lanlaro.lite.main;

import android.os.Bundle;
import android.view.MenuItem;

import com.lanlaro.lite.R;
import com.lanlaro.lite.sync.CloudManager;

import java.util.Observable;
import java.util.Observer;

public class ErrorAuthSyncActivity extends BaseActivity implements Observer {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.error_auth_activity);
		
		getActionBar().setDisplayHomeAsUpEnabled(true);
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

	@Override
	protected void onPause() {
		// Removing the observer here matches its registration in onResume, so a paused screen gets
		// no updates.
		CloudManager.getInstance(this).deleteObserver(this);
		super.onPause();
	}

	@Override
	protected void onResume() {
		if (CloudManager.getInstance(this).isAuthenticated()) {
			finish();
		} else {
			CloudManager.getInstance(this).addObserver(this);
		}
		super.onResume();
	}

	@Override
	public void update(Observable observable, Object data) {
		// Only the state event, compared by identity, triggers a new check of authentication.
		if(data == CloudManager.stateEvent) {
			if (CloudManager.getInstance(this).isAuthenticated()) {
				finish();
			}
		}
	}
}
