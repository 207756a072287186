/*
 * Wraps Crouton so every caller shows its text through one static call; style and configuration
 * are applied as passed, with STYLE_DEFAULT and CONFIGURATION_DEFAULT as the shared defaults.
 */
package com.lanlaro.lite.crouton;

import android.app.Activity;

import de.keyboardsurfer.android.widget.crouton.Configuration;
import de.keyboardsurfer.android.widget.crouton.Crouton;
import de.keyboardsurfer.android.widget.crouton.Style;

/**
 * Shows the app's short confirmation messages with Crouton, in one style and one configuration.
 */
public class CroutonHelper {

	public static final Style STYLE_DEFAULT = Style.INFO;
	public static final Configuration CONFIGURATION_DEFAULT = Configuration.DEFAULT;

	/** Shows text over the activity; the callers' other arguments (0, true, the activity again) change nothing. */
	public static void show(String text, Style style, int x, Configuration conf, boolean b, Activity activity, Activity a2) {
		Crouton.makeText(activity, text, style).setConfiguration(conf).show();
	}
}
