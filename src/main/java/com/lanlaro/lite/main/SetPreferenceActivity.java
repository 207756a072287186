/*
 * Shows the settings by placing a SettingsFragment in the content view when the activity is
 * created.
 */
package com.lanlaro.lite.main;

import android.os.Bundle;

/**
 * The settings screen (ItemListActivity and ItemDetailActivity open it): hosts SettingsFragment.
 */
public class SetPreferenceActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsFragment()).commit();
	}
}
