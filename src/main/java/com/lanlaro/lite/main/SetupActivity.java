/*
 * Starts account creation once and ends itself on the result. It moves on to StartActivity only
 * when the account was made.
 */
package com.lanlaro.lite.main;

import android.content.Intent;
import android.os.Bundle;

/**
 * First-run setup: opens activity_login in mode 2 to create the account and, once it is created, goes
 * into the app through StartActivity.
 */
public class SetupActivity extends BaseActivity {

	private static final int REQUEST_CREATE_ACCOUNT = 1;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// This runs only on a first creation, so a recreated activity doesn't start a second login
		// screen.
		if (savedInstanceState == null) {
			Intent intent = new Intent(this, activity_login.class);
			intent.putExtra("modo", 2);
			startActivityForResult(intent, REQUEST_CREATE_ACCOUNT);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_CREATE_ACCOUNT && resultCode == RESULT_OK) {
			startActivity(new Intent(this, StartActivity.class));
		}
		// Setup finishes in either case, so cancelling account creation closes setup as well.
		finish();
	}
}
