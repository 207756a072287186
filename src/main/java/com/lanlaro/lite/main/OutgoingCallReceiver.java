/*
 * Checks each outgoing call against the saved number while stealth mode is on. On a match it stops
 * the call and opens the app.
 */
package com.lanlaro.lite.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The way back in when stealth mode (full edition) has hidden the launcher: dialling the
 * stealth_mode_number cancels the call and opens StartHiddenAppActivity.
 */
public class OutgoingCallReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
		if (prefs.getBoolean("stealth_mode", false) && prefs.getString("stealth_mode_number", "##1234").equals(number)) {
			// Null result data cancels the ordered outgoing-call broadcast, so nothing is dialled.
			setResultData(null);
			Intent start = new Intent(context, StartHiddenAppActivity.class);
			// NEW_TASK is required when an activity is started from a receiver's context.
			start.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(start);
		}
	}
}
