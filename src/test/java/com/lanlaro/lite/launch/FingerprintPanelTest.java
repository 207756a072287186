/*
 * Covers fingerprint unlock and the floating login panel under Robolectric. The first test fakes a
 * sensor with one enrolled finger, turns the option on from the settings screen with a successful
 * scan, then drops the keys and unlocks at the login with a second scan. The second test sends a
 * login and password to LogPassPanelBox the way the detail screen does and reads them back from
 * the window Robolectric records.
 */
package com.lanlaro.lite.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.lanlaro.lite.R;
import com.lanlaro.lite.TestData;
import com.lanlaro.lite.main.ActivityFingerPrint;
import com.lanlaro.lite.main.LogPassPanelBox;
import com.lanlaro.lite.main.StartActivity;
import com.lanlaro.lite.main.activity_login;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowFingerprintManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import devicestub.DeviceKeyStore;

import java.security.Security;

import wei.mark.standout.StandOutWindow;

/** Job 7, fingerprint unlock (Robolectric's fingerprint shadow is the sensor), and job 22, the floating panel. */
@RunWith(RobolectricTestRunner.class)
public class FingerprintPanelTest extends LaunchBase {

	@Test
	public void enableFingerprintThenSignInWithIt() {
		// Registers the DeviceKeyStore provider with java.security before any key work happens.
		Security.addProvider(new DeviceKeyStore());
		// The app sees a fingerprint feature, detected hardware and one enrolled finger.
		shadowOf(app.getPackageManager()).setSystemFeature("android.hardware.fingerprint", true);
		ShadowFingerprintManager sensor = Shadow.extract(app.getSystemService(Context.FINGERPRINT_SERVICE));
		sensor.setIsHardwareDetected(true);
		sensor.setDefaultFingerprints(1);
		TestData.createAccount(app);

		ActivityFingerPrint settings = open(new Intent(app, ActivityFingerPrint.class), ActivityFingerPrint.class);
		Switch toggle = (Switch) settings.findViewById(R.id.switchFinger);
		// Turning the switch on starts a scan; the switch and the saved preference are checked
		// after that scan succeeds.
		toggle.performClick();
		sensor.authenticationSucceeds();
		idle();
		assertTrue(toggle.isChecked());
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("fingerprint_unlock_option", false));

		// With the keys dropped, launch routes to the login; a successful scan must lead on to
		// StartActivity and put the account password back into sessionPassword.
		TestData.forgetKeys();
		activity_login login = open(launch(), activity_login.class);
		sensor.authenticationSucceeds();
		idle();
		assertEquals(StartActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertEquals(TestData.PASSWORD, com.lanlaro.lite.main.CardRepository.sessionPassword);
	}

	@Test
	public void panelShowsWhatItIsSent() {
		Bundle extras = new Bundle();
		extras.putString("login", "jane.doe");
		extras.putString("password", "Tr0mbone");
		// the calls ItemDetailFragment makes
		StandOutWindow.closeAll(app, LogPassPanelBox.class);
		StandOutWindow.show(app, LogPassPanelBox.class, 0);
		StandOutWindow.sendData(app, LogPassPanelBox.class, -2, 0, extras, null, -2);
		ServiceController<LogPassPanelBox> panel = Robolectric.buildService(LogPassPanelBox.class).create();
		// Robolectric records service starts without running them, so each recorded intent is
		// replayed in order into the one service instance.
		for (Intent sent; (sent = shadowOf(app).getNextStartedService()) != null; ) {
			panel.get().onStartCommand(sent, 0, 1);
		}
		ShadowWindowManagerImpl windows = Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE));
		// The first recorded window's first child holds the login and password rows; their texts
		// end with the sent values, after any label.
		ViewGroup box = (ViewGroup) ((ViewGroup) windows.getViews().get(0)).getChildAt(0);
		assertTrue(((TextView) box.getChildAt(0)).getText().toString().endsWith("jane.doe"));
		assertTrue(((TextView) box.getChildAt(1)).getText().toString().endsWith("Tr0mbone"));
	}
}
