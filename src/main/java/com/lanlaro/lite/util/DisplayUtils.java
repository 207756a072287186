/*
 * Asks the activity's window manager for its default display and copies that display's pixel size
 * into a new Point.
 */
package com.lanlaro.lite.util;

import android.app.Activity;
import android.graphics.Point;

/**
 * Screen measures.
 */
public class DisplayUtils {

	/** The width (x) and height (y) of the activity's display in pixels. */
	public static Point getScreenSize(Activity activity) {
		Point size = new Point();
		activity.getWindowManager().getDefaultDisplay().getSize(size);
		return size;
	}
}
