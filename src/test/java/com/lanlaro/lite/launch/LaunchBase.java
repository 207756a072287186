/*
 * Shared setup for the launch tests: each test starts from an empty repository with the session
 * flags reset, and ends with every time limit switched off. Helpers build activities through
 * Robolectric, follow InitActivity to StartActivity to whatever it starts, type into the login
 * field and answer dialogs, draining the main looper after each step so that posted work and
 * AsyncTask results arrive.
 */
package com.lanlaro.lite.launch;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.EditText;

import com.lanlaro.lite.R;
import com.lanlaro.lite.main.AppSettings;
import com.lanlaro.lite.main.CardRepository;
import com.lanlaro.lite.main.InactivityLock;
import com.lanlaro.lite.main.InitActivity;
import com.lanlaro.lite.main.StartActivity;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Shared steps of the launch tests: a fresh install, the launcher, typing into the login screen. */
abstract class LaunchBase {

	Application app;

	@Before
	public void freshInstall() {
		app = RuntimeEnvironment.getApplication();
		CardRepository.reset();
		// Static flags in AppSettings outlive a test, so each is set to a known value here.
		AppSettings.sessionUnlocked = true;
		AppSettings.outsideScreenOpen = false;
		AppSettings.loginScreenVisible = false; // no login screen left visible by an earlier test
		// the login's AsyncTasks run in line; their results are then delivered by idle()
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	/** Leaves no limit or idle timer behind for the next test. */
	@After
	public void limitsOff() {
		AppSettings.selfDeleteAfter = 0;
		AppSettings.activateAlarmAfter = 0;
		AppSettings.autoLockAfter = 0;
		InactivityLock.getInstance().trackActivity(null);
		AppSettings.sessionUnlocked = true;
	}

	void setPref(String key, String value) {
		// commit writes synchronously, so the next launch already reads the value.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putString(key, value).commit();
	}

	/** InitActivity as the launcher starts it; returns what StartActivity then starts. */
	Intent launch() {
		Activity init = Robolectric.buildActivity(InitActivity.class).setup().get();
		Intent start = shadowOf(init).getNextStartedActivity();
		// StartActivity is built from InitActivity's started intent; what it starts next is
		// returned without being built.
		return shadowOf(open(start, StartActivity.class)).getNextStartedActivity();
	}

	static <T extends Activity> T open(Intent intent, Class<T> cls) {
		return Robolectric.buildActivity(cls, intent).setup().get();
	}

	/** Types text into the password field and presses Enter. */
	static void type(Activity login, String text) {
		EditText field = (EditText) login.findViewById(R.id.editTextLoggin);
		field.setText(text);
		// Only the key-down event is sent; the field reacts to it.
		field.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		idle();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The message of the dialog on screen, which is then closed with OK. */
	static String dialogOk() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// String.valueOf gives "null" when the dialog has no message.
		String message = String.valueOf(shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		return message;
	}
}
