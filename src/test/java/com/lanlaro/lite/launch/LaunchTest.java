/*
 * Checks where the launcher lands in each startup state and walks first use: the welcome carousel,
 * the setup screen and account creation through the login screen in create mode. Each step builds
 * the next activity from the intent the previous one started, using LaunchBase's launch, open,
 * type and dialogOk, so a test fails as soon as routing goes elsewhere. LaunchBase gives every
 * test a fresh install, so the first launch finds no database.
 */
package com.lanlaro.lite.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.Menu;
import android.widget.TextView;

import com.lanlaro.lite.R;
import com.lanlaro.lite.TestData;
import com.lanlaro.lite.main.AppSettings;
import com.lanlaro.lite.main.CardRepository;
import com.lanlaro.lite.main.ItemListActivity;
import com.lanlaro.lite.main.LogPassPanelBox;
import com.lanlaro.lite.main.SetupActivity;
import com.lanlaro.lite.main.StartActivity;
import com.lanlaro.lite.main.activity_login;
import com.lanlaro.lite.pps.PPSActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Jobs 1-3: launch routing, the welcome carousel, first-run setup and account creation. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends LaunchBase {

	@Test
	public void routesByStartupState() {
		// no database: the carousel
		assertEquals(PPSActivity.class.getName(), launch().getComponent().getClassName());

		// database, cold start: the login in modo 4, with the settings loaded for it
		TestData.createAccount(app);
		TestData.forgetKeys();
		// Stored as a string preference and expected to reach AppSettings as the number 5 when the
		// launch routes to the login.
		setPref("self_delete_after", "5");
		Intent login = launch();
		assertEquals(activity_login.class.getName(), login.getComponent().getClassName());
		// getIntExtra defaults to 0, so a missing modo fails too.
		assertEquals(4, login.getIntExtra("modo", 0));
		assertEquals(5, AppSettings.selfDeleteAfter);

		// unlocked: the floating panel is closed and the list opens
		TestData.unlock(app, TestData.PASSWORD);
		assertEquals(ItemListActivity.class.getName(), launch().getComponent().getClassName());
		// The close request goes out as a service start with action CLOSE_ALL.
		Intent panel = shadowOf(app).getNextStartedService();
		assertEquals(LogPassPanelBox.class.getName(), panel.getComponent().getClassName());
		assertEquals("CLOSE_ALL", panel.getAction());

		// locked after a lock (state stays 0): the login only, never the list on top of it
		TestData.lock();
		Activity start = open(new Intent(app, StartActivity.class), StartActivity.class);
		assertEquals(activity_login.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
		// A second pull finds nothing: only the login was started.
		assertNull(shadowOf(start).getNextStartedActivity());
	}

	@Test
	public void carouselNextThenSetup() {
		PPSActivity pps = open(launch(), PPSActivity.class);
		ViewPager pager = (ViewPager) pps.findViewById(R.id.pager);
		// Four pages; the pager's child views are only the pages created so far, so the title
		// check looks for the first page among them.
		assertEquals(4, pager.getAdapter().getCount());
		java.util.List<String> titles = new java.util.ArrayList<>();
		for (int i = 0; i < pager.getChildCount(); i++) {
			titles.add(((TextView) pager.getChildAt(i).findViewById(R.id.titulopps)).getText().toString());
		}
		assertTrue(titles.toString(), titles.contains(pps.getString(R.string.cabecera1s1)));
		Menu menu = shadowOf(pps).getOptionsMenu();
		// Menu item 1 steps one page forward from pages 0 to 2, landing on 1, 2 and 3; on the last
		// page it is hidden.
		for (int page = 1; page <= 3; page++) {
			assertTrue(menu.findItem(1).isVisible());
			shadowOf(pps).clickMenuItem(1);
			idle();
			assertEquals(page, pager.getCurrentItem());
		}
		assertFalse(menu.findItem(1).isVisible());

		// Item 2 leaves the carousel for setup and finishes it.
		shadowOf(pps).clickMenuItem(2);
		assertEquals(SetupActivity.class.getName(), shadowOf(pps).getNextStartedActivity().getComponent().getClassName());
		assertTrue(pps.isFinishing());
	}

	@Test
	public void setupCreatesTheAccount() {
		SetupActivity setup = open(new Intent(app, SetupActivity.class), SetupActivity.class);
		ShadowActivity.IntentForResult request = shadowOf(setup).getNextStartedActivityForResult();
		// Setup asks the login screen for a result in modo 2.
		assertEquals(2, request.intent.getIntExtra("modo", 0));
		activity_login login = open(request.intent, activity_login.class);

		// A two-character password is refused with a dialog and creates nothing.
		type(login, "ab");
		assertEquals(login.getString(R.string.minimum_password_length_error), dialogOk());
		assertFalse(CardRepository.databaseExists(app));

		// The same password typed twice creates the account; the login then returns RESULT_OK and
		// finishes.
		type(login, "Blue-Kettle");
		type(login, "Blue-Kettle");
		assertEquals(login.getString(R.string.password_create_ok), dialogOk());
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertTrue(login.isFinishing());
		assertTrue(CardRepository.databaseExists(app));
		assertEquals(10, CardRepository.countCards());
		// The four system folders and three user folders must exist, with all ten samples in
		// folder 3.
		for (String folder : new String[] {"TT", "TS", "TF", "TP", "1", "2", "3"}) {
			assertNotNull(folder, CardRepository.getFolder(folder));
		}
		assertEquals(10, CardRepository.countCardsInFolder("3"));

		// Handing the result back makes setup start StartActivity, which now goes straight to the
		// list.
		shadowOf(setup).receiveResult(request.intent, Activity.RESULT_OK, null);
		Activity start = open(shadowOf(setup).getNextStartedActivity(), StartActivity.class);
		assertEquals(ItemListActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
	}
}
