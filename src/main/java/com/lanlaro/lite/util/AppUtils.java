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

	// ---- settings ----

	// ---- cards ----

	// ---- cards detail ----

	// ---- dialogs ----

	// ---- vault ----

	// ---- sync ----
}
