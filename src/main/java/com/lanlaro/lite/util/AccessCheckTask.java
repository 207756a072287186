/*
 * Runs one check off the main thread. getMyMemoryState fills the process info of the calling
 * process, and an importance of FOREGROUND gives true.
 */
package com.lanlaro.lite.util;

import android.app.ActivityManager;
import android.content.Context;
import android.os.AsyncTask;

/**
 * Answers true while the app's process is in the foreground. ScreenSecurity waits on it from onPause,
 * so it only reads the process's own state.
 */
public class AccessCheckTask extends AsyncTask<Context, Void, Boolean> {

	/**
	 * The contexts passed in are not used.
	 */
	@Override
	protected Boolean doInBackground(Context... params) {
		ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
		ActivityManager.getMyMemoryState(info);
		return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
	}
}
