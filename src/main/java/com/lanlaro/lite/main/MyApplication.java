package com.lanlaro.lite.main;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * The application: holds the instance the screens reach through getInstance(), and follows the
 * activities' lifecycle (ItemListActivity registers one as ActivityLifecycleCallbacks).
 */
public class MyApplication extends Application implements Application.ActivityLifecycleCallbacks {

	private static MyApplication instance;

	public static MyApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		initImageLoader();
	}

	// ---- launch and login ----

	/** This build is the lite edition (package com.lanlaro.lite). */
	public static boolean isLiteVersion(android.content.Context context) {
		return "com.lanlaro.lite".equals(context.getPackageName());
	}

	/** Clears the session's statics and starts over from StartActivity: first run after a wipe, the login after a restore. */
	public void resetApp(Activity activity) {
		CardRepository.reset();
		AppSettings.syncEnabled = true;
		android.content.Intent intent = new android.content.Intent(activity, StartActivity.class);
		intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK | android.content.Intent.FLAG_ACTIVITY_CLEAR_TASK);
		activity.startActivity(intent);
		activity.finish();
	}

	// ---- settings ----

	/** The versionName of the manifest. */
	public String getVersionName(android.content.Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (android.content.pm.PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	// ---- cards ----

	// ---- dialogs ----
	/** The web icon search is held back while Data Saver restricts this app's data use. */
	public static boolean isSearchBlocked(android.content.Context ctx) {
		android.net.ConnectivityManager cm = (android.net.ConnectivityManager) ctx.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		return android.os.Build.VERSION.SDK_INT >= 24
				&& cm.getRestrictBackgroundStatus() == android.net.ConnectivityManager.RESTRICT_BACKGROUND_STATUS_ENABLED;
	}

	// ---- vault ----

	/** The edition state the image viewer reads; null until read again after refresh(). */
	private static Boolean upgradeOffer = null;

	/** The lite edition exports no images: its export meets the limit at once (the upgrade is offered instead). */
	public static boolean isLimitReached(android.content.Context context) {
		return isLiteVersion(context);
	}

	/** True when the viewer offers the full edition, i.e. in the lite edition (read once after each refresh()). */
	public static boolean isPremium(android.content.Context context) {
		if (upgradeOffer == null) upgradeOffer = isLiteVersion(context);
		return upgradeOffer;
	}

	/** Drops the edition state read before, so the next isPremium reads it again. */
	public static void refresh() {
		upgradeOffer = null;
	}

	/** Sets up the image loader once, with EncryptedBitmapDecoder; every display option of the vault keeps decrypted images off the disk cache. */
	void initImageLoader() {
		com.nostra13.universalimageloader.core.ImageLoader.getInstance().init(
				new com.nostra13.universalimageloader.core.ImageLoaderConfiguration.Builder(this)
				.imageDecoder(new com.lanlaro.lite.images.EncryptedBitmapDecoder(false))
				.build());
	}

	@Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
	@Override public void onActivityStarted(Activity activity) { }
	@Override public void onActivityResumed(Activity activity) { }
	@Override public void onActivityPaused(Activity activity) { }
	@Override public void onActivityStopped(Activity activity) { }
	@Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
	@Override public void onActivityDestroyed(Activity activity) { }
}
