package com.lanlaro.lite;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanlaro.lite.main.InitActivity;

import devicestub.DeviceKeyStore;
import imagesearchstub.ImageSearchServer;

import java.io.File;
import java.net.URI;
import java.security.Security;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the app in Robolectric as the launcher does (InitActivity with MAIN/LAUNCHER), follows every
 * activity it starts and prints the screen reached with its visible texts. Not a test (surefire's names
 * skip it): run it with mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 * The host's parts come first: the device key store stand-in, and, when the system property
 * image_search_folder names a folder, the web image search stand-in over it on image_search_url's port.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		// Security.addProvider appends the provider to the JVM's list, here before any app code
		// runs.
		Security.addProvider(new DeviceKeyStore());
		String icons = System.getProperty("image_search_folder");
		if (icons != null) {
			// Only the port of this URL is used here; without the property that port is 8089.
			URI search = URI.create(System.getProperty("image_search_url", "http://127.0.0.1:8089/customsearch/v1?"));
			ImageSearchServer.start(new File(icons), search.getPort());
			System.out.println("Image search stand-in: " + search + " over " + icons);
		}
		Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setClassName("com.lanlaro.lite", InitActivity.class.getName());
		Activity activity = null;
		// Stops when an activity starts nothing, when the next intent names no component, or after
		// ten activities.
		for (int step = 0; intent != null && intent.getComponent() != null && step < 10; step++) {
			Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
			System.out.println("-> " + cls.getSimpleName());
			// setup() takes the activity through create, start and resume, so any activity it
			// starts in those callbacks is recorded on its shadow.
			activity = Robolectric.buildActivity(cls, intent).setup().get();
			intent = shadowOf(activity).getNextStartedActivity();
		}
		System.out.println("Screen reached: " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
		printTexts(activity.getWindow().getDecorView());
		Menu menu = shadowOf(activity).getOptionsMenu();
		for (int i = 0; menu != null && i < menu.size(); i++) {
			if (menu.getItem(i).isVisible()) {
				System.out.println("  [menu] " + menu.getItem(i).getTitle());
			}
		}
	}

	private static void printTexts(View view) {
		// isShown is false when this view or any ancestor is not visible, so hidden subtrees print
		// nothing; an empty text view prints its hint in parentheses instead.
		if (!view.isShown()) {
			return;
		}
		if (view instanceof TextView) {
			TextView text = (TextView) view;
			if (text.getText().length() > 0) {
				System.out.println("  " + text.getText());
			} else if (text.getHint() != null) {
				System.out.println("  (" + text.getHint() + ")");
			}
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				printTexts(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
