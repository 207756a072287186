/*
 * Gathers stateless helpers for resources, edition checks, dialogs, orientation, the camera,
 * launcher visibility and files on external storage. Two pieces of static state are kept:
 * photoUri, set by dispatchTakePicture and read when request 130 returns, and recentEntries, which
 * addRecentEntry fills and findRecentEntry searches from the newest entry back. Every edition
 * check goes through MyApplication.isLiteVersion, so the card limit, the upgrade dialog and the ad
 * banner apply only under the lite package. Database copies close CardRepository before copying
 * and reopen it afterwards.
 */
package com.lanlaro.lite.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.widget.Toast;

import com.google.android.gms.ads.AdView;
import com.lanlaro.lite.R;
import com.lanlaro.lite.main.AppSettings;
import com.lanlaro.lite.main.CardRepository;
import com.lanlaro.lite.main.InitActivity;
import com.lanlaro.lite.main.MyApplication;
import com.lanlaro.lite.main.SecureCipher;
import com.lanlaro.lite.sync.CloudException;
import com.lanlaro.lite.sync.PrefsHelper;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.security.SecureRandom;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.filefilter.SuffixFileFilter;
import org.apache.commons.io.filefilter.TrueFileFilter;
import org.apache.commons.io.filefilter.WildcardFileFilter;

/**
 * Static helpers shared by the screens.
 */
public class AppUtils {

	/** The resource named {@code name} of type {@code type} as text; the name itself when there is none. */
	public static String getStringByName(Context context, String name, String type) {
		// getIdentifier returns 0 for an unknown name, which the next line turns into the name
		// itself; for example, a missing panel_login shows as panel_login.
		int id = context.getResources().getIdentifier(name, type, context.getPackageName());
		return id == 0 ? name : context.getString(id);
	}

	/** Where the camera writes the last photo taken (file://); EncDecFileService mode 2 encrypts it. */
	public static Uri photoUri;

	/** Offers the full edition; does nothing in the full edition. */
	public static void showUpgradeDialog(final Context context) {
		if (!MyApplication.isLiteVersion(context)) {
			return;
		}
		new AlertDialog.Builder(context)
				.setIcon(R.drawable.big_icon)
				.setTitle(getStringByName(context, "upgrade_title", "string"))
				.setMessage(getStringByName(context, "upgrade_message", "string"))
				.setPositiveButton(getStringByName(context, "upgrade_button", "string"), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						context.startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://details?id=com.lanlaro")));
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.show();
	}

	/** Holds the screen in its current orientation while a task runs. */
	public static void lockOrientation(Activity activity) {
		// Only landscape stays landscape; portrait, square and undefined configurations all lock
		// to portrait. Reverse orientations are not told apart, so a device held upside down flips
		// to the normal one.
		if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		} else {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	@SuppressWarnings("deprecation")
	public static boolean hasCamera() {
		// Every camera counts, front or back, so a device with only a front camera also returns
		// true.
		return Camera.getNumberOfCameras() > 0;
	}

	/** Starts the camera for request 130, writing the photo to the file photoUri names. */
	public static void dispatchTakePicture(Activity activity) {
		// The folder is made on each call; mkdirs does nothing when it already exists.
		File dir = new File(Environment.getExternalStorageDirectory(), "/LanlaRo/Camera");
		dir.mkdirs();
		// Each photo gets a new name and the field always points at the latest one, so an earlier
		// photo whose result was not yet handled is no longer referenced here.
		photoUri = Uri.fromFile(new File(dir, System.currentTimeMillis() + ".jpg"));
		Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
		// Request code 130 tells the calling activity's onActivityResult that the photo named by
		// photoUri has been taken.
		activity.startActivityForResult(intent, 130);
	}

	/** The ad banner of the lite edition (ads are a stand-in that never loads); null in the full edition. */
	public static AdView createAdView(Activity activity) {
		return MyApplication.isLiteVersion(activity) ? new AdView(activity) : null;
	}

	/** Ads are not loaded in this build: the banner stays empty. */
	public static void loadAd(Context context, AdView adView) {
	}

	/** Hides the launcher entry (stealth mode of the full edition). */
	public static void disableInitActivity(Context context) {
		// DONT_KILL_APP keeps the running process alive while the component state changes.
		context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, InitActivity.class),
				PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
	}

	/** Shows the launcher entry again. */
	public static void enableInitActivity(Context context) {
		context.getPackageManager().setComponentEnabledSetting(new ComponentName(context, InitActivity.class),
				PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
	}

	public static boolean isPackageInstalled(String packageName, Context context) {
		try {
			// Flags 0 asks for no extra info; only whether the lookup succeeds matters.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Exports the database for the full edition (package com.lanlaro), which takes it from
	 * /LanlaRo/lanlaro_exp_lte.db on external storage. The database is closed for the copy, so that
	 * the file holds every change, and opened again.
	 */
	public static boolean backupDatabase(Context context) {
		CardRepository.close();
		// copyFile creates missing parent folders and overwrites an earlier export of the same
		// name.
		try {
			FileUtils.copyFile(context.getDatabasePath("lanlaro.db"),
					new File(Environment.getExternalStorageDirectory(), "/LanlaRo/" + AppSettings.exportDbName));
			return true;
		} catch (IOException e) {
			return false;
		} finally {
			// The database is reopened whether the copy worked or not, so callers never find it
			// left closed.
			CardRepository.openDatabase(context);
		}
	}

	public static boolean isStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** The number of vault images: the *.thu.hc thumbnails under /LanlaRo/Images on external storage. */
	public static long countThumbnails() {
		File dir = new File(Environment.getExternalStorageDirectory(), "/LanlaRo/Images");
		// A missing vault folder counts as zero images.
		if (!dir.isDirectory()) {
			return 0;
		}
		// TrueFileFilter descends into every subfolder, so thumbnails in nested folders count too.
		return FileUtils.listFiles(dir, new SuffixFileFilter(".thu.hc"),
				TrueFileFilter.INSTANCE).size();
	}

	/** The resource id of the named resource; R.drawable.ic_launcher when there is none. */
	public static int getDrawableId(Context context, String name, String type) {
		int id = context.getResources().getIdentifier(name, type, context.getPackageName());
		return id == 0 ? R.drawable.ic_launcher : id;
	}

	/** True on the screens that take the two-pane layout (layout-sw600dp/activity_item_list). */
	public static boolean isTablet(Context context) {
		// Uses the same 600dp threshold as the sw600dp layout folder, so this check agrees with
		// the layout that was chosen. For example, a screen of 600dp is a tablet and one of 411dp
		// is not.
		return context.getResources().getConfiguration().smallestScreenWidthDp >= 600;
	}

	/** The most cards the lite edition keeps (above the ten sample cards). */
	public static final int LITE_CARD_LIMIT = 20;

	/** True, after telling the user, when adding toAdd cards would pass the lite edition's card limit. */
	public static boolean checkCardLimit(Context context, int toAdd) {
		// Only the lite edition has a limit. For example, 18 cards plus 3 to add gives 21 > 20,
		// which is refused; 18 plus 2 gives exactly 20, which is allowed.
		if (MyApplication.isLiteVersion(context)
				&& CardRepository.countCards() + toAdd > LITE_CARD_LIMIT) {
			Toast.makeText(context, getStringByName(context, "card_limit_reached", "string"), Toast.LENGTH_LONG).show();
			showUpgradeDialog(context);
			return true;
		}
		return false;
	}

	/** Launches of the card list before the rate dialog is offered. */
	private static final int RATE_AFTER_LAUNCHES = 10;

	/** Counts the card list's launches and, from the RATE_AFTER_LAUNCHES-th on, offers to rate the app until answered. */
	public static void showRateDialog(final Activity activity) {
		final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		if (prefs.getBoolean("rate_answered", false)) return;
		// Every call counts one launch and writes it before the check, so from the tenth launch on
		// the counter keeps growing and the dialog is offered on each launch.
		int launches = prefs.getInt("rate_launches", 0) + 1;
		prefs.edit().putInt("rate_launches", launches).apply();
		// For example, the ninth launch stores 9 and returns; the tenth stores 10 and shows the
		// dialog.
		if (launches < RATE_AFTER_LAUNCHES) return;
		new AlertDialog.Builder(activity)
				.setTitle(R.string.rate_title)
				.setMessage(R.string.rate_message)
				.setPositiveButton(R.string.rate_now, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Rate now and Never both set rate_answered, which ends the counting at
						// the top of the method.
						prefs.edit().putBoolean("rate_answered", true).apply();
						activity.startActivity(new Intent(Intent.ACTION_VIEW,
								Uri.parse("market://details?id=" + activity.getPackageName())));
					}
				})
				.setNeutralButton(R.string.rate_later, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						// Later resets the counter, so the dialog returns after ten more launches.
						prefs.edit().putInt("rate_launches", 0).apply();
					}
				})
				.setNegativeButton(R.string.rate_never, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						prefs.edit().putBoolean("rate_answered", true).apply();
					}
				})
				.show();
	}

	/** The map's entries ordered by value; entries with equal values stay apart (ordered by key). */
	public static TreeSet<Map.Entry<String, Integer>> sortByValue(Map<String, Integer> map) {
		// TreeSet treats compare == 0 as a duplicate and drops it, so the key breaks ties. For
		// example, {a=2, b=1, c=2} gives b=1, a=2, c=2 instead of losing one of the 2s. A null key
		// or value makes compareTo throw.
		TreeSet<Map.Entry<String, Integer>> sorted = new TreeSet<>(
				new Comparator<Map.Entry<String, Integer>>() {
					@Override
					public int compare(Map.Entry<String, Integer> e1, Map.Entry<String, Integer> e2) {
						int c = e1.getValue().compareTo(e2.getValue());
						return c != 0 ? c : e1.getKey().compareTo(e2.getKey());
					}
				});
		sorted.addAll(map.entrySet());
		return sorted;
	}

	/** The texts of the cards shown, each framed with "#INI#key#INI#" (see findRecentEntry). */
	private static final List<String> recentEntries = new ArrayList<>();

	public static void addRecentEntry(String entry) {
		// Entries are only ever added, so the list grows for the life of the process.
		recentEntries.add(entry);
	}

	/** The text after the frame "#INI#key#INI#" of the last entry holding it; "" when none does. */
	public static String findRecentEntry(String key) {
		String frame = "#INI#" + key + "#INI#";
		// Walking from the end returns the newest match, and within an entry lastIndexOf takes the
		// last frame. For example, key k and the entry x#INI#k#INI#abc give abc.
		for (int i = recentEntries.size() - 1; i >= 0; i--) {
			int at = recentEntries.get(i).lastIndexOf(frame);
			if (at >= 0) {
				return recentEntries.get(i).substring(at + frame.length());
			}
		}
		return "";
	}

	/**
	 * Writes a small encrypted thumbnail of the image {@code src} as {@code <name>.thu.hc} in {@code relDir} under
	 * external storage, beside the {@code <name>.hc} that CardFormatter.encryptImage writes. Nothing is written when
	 * {@code src} is not a readable image.
	 */
	public static void createThumbnail(String src, String relDir) {
		File dir = new File(Environment.getExternalStorageDirectory(), relDir);
		String name = new File(src).getName();
		File part = new File(dir, name + ".thu.part");
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass reads only the dimensions and allocates no pixels.
			options.inJustDecodeBounds = true;
			decodeImage(src, options);
			// The sample doubles while one more halving still leaves both sides at least 200 px.
			// For 1600x1200 it goes from 1 to 2 (800x600) to 4 (400x300), then stops because
			// 1200/8 is only 150. A file that is no image leaves the sizes at -1, so the sample
			// stays 1.
			int sample = 1;
			while (options.outWidth / (sample * 2) >= 200 && options.outHeight / (sample * 2) >= 200) sample *= 2;
			// New options clear inJustDecodeBounds, so the second pass returns a bitmap.
			options = new BitmapFactory.Options();
			options.inSampleSize = sample;
			Bitmap thumb = decodeImage(src, options);
			// A null bitmap means src is not a readable image; the finally block still runs.
			if (thumb == null) return;
			// The plain JPEG goes to a .thu.part file only as input for encryptFile.
			FileOutputStream out = new FileOutputStream(part);
			thumb.compress(Bitmap.CompressFormat.JPEG, 80, out);
			out.close();
			SecureCipher.getInstance().encryptFile(part, new File(dir, name + ".thu.hc"));
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// The .thu.part file is removed whether encryption worked, failed or was never
			// reached, so only the encrypted .thu.hc remains.
			part.delete();
		}
	}

	private static Bitmap decodeImage(String path, BitmapFactory.Options options) throws IOException {
		// try-with-resources closes the stream after each of the two decoding passes.
		try (InputStream in = new FileInputStream(path)) {
			return BitmapFactory.decodeStream(in, null, options);
		}
	}

	/**
	 * Deletes an image file: mode 2 always; modes 1 and 3 (imports) only when the {@code delete_images_after}
	 * setting is on. With {@code secure_delete} on, the file is overwritten before it is deleted.
	 */
	public static void deleteImageFile(String path, Context context, int mode) throws IOException {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		if (mode != 2 && !prefs.getBoolean("delete_images_after", false)) return;
		File file = new File(path);
		// A missing file returns quietly rather than throwing.
		if (!file.exists()) return;
		if (prefs.getBoolean("secure_delete", false)) {
			RandomAccessFile raf = new RandomAccessFile(file, "rw");
			byte[] noise = new byte[4096];
			SecureRandom random = new SecureRandom();
			// Overwrites the file in 4096-byte blocks from its start. Each write advances the file
			// pointer, and the last block is cut to what remains. For example, a 10000-byte file
			// gets 4096, 4096 and 1808 bytes of random data, so its length does not change.
			for (long done = 0; done < raf.length(); done += noise.length) {
				random.nextBytes(noise);
				raf.write(noise, 0, (int) Math.min(noise.length, raf.length() - done));
			}
			raf.close();
		}
		// A failed delete is reported as an IOException, so callers can tell it apart from a
		// skipped one.
		if (!file.delete()) throw new IOException("Can't delete " + path);
	}

	/** Deletes the files of {@code relDir} (under external storage) whose names match {@code wildcard}, e.g. "*.part". */
	public static void deleteFilesMatching(String relDir, String wildcard) {
		File[] files = new File(Environment.getExternalStorageDirectory(), relDir)
				.listFiles((FileFilter) new WildcardFileFilter(wildcard));
		// listFiles gives null when the folder is missing or unreadable, which is treated as
		// nothing to delete; failed deletes are ignored.
		if (files != null) for (File file : files) file.delete();
	}

	/** The file path of a shared image: a file:// Uri's path, or the DATA column the content provider gives (null if none). */
	public static String getPathFromUri(Context context, Uri uri) {
		// A file Uri carries the path directly; any other Uri is asked of its content provider for
		// the DATA column.
		if ("file".equals(uri.getScheme())) return uri.getPath();
		String path = null;
		Cursor cursor = context.getContentResolver().query(uri,
				new String[]{MediaStore.Images.Media.DATA}, null, null, null);
		if (cursor != null) {
			// Only the first row is read; an empty cursor leaves path null.
			if (cursor.moveToFirst()) path = cursor.getString(0);
			cursor.close();
		}
		return path;
	}

	/** True when the external storage can be written, where the vault keeps its images. */
	public static boolean isStorageReady() {
		// Being mounted is not enough: a mounted volume that this app can't write gives false.
		return isStorageMounted() && Environment.getExternalStorageDirectory().canWrite();
	}

	/** Gives the screen orientation back to the sensor (after lockOrientation held it). */
	public static void setSensorOrientation(Activity activity) {
		activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
	}

	/** The last sync's time, with its error when it failed (from what SyncManager stores). */
	public static String getLastSyncMessage(Context context) {
		// A time of 0 means no sync was ever recorded.
		long time = PrefsHelper.getLong("last_cloud_update_time", 0L, context);
		if (time == 0L) {
			return context.getString(R.string.last_sync_never);
		}
		String when = DateFormat.getDateTimeInstance().format(new Date(time));
		// An error code of 0 means the last sync succeeded; any other code is turned into text by
		// CloudException.
		int error = PrefsHelper.getInt("last_cloud_error_desc", 0, context);
		if (error == 0) {
			return context.getString(R.string.last_sync_ok, when);
		}
		return context.getString(R.string.last_sync_error, when, new CloudException(error).getMessage());
	}
}
