/*
 * Keeps one instance bound to the application context. Its static methods reach the database file
 * through that instance, so getInstance must have run first. Backups are timestamped copies in
 * /LanlaRo/Backup, and each copy is taken with CardRepository closed, which is then reopened or
 * reset. wipeData removes both databases, both preference files and the image folder.
 */
package com.lanlaro.lite.util;

import android.content.Context;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.lanlaro.lite.main.CardRepository;
import com.lanlaro.lite.main.CloudDatabaseManager;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Locale;

import org.apache.commons.io.FileUtils;

/**
 * The local database's copies: backups on external storage, the copy the sync exchanges, and wiping it all.
 */
public class BackupManager {

	private static BackupManager instance;

	private final Context context;

	private BackupManager(Context context) {
		// Holding the application context means the singleton never keeps an activity alive.
		this.context = context.getApplicationContext();
	}

	public static synchronized BackupManager getInstance(Context context) {
		// A new Application (e.g. a new Robolectric test) gets a new instance, never a stale context.
		if (instance == null || instance.context != context.getApplicationContext()) {
			instance = new BackupManager(context);
		}
		return instance;
	}

	/**
	 * Erases everything: the database, the local cloud copy, the preferences and the image vault.
	 * True when the database is gone. (Called by the login's self-delete and by activity_erase_all.)
	 */
	public Boolean wipeData(Context ctx) {
		// The repository and the cloud state are closed and reset before their files are deleted.
		CardRepository.close();
		CardRepository.reset();
		CloudDatabaseManager.reset();
		ctx.deleteDatabase("lanlaro.db");
		ctx.deleteDatabase("lanlaro_cloud.db");
		PreferenceManager.getDefaultSharedPreferences(ctx).edit().clear().commit();
		ctx.getSharedPreferences("com.lanlaro_preferences", Context.MODE_PRIVATE).edit().clear().commit();
		try {
			FileUtils.deleteDirectory(new File(Environment.getExternalStorageDirectory(), "/LanlaRo/Images"));
		} catch (IOException e) {
			// A failure to remove the images returns false even though the databases and
			// preferences are already gone.
			return false;
		}
		return !CardRepository.databaseExists(ctx);
	}

	/** The folder on external storage that holds the backups. */
	public String getBackupPath() {
		return new File(Environment.getExternalStorageDirectory(), "/LanlaRo/Backup").getPath();
	}

	/**
	 * Copies the database into a new dated file of the backup folder. The database is closed for
	 * the copy, so that the file holds every change, and opened again.
	 */
	public Boolean createBackup() {
		CardRepository.close();
		try {
			// The yyyyMMdd_HHmmss stamp with Locale.US gives ASCII digits, so names sort by time.
			// Two backups made in the same second write to the same file.
			FileUtils.copyFile(context.getDatabasePath("lanlaro.db"), new File(getBackupPath(),
					"lanlaro_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date()) + ".db"));
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			CardRepository.openDatabase(context);
		}
	}

	/** The names of the backups, newest first; empty when there are none. */
	public String[] getBackupFiles() {
		String[] names = new File(getBackupPath()).list();
		if (names == null) {
			return new String[0];
		}
		// Reverse string order is newest first because the stamp runs from year down to second.
		Arrays.sort(names, Collections.reverseOrder());
		return names;
	}

	/**
	 * Puts the backup of that name in place of the database and drops the open session, so the
	 * next start asks for the backup's password. On failure the database is opened again.
	 */
	public Boolean restoreBackup(String name, Context ctx) {
		CardRepository.close();
		try {
			FileUtils.copyFile(new File(getBackupPath(), name), ctx.getDatabasePath("lanlaro.db"));
			// On success the database stays closed and the session is reset, so the database opens
			// only on the next start.
			CardRepository.reset();
			return true;
		} catch (IOException e) {
			CardRepository.openDatabase(ctx);
			return false;
		}
	}

	/** The local database's version: the time it was last written, as text. */
	public static String getLocalVersion() {
		// lastModified is 0 when the file is missing, which gives "0".
		return Long.toString(instance.context.getDatabasePath("lanlaro.db").lastModified());
	}

	/** The bytes of the local database, or null when it can't be read. */
	public static byte[] readDatabase() {
		try {
			return FileUtils.readFileToByteArray(instance.context.getDatabasePath("lanlaro.db"));
		} catch (IOException e) {
			return null;
		}
	}

	/** Writes a database file of that name into the databases folder. */
	public static void writeDatabase(byte[] data, String name) throws IOException {
		// writeByteArrayToFile creates the folder if needed and overwrites an existing file.
		FileUtils.writeByteArrayToFile(instance.context.getDatabasePath(name), data);
	}

	/** Replaces the database of that name (null: the local database) with the source file. */
	public boolean restore(String name, File source, Context context) {
		try {
			// Unlike restoreBackup, this neither closes nor reopens CardRepository around the
			// copy.
			FileUtils.copyFile(source, context.getDatabasePath(name != null ? name : "lanlaro.db"));
			return true;
		} catch (IOException e) {
			return false;
		}
	}

}
