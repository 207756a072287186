/*
 * Exercises cloud sync from start to finish with Robolectric, using a temporary folder as the
 * cloud store named by the cloud.folder system property. newProcess clears the singleton instances
 * and static sync flags by reflection, then registers an observer that sets syncDone when
 * SyncManager sends its done token. secondDevice wipes both databases and the two preference files
 * and creates a new account, so one test can act as two devices sharing one folder. A sync is run
 * by taking the service intent the app queued and handling it directly, then polling until the
 * upload finishes; error paths are reached through the intent of the latest notification.
 */
package com.lanlaro.lite.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.lanlaro.lite.R;
import com.lanlaro.lite.TestData;
import com.lanlaro.lite.main.AppSettings;
import com.lanlaro.lite.main.CardFormatter;
import com.lanlaro.lite.main.CardRepository;
import com.lanlaro.lite.main.CloudDatabaseManager;
import com.lanlaro.lite.main.ErrorAuthSyncActivity;
import com.lanlaro.lite.main.ErrorPassSyncActivity;
import com.lanlaro.lite.main.ItemListActivity;
import com.lanlaro.lite.main.ItemListFragment;
import com.lanlaro.lite.main.StartActivity;
import com.lanlaro.lite.main.SyncSetupActivity;
import com.lanlaro.lite.main.activity_login;
import com.lanlaro.lite.orm.Carpeta;
import com.lanlaro.lite.orm.Tarjeta;
import com.lanlaro.lite.util.BackupManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Jobs 29-33: provider sign-in, syncing two databases through the cloud folder, the two error screens, Wi-Fi only. */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {
	/**
	 * Positions of the two providers in the setup list, used to pick the row to click and the row
	 * to read.
	 */
	private static final int GDRIVE = 0, DROPBOX = 1;
	/**
	 * The Google account the tests add to the device's AccountManager and later remove to break
	 * sign-in.
	 */
	private static final Account ME = new Account("me@example.com", "com.google");

	@Rule
	public TemporaryFolder cloud = new TemporaryFolder();
	private Application app;
	/**
	 * Set by the SyncManager observer; runStartedSync clears it before each sync so a true left
	 * from an earlier sync cannot end the wait early.
	 */
	private boolean syncDone;

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		// Points the cloud store at this test's temporary folder; tearDown clears the property
		// again.
		System.setProperty("cloud.folder", cloud.getRoot().getPath());
		shadowOf(app).grantPermissions(Manifest.permission.GET_ACCOUNTS);
		// newProcess runs before createAccount so the account is made with fresh singletons and
		// with the observer already registered.
		newProcess();
		TestData.createAccount(app);
	}

	@After
	public void tearDown() {
		System.clearProperty("cloud.folder");
	}

	/** Singletons as a new process has them. */
	private void newProcess() throws Exception {
		// Each of these classes keeps its singleton in a static field named instance; nulling it
		// drops the old object so no state carries over from an earlier test or device.
		for (Class<?> c : new Class<?>[] {CloudManager.class, SyncManager.class, BackupManager.class}) {
			java.lang.reflect.Field f = c.getDeclaredField("instance");
			f.setAccessible(true);
			f.set(null, null);
		}
		SyncManager.syncState = 0;
		SyncManager.cloudUpdatePending = false;
		AppSettings.wifiSyncOnly = false;
		CloudDatabaseManager.reset();
		// The flag is raised with |= so a later notification with other data cannot clear it; the
		// data is compared by identity with syncDoneToken.
		SyncManager.getInstance(app).addObserver((o, data) -> syncDone |= data == SyncManager.syncDoneToken);
	}

	/** A second device: its own app data (database and settings), the same cloud folder. */
	private void secondDevice(String password) throws Exception {
		// Keys are forgotten and both databases deleted so the second account starts from nothing,
		// while the cloud folder and its files stay in place.
		TestData.forgetKeys();
		app.deleteDatabase("lanlaro.db");
		app.deleteDatabase("lanlaro_cloud.db");
		// Both preference files are cleared with commit, so the wipe is written before newProcess
		// and the new account read them.
		for (String prefs : new String[] {"com.lanlaro_preferences", "com.lanlaro.dropbox_preferences"}) {
			app.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().clear().commit();
		}
		newProcess();
		TestData.createAccount(app, password);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void await(BooleanSupplier done) throws InterruptedException {
		// Polls every 10 ms for up to ten seconds, running the main looper each time so callbacks
		// posted by background threads are delivered; passing the deadline fails the test with
		// "timed out".
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(10);
			idle();
		}
		// A last idle runs anything posted by the step that made the condition true.
		idle();
	}

	private CloudProvider provider() {
		return CloudManager.getInstance(app).getProvider();
	}

	private static ListView list(Activity screen, int fragmentId) {
		return ((android.app.ListFragment) screen.getFragmentManager().findFragmentById(fragmentId)).getListView();
	}

	private static void click(ListView list, int position) {
		// performItemClick needs a row view, so one is built from the adapter for that position;
		// the row id passed is 0.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, 0);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/** Chooses Dropbox on the setup screen and comes back from its sign-in screen; returns the sign-in screen. */
	private Activity signInDropbox(Activity setup) throws InterruptedException {
		click(list(setup, R.id.sync_setup_fragment), DROPBOX);
		// The intent the setup screen started is used to build the sign-in screen it chose.
		ActivityController<AuthActivity> auth = Robolectric.buildActivity(AuthActivity.class,
				shadowOf(setup).getNextStartedActivity()).setup();
		// Pausing and resuming stands for coming back from the provider's own sign-in; the account
		// name appears later, so the helper polls for it.
		auth.pause().resume();
		await(() -> provider().getAccountName() != null);
		return auth.get();
	}

	/** The device holds the Google account me@example.com, and the user picks it in the chooser the sign-in screen opened. */
	private void chooseGoogleAccount(Activity auth) throws InterruptedException {
		// The account is added to the device before the chooser result arrives, so the name handed
		// back names a real account.
		shadowOf(AccountManager.get(app)).addAccount(ME);
		Intent chooser = shadowOf(auth).getNextStartedActivityForResult().intent;
		// The expected component comes from a chooser intent AccountManager builds itself, so the
		// check holds whatever activity the platform uses for it.
		assertEquals(AccountManager.newChooseAccountIntent(null, null, null, null, null, null, null).getComponent(), chooser.getComponent());
		// The chooser's answer is faked by handing the sign-in screen RESULT_OK with the account
		// name extra.
		shadowOf(auth).receiveResult(chooser, Activity.RESULT_OK, new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, ME.name));
		await(() -> CloudManager.getInstance(app).isAuthenticated());
	}

	/** Runs the next sync the app started and waits for its upload when one is expected. */
	private void runStartedSync(boolean upload) throws InterruptedException {
		// getNextStartedService removes the intent it returns, so each call runs the next queued
		// sync in order.
		Intent intent = shadowOf(app).getNextStartedService();
		assertEquals(SynchronizationService.class.getName(), intent.getComponent().getClassName());
		syncDone = false;
		// handleIntent runs the service's handling on the test thread; the upload can finish
		// later, which is why the wait on syncDone follows.
		Robolectric.buildIntentService(SynchronizationService.class, intent).create().handleIntent();
		// When no upload is expected, as on the error paths, the test goes on as soon as the
		// handler returns.
		if (upload) {
			await(() -> syncDone);
		}
	}

	private Intent notificationIntent() {
		List<Notification> all = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
		// The latest notification's content PendingIntent is read through its shadow to get the
		// intent it would open.
		return shadowOf(all.get(all.size() - 1).contentIntent).getSavedIntent();
	}

	@Test
	public void choosingAProviderSignsInAndShowsItsStateAndAccount() throws Exception {
		SyncSetupActivity setup = Robolectric.buildActivity(SyncSetupActivity.class).setup().get();
		ListView list = list(setup, R.id.sync_setup_fragment);
		click(list, GDRIVE);
		AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, shadowOf(setup).getNextStartedActivity()).setup().get();
		// Before an account is chosen, the provider must report state 20; the error tests expect 0
		// once the account is gone.
		assertEquals(20, provider().getState());
		chooseGoogleAccount(auth);

		assertTrue(auth.isFinishing());
		assertEquals("gDrive", provider().getProviderName());
		// the account name is fetched on its own thread once the state is 10
		await(() -> provider().getAccountName() != null);
		View row = list.getAdapter().getView(GDRIVE, null, list);
		assertEquals("me@example.com", text(row, R.id.estado_logo_sync));
		// The Dropbox row shows no account, since only Google Drive was signed in.
		assertEquals("", text(list.getAdapter().getView(DROPBOX, null, list), R.id.estado_logo_sync));
		// signing in starts the first sync
		runStartedSync(true);
		// The first sync after sign-in puts lanlaro.db into the cloud folder.
		assertTrue(new File(cloud.getRoot(), "lanlaro.db").isFile());
	}

	@Test
	public void aSecondDatabaseWithTheSamePasswordReceivesTheFirstOnesNewCard() throws Exception {
		// The current time is used as the card key, so neither device has a card with that key
		// before the sync.
		String now = Long.toString(System.currentTimeMillis());
		CardRepository.saveCard(new Tarjeta(now, null, null, "0", now, "1", "T00", null, "From device one",
				"{\"field_description\":\"From device one\"}"), 0);
		Activity auth = signInDropbox(Robolectric.buildActivity(SyncSetupActivity.class).setup().get());
		assertTrue(auth.isFinishing());
		runStartedSync(true);
		assertTrue(new File(cloud.getRoot(), "lanlaro.db").isFile());

		secondDevice(TestData.PASSWORD);
		// The wiped second device lacks the card before it syncs.
		assertNull(CardRepository.getCard(now));
		signInDropbox(Robolectric.buildActivity(SyncSetupActivity.class).setup().get());
		// The list is opened from what StartActivity starts before the sync runs, so its refresh
		// can be checked afterwards.
		ItemListActivity list = Robolectric.buildActivity(ItemListActivity.class,
				shadowOf(Robolectric.buildActivity(StartActivity.class).setup().get()).getNextStartedActivity()).setup().get();
		runStartedSync(true);

		Tarjeta received = CardRepository.getCard(now);
		assertEquals("From device one", CardFormatter.decryptField(received.getDescripcion(), received.getIv()));
		// the sync's broadcast refreshed the card list on screen
		ListView cards = ((ItemListFragment) list.getSupportFragmentManager().findFragmentById(R.id.item_list)).getListView();
		List<String> titles = new java.util.ArrayList<>();
		for (int i = 0; i < cards.getAdapter().getCount(); i++) {
			titles.add(text(cards.getAdapter().getView(i, null, cards), R.id.list_complex_title));
		}
		assertTrue(titles.contains("From device one"));
		// the merged database went back up
		assertTrue(java.util.Arrays.equals(BackupManager.readDatabase(), Files.readAllBytes(new File(cloud.getRoot(), "lanlaro.db").toPath())));
	}

	@Test
	public void anotherPasswordLeadsToTheMismatchScreenAndItsThreeChoices() throws Exception {
		signInDropbox(Robolectric.buildActivity(SyncSetupActivity.class).setup().get());
		runStartedSync(true);
		secondDevice("Other-Pass-77");
		signInDropbox(Robolectric.buildActivity(SyncSetupActivity.class).setup().get());
		// With another password the sync stops without uploading, so runStartedSync does not wait
		// for syncDone.
		runStartedSync(false);

		Intent open = notificationIntent();
		assertEquals(ErrorPassSyncActivity.class.getName(), open.getComponent().getClassName());
		ErrorPassSyncActivity screen = Robolectric.buildActivity(ErrorPassSyncActivity.class, open).setup().get();
		ListView list = list(screen, R.id.error_pass_sync_fragment_view);
		// The mismatch screen has three rows: 0 opens the password change in modo 1, 1 starts a
		// screen with modo 5, and 2 asks for confirmation before overwriting.
		assertEquals(3, list.getAdapter().getCount());
		click(list, 0);
		Intent change = shadowOf(screen).getNextStartedActivity();
		assertEquals(activity_login.class.getName(), change.getComponent().getClassName());
		assertEquals(1, change.getIntExtra("modo", 0));
		click(list, 1);
		assertEquals(5, shadowOf(screen).getNextStartedActivity().getIntExtra("modo", 0));
		click(list, 2);
		// Confirming the overwrite closes the mismatch screen and queues the overwriting sync run
		// below.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(screen.isFinishing());
		// overwriting: the next sync only uploads this device's database
		runStartedSync(true);
		assertTrue(java.util.Arrays.equals(BackupManager.readDatabase(), Files.readAllBytes(new File(cloud.getRoot(), "lanlaro.db").toPath())));
	}

	@Test
	public void anAccountThatLeftTheDeviceBringsTheSignInErrorScreenAndSigningInAgainClosesIt() throws Exception {
		SyncSetupActivity setup = Robolectric.buildActivity(SyncSetupActivity.class).setup().get();
		click(list(setup, R.id.sync_setup_fragment), GDRIVE);
		chooseGoogleAccount(Robolectric.buildActivity(AuthActivity.class, shadowOf(setup).getNextStartedActivity()).setup().get());
		runStartedSync(true);

		// the account removed from the device (Settings > Accounts), then menu Sync
		AccountManager.get(app).removeAccountExplicitly(ME);
		// Menu item 1 starts a sync by hand; with the account gone, the provider must fall to
		// state 0.
		shadowOf(setup).clickMenuItem(1);
		runStartedSync(false);
		assertEquals(0, provider().getState());

		Intent open = notificationIntent();
		assertEquals(ErrorAuthSyncActivity.class.getName(), open.getComponent().getClassName());
		ErrorAuthSyncActivity screen = Robolectric.buildActivity(ErrorAuthSyncActivity.class, open).setup().get();
		screen.findViewById(R.id.auth_sync_btn).performClick();
		Intent auth = shadowOf(screen).getNextStartedActivity();
		assertEquals(AuthActivity.class.getName(), auth.getComponent().getClassName());
		// The sign-in error screen stays open after starting the sign-in and finishes only once a
		// new sign-in succeeds.
		assertFalse(screen.isFinishing());
		chooseGoogleAccount(Robolectric.buildActivity(AuthActivity.class, auth).setup().get());
		assertTrue(screen.isFinishing());
	}

	@Test
	public void wifiOnlyWithoutWifiRunsNoSync() throws Exception {
		SyncSetupActivity setup = Robolectric.buildActivity(SyncSetupActivity.class).setup().get();
		signInDropbox(setup);
		// commit writes the flag at once, and setContext plus loadSettings let AppSettings pick it
		// up before the sync runs, since newProcess had set wifiSyncOnly to false.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("wifi_sync_only", true).commit();
		AppSettings.getInstance().setContext(app);
		AppSettings.getInstance().loadSettings();

		// the sync signing in started finds no Wi-Fi
		runStartedSync(false);
		// An empty cloud folder shows that the sync started by sign-in uploaded nothing.
		assertEquals(0, cloud.getRoot().list().length);
		click(list(setup, R.id.sync_setup_fragment), GDRIVE);
		// Choosing a provider while off Wi-Fi shows the Wi-Fi error dialog instead of starting a
		// sign-in.
		assertEquals(app.getString(R.string.wifi_connection_ko), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf(setup).getNextStartedActivity());

		// on Wi-Fi the same sync runs
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		shadowOf(setup).clickMenuItem(1);
		runStartedSync(true);
		assertTrue(new File(cloud.getRoot(), "lanlaro.db").isFile());
	}

	/** Keys the sync's change map visits in this order: FIRST's bucket is 0, SECOND's the last one. */
	private static final String FIRST = "1700000001091", SECOND = "1700000005090";

	/** Device one (this database) goes up through Dropbox; a second device with the same password syncs it down. */
	private void syncToASecondDevice() throws Exception {
		// Both devices sign in to Dropbox; the first sync uploads device one's database, and the
		// second device's sync merges that copy into its own.
		signInDropbox(Robolectric.buildActivity(SyncSetupActivity.class).setup().get());
		runStartedSync(true);
		secondDevice(TestData.PASSWORD);
		signInDropbox(Robolectric.buildActivity(SyncSetupActivity.class).setup().get());
		runStartedSync(true);
	}

	@Test
	public void aCloudCopyWhoseKeyCannotBeOpenedLeadsToTheMismatchScreenAndMergesNothing() throws Exception {
		String now = Long.toString(System.currentTimeMillis());
		CardRepository.saveCard(new Tarjeta(now, null, null, "0", now, "1", "T00", null, "From device one",
				"{\"field_description\":\"From device one\"}"), 0);
		signInDropbox(Robolectric.buildActivity(SyncSetupActivity.class).setup().get());
		runStartedSync(true);
		// the cloud copy's key row is damaged
		SQLiteDatabase copy = SQLiteDatabase.openDatabase(new File(cloud.getRoot(), "lanlaro.db").getPath(), null, SQLiteDatabase.OPEN_READWRITE);
		// The stored key value in config row 1 of the cloud copy is replaced, so the second device
		// cannot open the copy even with the same password.
		copy.execSQL("UPDATE M_CONFIG SET DATAPASSW = ? WHERE _ID = ?", new Object[] {"00", "1"});
		copy.close();

		secondDevice(TestData.PASSWORD);
		signInDropbox(Robolectric.buildActivity(SyncSetupActivity.class).setup().get());
		runStartedSync(false);
		// Nothing was merged: the card from device one is absent, and the notification opens the
		// mismatch screen.
		assertNull(CardRepository.getCard(now));
		assertEquals(ErrorPassSyncActivity.class.getName(), notificationIntent().getComponent().getClassName());
	}

	@Test
	public void aCloudFolderWithoutDataLeavesTheOtherNewFoldersToArrive() throws Exception {
		// FIRST has no data field and SECOND has one; since FIRST's bucket is visited first, the
		// check is that skipping it does not stop SECOND from arriving.
		CardRepository.saveFolder(new Carpeta(FIRST, "T", "folder", FIRST, 1, "No data", null, null), 0);
		CardRepository.saveFolder(new Carpeta(SECOND, "T", "folder", SECOND, 1, "Travel", "{\"field_description\":\"Travel\"}", null), 0);
		syncToASecondDevice();

		Carpeta received = CardRepository.getFolder(SECOND);
		assertEquals("Travel", CardFormatter.decryptField(received.getDescripcion(), received.getIv()));
	}

	@Test
	public void aCloudCardWithoutDataLeavesTheOtherNewCardsToArrive() throws Exception {
		// As with folders, the card without data is visited first, and the card with data must
		// still arrive and decrypt on the second device.
		CardRepository.saveCard(new Tarjeta(FIRST, null, null, "0", FIRST, "1", "T00", null, "No data", null), 0);
		CardRepository.saveCard(new Tarjeta(SECOND, null, null, "0", SECOND, "1", "T00", null, "From device one",
				"{\"field_description\":\"From device one\"}"), 0);
		syncToASecondDevice();

		Tarjeta received = CardRepository.getCard(SECOND);
		assertEquals("From device one", CardFormatter.decryptField(received.getDescripcion(), received.getIv()));
	}

	@Test
	public void anUploadRefusedForTheSignInBringsTheSignInErrorScreenAndKeepsTheCloudRevision() throws Exception {
		signInDropbox(Robolectric.buildActivity(SyncSetupActivity.class).setup().get());
		runStartedSync(true);
		// a second device with another password, on Google Drive: the mismatch screen, overwrite the cloud copy
		secondDevice("Other-Pass-77");
		SyncSetupActivity setup = Robolectric.buildActivity(SyncSetupActivity.class).setup().get();
		click(list(setup, R.id.sync_setup_fragment), GDRIVE);
		chooseGoogleAccount(Robolectric.buildActivity(AuthActivity.class, shadowOf(setup).getNextStartedActivity()).setup().get());
		runStartedSync(false);
		ErrorPassSyncActivity screen = Robolectric.buildActivity(ErrorPassSyncActivity.class, notificationIntent()).setup().get();
		click(list(screen, R.id.error_pass_sync_fragment_view), 2);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
		// The cloud revision stored after confirming the overwrite is kept to show that the
		// refused upload leaves it unchanged.
		String revision = PrefsHelper.getString("version_file_cloud", null, app);

		// the account left the device before that upload
		AccountManager.get(app).removeAccountExplicitly(ME);
		// The account is removed before the queued overwrite sync runs, so its upload is refused
		// for the sign-in.
		runStartedSync(false);
		idle();
		assertFalse(syncDone);
		assertEquals(revision, PrefsHelper.getString("version_file_cloud", null, app));
		// Error code 400 and provider state 0 are what SyncManager and the provider must report
		// after the sign-in refusal.
		assertEquals(400, SyncManager.getInstance(app).getErrorCode());
		assertEquals(0, provider().getState());
		assertEquals(ErrorAuthSyncActivity.class.getName(), notificationIntent().getComponent().getClassName());
	}
}
