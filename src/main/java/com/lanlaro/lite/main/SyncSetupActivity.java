/*
 * Hosts the cloud sync setup screen and links it to CloudManager and SyncManager. An Observer is
 * added in onCreate and removed in onDestroy; when CloudManager reports a state event while
 * authenticated, it starts the sync service. The options menu adds a manual sync item (id 1) only
 * when authenticated, and the home arrow closes the screen.
 */
package com.lanlaro.lite.main;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import com.lanlaro.lite.R;
import com.lanlaro.lite.sync.CloudManager;
import com.lanlaro.lite.sync.SyncManager;

import java.util.Observable;
import java.util.Observer;

/**
 * Activity that lets the User log in to his cloud storage account.
 */
public class SyncSetupActivity extends BaseActivity {
	
	private Observer syncObserver = new Observer() {
		@Override
		public void update(Observable observable, Object data) {
			// The identity comparison matches only the stateEvent object itself, so other
			// notifications, such as provider events, are ignored here.
			if (data == CloudManager.stateEvent) {
				if (CloudManager.getInstance(SyncSetupActivity.this).isAuthenticated()) {
					SyncManager.getInstance(SyncSetupActivity.this).startSyncService();
				}
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sync_setup);
		getActionBar().setDisplayHomeAsUpEnabled(true);
		CloudManager.getInstance(this).addObserver(syncObserver);
	}	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (CloudManager.getInstance(this).isAuthenticated()) {
			menu.add(0, 1, 0, R.string.cloud_sync_msg).setShowAsAction(MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW);
		}

		return true;
	}

	@Override
	protected void onDestroy() {
		// Removing the observer before super.onDestroy stops CloudManager from notifying an
		// activity that is being destroyed.
		CloudManager.getInstance(this).deleteObserver(syncObserver);

		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;
		
		if (item.getItemId() == android.R.id.home) {
			finish();
			ret = true;

		} else if (item.getItemId() == 1) {
			// The sync service starts first; the click is then still passed to the superclass,
			// which decides the returned value.
			SyncManager.getInstance(this).startSyncService();
			ret = super.onOptionsItemSelected(item);

		} else {
			ret = super.onOptionsItemSelected(item);
		}
		return ret;
	}

}
