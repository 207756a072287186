/*
 * Drives the login screen through Robolectric to check the password flow from start to finish.
 * Failed attempts raise a counter kept by CardRepository. A set number of failures either starts
 * an alarm player or deletes the database, and the right password resets the counter and opens the
 * session. Each test builds an account with TestData, opens screens through the LaunchBase
 * helpers, and reads the outcome from shadows, static session fields and private fields read by
 * reflection. The lock tests follow a fixed order: the session is marked locked first, then a
 * login in modo 3 is started for a result, and on success that login only finishes, leaving the
 * screen underneath to go on.
 */
package com.lanlaro.lite.launch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Process;
import android.widget.ListView;

import com.lanlaro.lite.R;
import com.lanlaro.lite.TestData;
import com.lanlaro.lite.main.ActivityFingerPrint;
import com.lanlaro.lite.main.AppSettings;
import com.lanlaro.lite.main.CardRepository;
import com.lanlaro.lite.main.InactivityLock;
import com.lanlaro.lite.main.ItemListActivity;
import com.lanlaro.lite.main.ItemListFragment;
import com.lanlaro.lite.main.StartActivity;
import com.lanlaro.lite.main.activity_login;
import com.lanlaro.lite.pps.PPSActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

/** Jobs 4-6: log in, wrong passwords (alarm, self-delete), change the password, and the locks. */
@RunWith(RobolectricTestRunner.class)
public class LoginTest extends LaunchBase {

	/** An account, then a cold start from the launcher: the login screen in modo 4. */
	private activity_login coldLogin() {
		// The account is created first and its keys forgotten after, so a launch finds saved data
		// but no open session, and the caller expects the login screen.
		TestData.createAccount(app);
		TestData.forgetKeys();
		return open(launch(), activity_login.class);
	}

	@Test
	public void wrongPasswordsAreCountedThenRightOneEnters() {
		activity_login login = coldLogin();
		type(login, "wrong-one");
		// The first wrong attempt must raise the password error dialog, which is closed here
		// before the second attempt is typed.
		assertEquals(login.getString(R.string.error_password_message), dialogOk());
		// The counter is read back as a string: "1" after one failure, "2" after two, and "0"
		// again once the right password is accepted.
		assertEquals("1", CardRepository.getFailedLoginCount());
		type(login, "wrong-two");
		assertEquals("2", CardRepository.getFailedLoginCount());
		// With no alarm or self-delete limit set, two failures leave the login open.
		assertFalse(login.isFinishing());

		type(login, TestData.PASSWORD);
		assertEquals("0", CardRepository.getFailedLoginCount());
		assertEquals(StartActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		assertTrue(login.isFinishing());
		// Success is checked on the static session state as well as on the screen, since the
		// unlock flag and session password outlive the finished login.
		assertTrue(AppSettings.sessionUnlocked);
		assertEquals(TestData.PASSWORD, CardRepository.sessionPassword);
	}

	@Test
	public void alarmAfterTheSetNumberOfFailures() {
		// Robolectric's MediaPlayer needs media info for a source before it can play; this
		// provider answers every source with an empty MediaInfo so the alarm resource can start.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
		setPref("activate_alarm_after", "2");
		activity_login login = coldLogin();
		type(login, "wrong-one");
		// alarmPlayer is private, so it is read by reflection; it is still null after one failure
		// with the limit at 2, so the player is only created once the limit is reached.
		assertNull(ReflectionHelpers.getField(login, "alarmPlayer"));
		type(login, "wrong-two");
		MediaPlayer alarm = ReflectionHelpers.getField(login, "alarmPlayer");
		assertTrue(alarm.isPlaying());
		assertEquals(R.raw.alarm, shadowOf(alarm).getSourceResId());
	}

	@Test
	public void selfDeleteAfterTheSetNumberOfFailures() {
		// With the limit at 2, the database survives the first failure and is gone after the
		// second, along with the session password.
		setPref("self_delete_after", "2");
		activity_login login = coldLogin();
		type(login, "wrong-one");
		assertTrue(CardRepository.databaseExists(app));
		type(login, "wrong-two");
		assertFalse(CardRepository.databaseExists(app));
		assertNull(CardRepository.sessionPassword);
		Intent restart = shadowOf(login).getNextStartedActivity();
		assertEquals(StartActivity.class.getName(), restart.getComponent().getClassName());
		// Following the restart shows a wiped app: StartActivity now routes to PPSActivity instead
		// of the login, as on a first run.
		StartActivity start = open(restart, StartActivity.class);
		assertEquals(PPSActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void changePassword() {
		TestData.createAccount(app);
		// modo 1 opens the screen for changing the password; the same new value is typed twice,
		// the dialog is closed, and the screen must report result code 5.
		activity_login change = open(new Intent(app, activity_login.class).putExtra("modo", 1), activity_login.class);
		type(change, "New-Pass-7");
		type(change, "New-Pass-7");
		dialogOk();
		assertEquals(5, shadowOf(change).getResultCode());

		// After the change, a cold launch must refuse the old password, counting one failure, and
		// then accept the new one.
		TestData.forgetKeys();
		activity_login login = open(launch(), activity_login.class);
		type(login, TestData.PASSWORD);
		assertEquals("1", CardRepository.getFailedLoginCount());
		dialogOk();
		type(login, "New-Pass-7");
		assertEquals(StartActivity.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
		// Decrypting a stored card field after logging in with the new password checks that
		// existing data is still readable after the change.
		com.lanlaro.lite.orm.Tarjeta card = CardRepository.getCard("0");
		assertEquals("Yahoo Account (Sample)", com.lanlaro.lite.main.CardFormatter.decryptField(card.getDescripcion(), card.getIv()));
	}

	@Test
	public void idleTimeLocks() {
		TestData.createAccount(app);
		setPref("auto_lock_after", "1");
		// loadSettings is called so the new preference reaches AppSettings before the screen
		// opens.
		AppSettings.getInstance().loadSettings();
		ActivityFingerPrint screen = open(new Intent(app, ActivityFingerPrint.class), ActivityFingerPrint.class);
		screen.onUserInteraction();
		// a minute and more without a touch, then the timer's check
		ReflectionHelpers.setField(InactivityLock.getInstance(), "lastActivityTime", System.currentTimeMillis() - 61000);
		ReflectionHelpers.callInstanceMethod(InactivityLock.getInstance(), "lockIfIdle");
		assertFalse(AppSettings.sessionUnlocked);
		// The lock is started for a result from the current screen, carrying modo 3.
		Intent lock = shadowOf(screen).getNextStartedActivityForResult().intent;
		assertEquals(activity_login.class.getName(), lock.getComponent().getClassName());
		assertEquals(3, lock.getIntExtra("modo", 0));

		// the re-lock login (modo 3) only closes, back to the screen underneath
		shadowOf(screen).clearNextStartedActivities();
		activity_login login = open(lock, activity_login.class);
		type(login, TestData.PASSWORD);
		assertTrue(login.isFinishing());
		// No next activity: the re-lock login only returns to its caller, unlike the cold login,
		// which starts StartActivity.
		assertNull(shadowOf(login).getNextStartedActivity());
		assertTrue(AppSettings.sessionUnlocked);
	}

	@Test
	public void goingToTheBackgroundLocksAndTheLoginShowsOnReturn() {
		TestData.createAccount(app);
		ItemListFragment.adapter = null; // a new process
		ActivityController<ItemListActivity> screen = Robolectric.buildActivity(ItemListActivity.class, launch()).setup();
		shadowOf(screen.get()).clearNextStartedActivities();
		// A pause and resume while the process is still in the foreground must neither lock nor
		// start the login.
		screen.pause().resume();
		assertTrue(AppSettings.sessionUnlocked);
		assertNull(shadowOf(screen.get()).getNextStartedActivityForResult());

		// Robolectric's ActivityManager reports this process list; giving this app's own pid
		// cached importance makes it look backgrounded when the activity stops.
		ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo(
				app.getPackageName(), Process.myPid(), null);
		background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
				.setProcesses(Collections.singletonList(background));
		// Stopping while the process reports cached importance must clear the unlock flag.
		screen.pause().stop();
		assertFalse(AppSettings.sessionUnlocked);

		// the same task brought back to the foreground, as the launcher or Recents does
		background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
		// Restarting the same controller with foreground importance must start the modo 3 login
		// for a result.
		screen.restart().start().resume();
		IntentForResult lock = shadowOf(screen.get()).getNextStartedActivityForResult();
		assertEquals(activity_login.class.getName(), lock.intent.getComponent().getClassName());
		assertEquals(3, lock.intent.getIntExtra("modo", 0));
		shadowOf(screen.get()).clearNextStartedActivities();
		// The list is stopped while the login is on top, as it would be on a device.
		screen.pause().stop();
		activity_login login = open(lock.intent, activity_login.class);
		type(login, TestData.PASSWORD);
		assertTrue(login.isFinishing());
		assertNull(shadowOf(login).getNextStartedActivity());
		assertTrue(AppSettings.sessionUnlocked);

		// the same list shows again, its ten cards
		shadowOf(screen.get()).receiveResult(lock.intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		screen.restart().start().resume();
		idle();
		// A started activity here would mean the list asked for the login again.
		assertNull(shadowOf(screen.get()).getNextStartedActivity());
		ListView cards = ((ItemListFragment) screen.get().getSupportFragmentManager().findFragmentById(R.id.item_list)).getListView();
		assertEquals(10, cards.getAdapter().getCount());
	}

	@Test
	public void screenOffLocksFromTheListShownAfterARotation() {
		TestData.createAccount(app);
		ItemListFragment.adapter = null; // a new process
		ActivityController<ItemListActivity> screen = Robolectric.buildActivity(ItemListActivity.class, launch()).setup();
		// recreate destroys this ItemListActivity and builds a new one, as a rotation does;
		// screen.get() then returns the new instance.
		screen.recreate();
		shadowOf(screen.get()).clearNextStartedActivities();
		// the rotated-away list listens no more: one screen-off receiver, the shown list's
		assertEquals(1, shadowOf(app).getReceiversForIntent(new Intent(Intent.ACTION_SCREEN_OFF)).size());

		app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
		// The broadcast is delivered through the main looper, so idle runs the receiver before the
		// checks.
		idle();
		assertFalse(AppSettings.sessionUnlocked);
		// The lock must be started from the new, shown instance, not the rotated-away one.
		IntentForResult lock = shadowOf(screen.get()).getNextStartedActivityForResult();
		assertEquals(activity_login.class.getName(), lock.intent.getComponent().getClassName());
		assertEquals(3, lock.intent.getIntExtra("modo", 0));
	}
}
