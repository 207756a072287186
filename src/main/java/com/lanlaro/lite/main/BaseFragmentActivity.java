/*
 * FragmentActivity counterpart of BaseActivity with the same hooks. It secures the screen on
 * create and asks ScreenSecurity to lock before the superclass pause.
 */
package com.lanlaro.lite.main;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

public class BaseFragmentActivity extends FragmentActivity {

	public BaseFragmentActivity() {
	}
	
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
	    // Each touch stores this activity as the one that will open login, and pushes the idle
	    // deadline back.
	    InactivityLock.getInstance().trackActivity(this);
	    super.onUserInteraction();
	}

}
