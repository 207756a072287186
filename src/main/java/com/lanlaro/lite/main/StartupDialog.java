/*
 * Builds two alert dialogs with the same changelog text and different titles. shouldShow compares
 * the app's version name with the one stored under whats_new_version, and buildDialog stores the
 * current one. Calling shouldShow before buildDialog therefore shows the dialog once per version.
 */
package com.lanlaro.lite.main;

import android.app.AlertDialog;
import android.content.Context;
import android.preference.PreferenceManager;

import com.lanlaro.lite.R;

/**
 * The changelog dialog (about screen) and the "what's new" dialog, shown once per version: the
 * version it was last shown for is kept in the preferences.
 */
public class StartupDialog {

	private final Context context;

	public StartupDialog(Context context) {
		this.context = context;
	}

	/** True when the "what's new" dialog has not been shown for this version yet. */
	public boolean shouldShow() {
		return !MyApplication.getInstance().getVersionName(context).equals(
				PreferenceManager.getDefaultSharedPreferences(context).getString("whats_new_version", ""));
	}

	/** The "what's new" dialog; building it remembers this version as shown. */
	public AlertDialog buildDialog() {
		// commit writes synchronously before the dialog exists, so the version counts as shown
		// even if the dialog is never displayed.
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putString("whats_new_version", MyApplication.getInstance().getVersionName(context)).commit();
		return createDialog(R.string.whats_new_title);
	}

	public AlertDialog createChangelogDialog() {
		return createDialog(R.string.changelog_full_title);
	}

	private AlertDialog createDialog(int titleId) {
		return new AlertDialog.Builder(context).setTitle(titleId).setMessage(R.string.changelog_text)
				.setPositiveButton(R.string.ok_button, null).create();
	}
}
