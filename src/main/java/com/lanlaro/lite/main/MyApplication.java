/*
 * Keeps a process-wide reference to itself, set in onCreate, and sets up the image loader once.
 * The static edition checks all rest on the package name. As a lifecycle callback it watches
 * resumes: when ScreenSecurity has marked the session locked in the background, the next resumed
 * activity opens the login. resetApp marks the session unlocked so that this callback does not
 * interrupt the restart. The edition value read by isPremium is cached in a static field until
 * refresh clears it.
 */
package com.lanlaro.lite.main;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Bundle;

import com.lanlaro.lite.images.EncryptedBitmapDecoder;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The application: holds the instance the screens reach through getInstance(), and, as the
 * ActivityLifecycleCallbacks that ItemListActivity registers, shows the login when an activity
 * resumes after the app went to the background.
 */
public class MyApplication extends Application implements Application.ActivityLifecycleCallbacks {

	private static MyApplication instance;

	public static MyApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// instance is set before initImageLoader, so code reached during setup can already use
		// getInstance.
		instance = this;
		initImageLoader();
	}

	/** This build is the lite edition (package com.lanlaro.lite). */
	public static boolean isLiteVersion(Context context) {
		return "com.lanlaro.lite".equals(context.getPackageName());
	}

	/** Clears the session's statics and starts over from StartActivity: first run after a wipe, the login after a restore. */
	public void resetApp(Activity activity) {
		CardRepository.reset();
		// Marking the session unlocked keeps onActivityResumed from pushing the login over
		// StartActivity while the app restarts.
		AppSettings.sessionUnlocked = true;
		Intent intent = new Intent(activity, StartActivity.class);
		// CLEAR_TASK together with NEW_TASK removes every activity of the old session, so Back
		// can't return to them.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		activity.startActivity(intent);
		activity.finish();
	}

	/** The versionName of the manifest. */
	public String getVersionName(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	/** The web icon search is held back while Data Saver restricts this app's data use. */
	public static boolean isSearchBlocked(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Before Android N there is no Data Saver, so the search is never blocked there; the
		// short-circuit also keeps older systems from making the newer call.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
				&& cm.getRestrictBackgroundStatus() == ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
	}

	/** The edition state the image viewer reads; null until read again after refresh(). */
	private static Boolean upgradeOffer = null;

	/** The lite edition exports no images: its export meets the limit at once (the upgrade is offered instead). */
	public static boolean isLimitReached(Context context) {
		return isLiteVersion(context);
	}

	/** True when the viewer offers the full edition, i.e. in the lite edition (read once after each refresh()). */
	public static boolean isPremium(Context context) {
		if (upgradeOffer == null) upgradeOffer = isLiteVersion(context);
		return upgradeOffer;
	}

	/** Drops the edition state read before, so the next isPremium reads it again. */
	public static void refresh() {
		upgradeOffer = null;
	}

	/** Sets up the image loader once, with EncryptedBitmapDecoder; every display option of the vault keeps decrypted images off the disk cache. */
	void initImageLoader() {
		ImageLoader.getInstance().init(
				new ImageLoaderConfiguration.Builder(this)
				.imageDecoder(new EncryptedBitmapDecoder(false))
				.build());
	}

	@Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
	@Override public void onActivityStarted(Activity activity) { }
	/** Back from the background (ScreenSecurity.lockIfInBackground locked the session): the login, modo 3, as InactivityLock opens it. */
	@Override
	public void onActivityResumed(Activity activity) {
		if (AppSettings.lockedInBackground && !AppSettings.sessionUnlocked && !AppSettings.loginScreenVisible) {
			// The flag is cleared before the login starts, so later resumes, including the login's
			// own, don't open a second login.
			AppSettings.lockedInBackground = false;
			Intent intent = new Intent(activity, activity_login.class);
			intent.putExtra("modo", 3);
			// Request code 100 returns the login's result to the activity that was resumed.
			activity.startActivityForResult(intent, 100);
		}
	}

	@Override public void onActivityPaused(Activity activity) { }
	@Override public void onActivityStopped(Activity activity) { }
	@Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
	@Override public void onActivityDestroyed(Activity activity) { }
}
