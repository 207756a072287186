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
	}

	// ---- launch and login ----

	// ---- settings ----

	// ---- cards ----

	// ---- dialogs ----

	// ---- vault ----

	@Override public void onActivityCreated(Activity activity, Bundle savedInstanceState) { }
	@Override public void onActivityStarted(Activity activity) { }
	@Override public void onActivityResumed(Activity activity) { }
	@Override public void onActivityPaused(Activity activity) { }
	@Override public void onActivityStopped(Activity activity) { }
	@Override public void onActivitySaveInstanceState(Activity activity, Bundle outState) { }
	@Override public void onActivityDestroyed(Activity activity) { }
}
