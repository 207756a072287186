package com.lanlaro.lite.util;

import android.content.Context;

/**
 * Static helpers shared by the screens.
 */
public class AppUtils {

	/** The resource named {@code name} of type {@code type} as text; the name itself when there is none. */
	public static String getStringByName(Context context, String name, String type) {
		int id = context.getResources().getIdentifier(name, type, context.getPackageName());
		return id == 0 ? name : context.getString(id);
	}

	// ---- launch and login ----

	/** Where the camera writes the last photo taken (file://); EncDecFileService mode 2 encrypts it. */
	public static android.net.Uri photoUri;

	/** Offers the full edition; does nothing in the full edition. */
	public static void showUpgradeDialog(final Context context) {
		if (!com.lanlaro.lite.main.MyApplication.isLiteVersion(context)) {
			return;
		}
		new android.app.AlertDialog.Builder(context)
				.setIcon(com.lanlaro.lite.R.drawable.big_icon)
				.setTitle(getStringByName(context, "upgrade_title", "string"))
				.setMessage(getStringByName(context, "upgrade_message", "string"))
				.setPositiveButton(getStringByName(context, "upgrade_button", "string"), new android.content.DialogInterface.OnClickListener() {
					@Override
					public void onClick(android.content.DialogInterface dialog, int which) {
						context.startActivity(new android.content.Intent(android.content.Intent.ACTION_VIEW,
								android.net.Uri.parse("market://details?id=com.lanlaro")));
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	/** Holds the screen in its current orientation while a task runs. */
	public static void toggleOrientation(android.app.Activity activity) {
		if (activity.getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE) {
			activity.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			activity.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	@SuppressWarnings("deprecation")
	public static boolean hasCamera() {
		return android.hardware.Camera.getNumberOfCameras() > 0;
	}

	/** Starts the camera for request 130, writing the photo to the file photoUri names. */
	public static void dispatchTakePicture(android.app.Activity activity) {
		java.io.File dir = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "/LanlaRo/Camera");
		dir.mkdirs();
		photoUri = android.net.Uri.fromFile(new java.io.File(dir, System.currentTimeMillis() + ".jpg"));
		android.content.Intent intent = new android.content.Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, photoUri);
		activity.startActivityForResult(intent, 130);
	}

	/** The ad banner of the lite edition (ads are a stand-in that never loads); null in the full edition. */
	public static com.google.android.gms.ads.AdView createAdView(android.app.Activity activity) {
		return com.lanlaro.lite.main.MyApplication.isLiteVersion(activity) ? new com.google.android.gms.ads.AdView(activity) : null;
	}

	/** Ads are not loaded in this build: the banner stays empty. */
	public static void loadAd(Context context, com.google.android.gms.ads.AdView adView) {
	}

	// ---- settings ----

	/** Hides the launcher entry (stealth mode of the full edition). */
	public static void disableInitActivity(Context context) {
		context.getPackageManager().setComponentEnabledSetting(new android.content.ComponentName(context, com.lanlaro.lite.main.InitActivity.class),
				android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_DISABLED, android.content.pm.PackageManager.DONT_KILL_APP);
	}

	/** Shows the launcher entry again. */
	public static void enableInitActivity(Context context) {
		context.getPackageManager().setComponentEnabledSetting(new android.content.ComponentName(context, com.lanlaro.lite.main.InitActivity.class),
				android.content.pm.PackageManager.COMPONENT_ENABLED_STATE_ENABLED, android.content.pm.PackageManager.DONT_KILL_APP);
	}

	public static boolean isPackageInstalled(String packageName, Context context) {
		try {
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (android.content.pm.PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Exports the database for the full edition (package com.lanlaro), which takes it from
	 * /LanlaRo/lanlaro_exp_lte.db on external storage. The database is closed for the copy, so that
	 * the file holds every change, and opened again.
	 */
	public static boolean backupDatabase(Context context) {
		com.lanlaro.lite.main.CardRepository.close();
		try {
			org.apache.commons.io.FileUtils.copyFile(context.getDatabasePath("lanlaro.db"),
					new java.io.File(android.os.Environment.getExternalStorageDirectory(), "/LanlaRo/" + com.lanlaro.lite.main.AppSettings.expansionDbName));
			return true;
		} catch (java.io.IOException e) {
			return false;
		} finally {
			com.lanlaro.lite.main.CardRepository.openDatabase(context);
		}
	}

	public static boolean isStorageMounted() {
		return android.os.Environment.MEDIA_MOUNTED.equals(android.os.Environment.getExternalStorageState());
	}

	/** The number of vault images: the *.thu.hc thumbnails under /LanlaRo/Images on external storage. */
	public static long countThumbnails() {
		java.io.File dir = new java.io.File(android.os.Environment.getExternalStorageDirectory(), "/LanlaRo/Images");
		if (!dir.isDirectory()) {
			return 0;
		}
		return org.apache.commons.io.FileUtils.listFiles(dir, new org.apache.commons.io.filefilter.SuffixFileFilter(".thu.hc"),
				org.apache.commons.io.filefilter.TrueFileFilter.INSTANCE).size();
	}

	// ---- cards ----

	/** The resource id of the named resource; R.drawable.ic_launcher when there is none. */
	public static int getDrawableId(Context context, String name, String type) {
		int id = context.getResources().getIdentifier(name, type, context.getPackageName());
		return id == 0 ? com.lanlaro.lite.R.drawable.ic_launcher : id;
	}

	/** True on the screens that take the two-pane layout (layout-sw600dp/activity_item_list). */
	public static boolean isTablet(Context context) {
		return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	/** The most cards the lite edition keeps (above the ten sample cards). */
	public static final int LITE_CARD_LIMIT = 20;

	/** True, after telling the user, when adding toAdd cards would pass the lite edition's card limit. */
	public static boolean checkCardLimit(Context context, int toAdd) {
		if (com.lanlaro.lite.main.MyApplication.isLiteVersion(context)
				&& com.lanlaro.lite.main.CardRepository.countCards() + toAdd > LITE_CARD_LIMIT) {
			android.widget.Toast.makeText(context, getStringByName(context, "card_limit_reached", "string"), android.widget.Toast.LENGTH_LONG).show();
			showUpgradeDialog(context);
			return true;
		}
		return false;
	}

	/** Launches of the card list before the rate dialog is offered. */
	private static final int RATE_AFTER_LAUNCHES = 10;

	/** Counts the card list's launches and, from the RATE_AFTER_LAUNCHES-th on, offers to rate the app until answered. */
	public static void showRateDialog(final android.app.Activity activity) {
		final android.content.SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(activity);
		if (prefs.getBoolean("rate_answered", false)) return;
		int launches = prefs.getInt("rate_launches", 0) + 1;
		prefs.edit().putInt("rate_launches", launches).apply();
		if (launches < RATE_AFTER_LAUNCHES) return;
		new android.app.AlertDialog.Builder(activity)
				.setTitle(com.lanlaro.lite.R.string.rate_title)
				.setMessage(com.lanlaro.lite.R.string.rate_message)
				.setPositiveButton(com.lanlaro.lite.R.string.rate_now, new android.content.DialogInterface.OnClickListener() {
					public void onClick(android.content.DialogInterface dialog, int which) {
						prefs.edit().putBoolean("rate_answered", true).apply();
						activity.startActivity(new android.content.Intent(android.content.Intent.ACTION_VIEW,
								android.net.Uri.parse("market://details?id=" + activity.getPackageName())));
					}
				})
				.setNeutralButton(com.lanlaro.lite.R.string.rate_later, new android.content.DialogInterface.OnClickListener() {
					public void onClick(android.content.DialogInterface dialog, int which) {
						prefs.edit().putInt("rate_launches", 0).apply();
					}
				})
				.setNegativeButton(com.lanlaro.lite.R.string.rate_never, new android.content.DialogInterface.OnClickListener() {
					public void onClick(android.content.DialogInterface dialog, int which) {
						prefs.edit().putBoolean("rate_answered", true).apply();
					}
				})
				.show();
	}

	// ---- cards detail ----

	/** The map's entries ordered by value; entries with equal values stay apart (ordered by key). */
	public static java.util.TreeSet<java.util.Map.Entry<String, Integer>> sortByValue(java.util.Map<String, Integer> map) {
		java.util.TreeSet<java.util.Map.Entry<String, Integer>> sorted = new java.util.TreeSet<>(
				new java.util.Comparator<java.util.Map.Entry<String, Integer>>() {
					@Override
					public int compare(java.util.Map.Entry<String, Integer> e1, java.util.Map.Entry<String, Integer> e2) {
						int c = e1.getValue().compareTo(e2.getValue());
						return c != 0 ? c : e1.getKey().compareTo(e2.getKey());
					}
				});
		sorted.addAll(map.entrySet());
		return sorted;
	}

	/** The texts of the cards shown, each framed with "#INI#key#INI#" (see findRecentEntry). */
	private static final java.util.List<String> recentEntries = new java.util.ArrayList<>();

	public static void addRecentEntry(String entry) {
		recentEntries.add(entry);
	}

	/** The text after the frame "#INI#key#INI#" of the last entry holding it; "" when none does. */
	public static String findRecentEntry(String key) {
		String frame = "#INI#" + key + "#INI#";
		for (int i = recentEntries.size() - 1; i >= 0; i--) {
			int at = recentEntries.get(i).lastIndexOf(frame);
			if (at >= 0) {
				return recentEntries.get(i).substring(at + frame.length());
			}
		}
		return "";
	}

	// ---- dialogs ----

	// ---- vault ----

	/**
	 * Writes a small encrypted thumbnail of the image {@code src} as {@code <name>.thu.hc} in {@code relDir} under
	 * external storage, beside the {@code <name>.hc} that CardFormatter.prepareImage writes. Nothing is written when
	 * {@code src} is not a readable image.
	 */
	public static void createThumbnail(String src, String relDir) {
		java.io.File dir = new java.io.File(android.os.Environment.getExternalStorageDirectory(), relDir);
		String name = new java.io.File(src).getName();
		java.io.File part = new java.io.File(dir, name + ".thu.part");
		try {
			android.graphics.BitmapFactory.Options options = new android.graphics.BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			decodeImage(src, options);
			int sample = 1;
			while (options.outWidth / (sample * 2) >= 200 && options.outHeight / (sample * 2) >= 200) sample *= 2;
			options = new android.graphics.BitmapFactory.Options();
			options.inSampleSize = sample;
			android.graphics.Bitmap thumb = decodeImage(src, options);
			if (thumb == null) return;
			java.io.FileOutputStream out = new java.io.FileOutputStream(part);
			thumb.compress(android.graphics.Bitmap.CompressFormat.JPEG, 80, out);
			out.close();
			com.lanlaro.lite.main.SecureCipher.getInstance().encryptFile(part, new java.io.File(dir, name + ".thu.hc"));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			part.delete();
		}
	}

	private static android.graphics.Bitmap decodeImage(String path, android.graphics.BitmapFactory.Options options) throws java.io.IOException {
		try (java.io.InputStream in = new java.io.FileInputStream(path)) {
			return android.graphics.BitmapFactory.decodeStream(in, null, options);
		}
	}

	/**
	 * Deletes an image file: mode 2 always; modes 1 and 3 (imports) only when the {@code delete_images_after}
	 * setting is on. With {@code secure_delete} on, the file is overwritten before it is deleted.
	 */
	public static void deleteImageFile(String path, Context context, int mode) throws java.io.IOException {
		android.content.SharedPreferences prefs = android.preference.PreferenceManager.getDefaultSharedPreferences(context);
		if (mode != 2 && !prefs.getBoolean("delete_images_after", false)) return;
		java.io.File file = new java.io.File(path);
		if (!file.exists()) return;
		if (prefs.getBoolean("secure_delete", false)) {
			java.io.RandomAccessFile raf = new java.io.RandomAccessFile(file, "rw");
			byte[] noise = new byte[4096];
			java.security.SecureRandom random = new java.security.SecureRandom();
			for (long done = 0; done < raf.length(); done += noise.length) {
				random.nextBytes(noise);
				raf.write(noise, 0, (int) Math.min(noise.length, raf.length() - done));
			}
			raf.close();
		}
		if (!file.delete()) throw new java.io.IOException("Can't delete " + path);
	}

	/** Deletes the files of {@code relDir} (under external storage) whose names match {@code wildcard}, e.g. "*.part". */
	public static void deleteFilesMatching(String relDir, String wildcard) {
		java.io.File[] files = new java.io.File(android.os.Environment.getExternalStorageDirectory(), relDir)
				.listFiles((java.io.FileFilter) new org.apache.commons.io.filefilter.WildcardFileFilter(wildcard));
		if (files != null) for (java.io.File file : files) file.delete();
	}

	/** The file path of a shared image: a file:// Uri's path, or the DATA column the content provider gives (null if none). */
	public static String getPathFromUri(Context context, android.net.Uri uri) {
		if ("file".equals(uri.getScheme())) return uri.getPath();
		String path = null;
		android.database.Cursor cursor = context.getContentResolver().query(uri,
				new String[]{android.provider.MediaStore.Images.Media.DATA}, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) path = cursor.getString(0);
			cursor.close();
		}
		return path;
	}

	/** True when the external storage can be written, where the vault keeps its images. */
	public static boolean isStorageReady() {
		return isStorageMounted() && android.os.Environment.getExternalStorageDirectory().canWrite();
	}

	/** Gives the screen orientation back to the sensor (after toggleOrientation held it). */
	public static void setSensorOrientation(android.app.Activity activity) {
		activity.setRequestedOrientation(android.content.pm.ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}

	// ---- sync ----

	/** The last sync's time, with its error when it failed (from what SyncManager stores). */
	public static String getLastSyncMessage(Context context) {
		long time = com.lanlaro.lite.sync.PrefsHelper.getLong2("last_cloud_update_time", 0L, context);
		if (time == 0L) {
			return context.getString(com.lanlaro.lite.R.string.last_sync_never);
		}
		String when = java.text.DateFormat.getDateTimeInstance().format(new java.util.Date(time));
		int error = com.lanlaro.lite.sync.PrefsHelper.getInt2("last_cloud_error_desc", 0, context);
		if (error == 0) {
			return context.getString(com.lanlaro.lite.R.string.last_sync_ok, when);
		}
		return context.getString(com.lanlaro.lite.R.string.last_sync_error, when, new com.lanlaro.lite.sync.CloudException(error).getMessage());
	}
}
