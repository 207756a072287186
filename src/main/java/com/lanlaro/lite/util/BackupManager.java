package com.lanlaro.lite.util;

import android.content.Context;

/**
 * The local database's copies: backups on external storage, the copy the sync exchanges, and wiping it all.
 */
public class BackupManager {

	private static BackupManager instance;

	private final Context context;

	private BackupManager(Context context) {
		this.context = context.getApplicationContext();
	}

	public static synchronized BackupManager getInstance(Context context) {
		if (instance == null) {
			instance = new BackupManager(context);
		}
		return instance;
	}

	// ---- settings ----

	// ---- sync ----
}
