/*
 * Base activity that calls ScreenSecurity.setSecure on create and
 * ScreenSecurity.lockIfInBackground before the superclass pause. Every user touch goes to
 * InactivityLock, which records the time and restarts its idle timer.
 */
package com.lanlaro.lite.main;

import android.app.Activity;
import android.os.Bundle;

public class BaseActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ScreenSecurity.getInstance(this);
		
		ScreenSecurity.setSecure(this);

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		ScreenSecurity.getInstance(this);

		ScreenSecurity.lockIfInBackground(this);
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onUserInteraction(){
	    InactivityLock.getInstance().trackActivity(this);
	    super.onUserInteraction();
	}

}
