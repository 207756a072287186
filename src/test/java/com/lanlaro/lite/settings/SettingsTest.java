/*
 * Checks the settings screen and each screen it opens, with Robolectric activities built directly
 * or from the intents they start. setUp resets CardRepository, reports external storage as mounted
 * and grants storage and call permissions, so each test starts with the same repository state and
 * with storage available unless it changes that. Dialogs are checked and closed through dialogOk,
 * which runs the main looper before and after pressing the positive button so posted work settles.
 * follow runs the next activity in a chain and returns what that one starts, so routing after
 * erase or restore can be checked in a single call.
 */
package com.lanlaro.lite.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.lanlaro.lite.R;
import com.lanlaro.lite.TestData;
import com.lanlaro.lite.main.ActivityFingerPrint;
import com.lanlaro.lite.main.AppSettings;
import com.lanlaro.lite.main.CardRepository;
import com.lanlaro.lite.main.InitActivity;
import com.lanlaro.lite.main.ItemListActivity;
import com.lanlaro.lite.main.SetPreferenceActivity;
import com.lanlaro.lite.main.StartActivity;
import com.lanlaro.lite.main.StartupDialog;
import com.lanlaro.lite.main.activity_about;
import com.lanlaro.lite.main.activity_bck_restore;
import com.lanlaro.lite.main.SyncSetupActivity;
import com.lanlaro.lite.main.activity_erase_all;
import com.lanlaro.lite.main.activity_login;
import com.lanlaro.lite.main.activity_stealth_mode;
import com.lanlaro.lite.pps.PPSActivity;
import com.lanlaro.lite.util.BackupManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;

/** Jobs 8-12: the settings screen and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private Application app;

	@Before
	public void setUp() {
		// A new application object is taken before each test rather than kept in a static field.
		app = RuntimeEnvironment.getApplication();
		// reset is called before every test so no card data or session from an earlier test
		// carries over.
		CardRepository.reset();
		// Backup, erase and export use the external storage directory; mounted is the default
		// here, and aRestoreWithoutABackupOrStorageSaysSo switches it to removed.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.PROCESS_OUTGOING_CALLS);
	}

	@Test
	public void settingsOpenFromTheItemListAndChangedLockSettingsReachAppSettings() {
		TestData.createAccount(app);
		ItemListActivity list = Robolectric.buildActivity(ItemListActivity.class).setup().get();
		// The menu item with id 7 on the list must start SetPreferenceActivity.
		shadowOf(list).clickMenuItem(7);
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(SetPreferenceActivity.class.getName(), intent.getComponent().getClassName());

		ActivityController<SetPreferenceActivity> controller = Robolectric.buildActivity(SetPreferenceActivity.class, intent).setup();
		SetPreferenceActivity settings = controller.get();
		// The preference fragment sits at android.R.id.content, so it is looked up there to reach
		// preferences by key.
		PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
		ListPreference autoLock = (ListPreference) fragment.findPreference("auto_lock_after");
		// Before any change, the auto-lock entry shows the off summary.
		assertEquals(app.getString(R.string.off_entry), autoLock.getSummary().toString());
		autoLock.setValue("5");
		ListPreference alarm = (ListPreference) fragment.findPreference("activate_alarm_after");
		alarm.setValue("3");
		// idle runs posted work so the summaries show the new values 5 and 3 before they are read.
		idle();
		assertEquals("Lock after 5 minutes of inactivity", autoLock.getSummary().toString());
		assertEquals("Sound the alarm after 3 failed attempts", alarm.getSummary().toString());

		// the entries that open the screens nothing else opens
		Object[][] entries = {{"about", activity_about.class}, {"backup_restore", activity_bck_restore.class},
				{"erase_all", activity_erase_all.class}, {"stealth_mode_screen", activity_stealth_mode.class},
				{"fingerprint", ActivityFingerPrint.class}, {"change_password", activity_login.class},
				{"sync_setup", SyncSetupActivity.class}};
		// getNextStartedActivity removes the intent it returns, so each pass checks only the
		// intent its own click started.
		for (Object[] entry : entries) {
			fragment.findPreference((String) entry[0]).performClick(fragment.getPreferenceScreen());
			Intent opened = shadowOf(settings).getNextStartedActivity();
			assertEquals(((Class<?>) entry[1]).getName(), opened.getComponent().getClassName());
			// The change-password entry must open the login in modo 1, the same mode LoginTest
			// uses to change the password.
			if (entry[1] == activity_login.class) {
				assertEquals(1, opened.getIntExtra("modo", 0));
			}
		}

		// Once the settings screen is torn down, AppSettings must hold the integers 5 and 3 chosen
		// above.
		controller.pause().stop().destroy();
		assertEquals(5, AppSettings.autoLockAfter);
		assertEquals(3, AppSettings.activateAlarmAfter);
	}

	@Test
	public void stealthModeIsRefusedInTheLiteEdition() {
		activity_stealth_mode stealth = Robolectric.buildActivity(activity_stealth_mode.class).setup().get();
		assertEquals("##1234", ((TextView) stealth.findViewById(R.id.dial_number)).getText().toString());
		ToggleButton button = (ToggleButton) stealth.findViewById(R.id.button_onoff);
		button.performClick();
		// idle lets the click's posted work finish, so the refusal and its upgrade dialog are in
		// place before the state is read.
		idle();

		assertFalse(button.isChecked());
		assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("stealth_mode", false));
		assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DEFAULT,
				app.getPackageManager().getComponentEnabledSetting(new ComponentName(app, InitActivity.class)));
		AlertDialog upgrade = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(upgrade.isShowing());
		assertEquals(app.getString(R.string.upgrade_message), shadowOf(upgrade).getMessage().toString());
	}

	@Test
	public void aboutShowsTheVersionAndOpensTheChangelog() {
		activity_about about = Robolectric.buildActivity(activity_about.class).setup().get();
		String info = ((TextView) about.findViewById(R.id.text_info_app)).getText().toString();
		// Passing info as the message makes a failed prefix check print the actual text.
		assertTrue(info, info.startsWith("Vaultkeep Lite\nVersion: 1.0\n"));
		assertEquals(View.VISIBLE, about.findViewById(R.id.upgrade_button_app).getVisibility());

		about.findViewById(R.id.log_button_app).performClick();
		AlertDialog changelog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(changelog.isShowing());
		assertEquals(app.getString(R.string.changelog_text), shadowOf(changelog).getMessage().toString());

		about.findViewById(R.id.reco_button_app).performClick();
		Intent chooser = shadowOf(about).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The recommendation goes through a chooser that wraps the share intent, whose text must
		// end with this package's store listing id.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("details?id=com.lanlaro.lite"));
		about.findViewById(R.id.upgrade_button_app).performClick();
		assertEquals("market://details?id=com.lanlaro", shadowOf(about).getNextStartedActivity().getDataString());

		// the "what's new" dialog comes once per version
		StartupDialog whatsNew = new StartupDialog(about);
		// shouldShow is true until buildDialog has run once; a brand-new StartupDialog then
		// reports false, so the seen state is stored outside the instance.
		assertTrue(whatsNew.shouldShow());
		whatsNew.buildDialog();
		assertFalse(new StartupDialog(about).shouldShow());
	}

	@Test
	public void eraseAllReturnsTheAppToFirstRun() throws Exception {
		TestData.createAccount(app);
		// A thumbnail and its matching full image are created; the screen must count 1, so the
		// pair is counted once.
		File thumbnail = new File(Environment.getExternalStorageDirectory(), "LanlaRo/Images/main/a.thu.hc");
		thumbnail.getParentFile().mkdirs();
		new FileOutputStream(thumbnail).close();
		new FileOutputStream(new File(thumbnail.getParentFile(), "a.hc")).close();

		activity_erase_all erase = Robolectric.buildActivity(activity_erase_all.class).setup().get();
		assertEquals(app.getString(R.string.crypt_images_found) + 1,
				((TextView) erase.findViewById(R.id.photos_found_id)).getText().toString());
		// Deleting takes two dialogs: a confirmation, then the success message returned by the
		// second dialogOk.
		erase.findViewById(R.id.delete_all_button_id).performClick();
		dialogOk(); // are you sure?
		assertEquals(app.getString(R.string.delete_all_ok), dialogOk());

		assertFalse(CardRepository.databaseExists(app));
		assertFalse(thumbnail.exists());
		assertTrue(erase.isFinishing());
		// follow runs the StartActivity the erase screen started; with no database left it must
		// route to PPSActivity.
		assertEquals(PPSActivity.class.getName(), follow(erase, StartActivity.class).getComponent().getClassName());
	}

	@Test
	public void aBackupIsMadeAndRestored() {
		TestData.createAccount(app);
		// The count before the change is kept to show that the restore brings the database back to
		// the backup's state.
		long cards = CardRepository.countCards();
		activity_bck_restore screen = Robolectric.buildActivity(activity_bck_restore.class).setup().get();
		screen.findViewById(R.id.bck_button_id).performClick();
		BackupManager backups = BackupManager.getInstance(app);
		assertEquals(app.getString(R.string.backup_database_ok) + " " + backups.getBackupPath(), dialogOk());
		assertEquals(1, backups.getBackupFiles().length);

		// A card from folder 3 is duplicated after the backup, so the count rises by one and the
		// restore must bring it back down.
		CardRepository.duplicateCard(CardRepository.getCardsInFolder("3").get(0).getKey());
		assertEquals(cards + 1, CardRepository.countCards());

		screen.findViewById(R.id.restore_button_id).performClick();
		// Item 0 of the chooser is the only backup file, the one made above.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		idle();
		assertEquals(app.getString(R.string.restore_db_ok_msg), dialogOk());

		// back to the login, where the backup's password opens the backup's cards
		Intent login = follow(screen, StartActivity.class);
		assertEquals(activity_login.class.getName(), login.getComponent().getClassName());
		// modo 4 is the same launch login mode LoginTest's cold start reaches.
		assertEquals(4, login.getIntExtra("modo", 0));
		assertTrue(TestData.unlock(app, TestData.PASSWORD));
		// After unlocking, the count equals the one taken before the duplicate, not that number
		// plus one.
		assertEquals(cards, CardRepository.countCards());
	}

	@Test
	public void aRestoreWithoutABackupOrStorageSaysSo() {
		activity_bck_restore screen = Robolectric.buildActivity(activity_bck_restore.class).setup().get();
		screen.findViewById(R.id.restore_button_id).performClick();
		// With storage mounted but no backup file, restore reports that no files were found.
		assertEquals(app.getString(R.string.no_files_found_text), dialogOk());

		// Once storage is reported removed, both buttons must show the storage error, and the
		// screen stays open.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		screen.findViewById(R.id.restore_button_id).performClick();
		assertEquals(app.getString(R.string.no_ext_storeage_found_error), dialogOk());
		screen.findViewById(R.id.bck_button_id).performClick();
		assertEquals(app.getString(R.string.no_ext_storeage_found_error), dialogOk());
		assertFalse(screen.isFinishing());
	}

	@Test
	public void theDatabaseIsExportedToTheFullEditionWhenItIsInstalled() {
		TestData.createAccount(app);
		// Without the full edition's package installed, the export button is hidden.
		assertEquals(View.GONE, Robolectric.buildActivity(activity_bck_restore.class).setup().get()
				.findViewById(R.id.exp_pro_button_id).getVisibility());

		// Installing a bare PackageInfo with that package name is enough for a newly built screen
		// to show the export button.
		PackageInfo full = new PackageInfo();
		full.packageName = "com.lanlaro";
		shadowOf(app.getPackageManager()).installPackage(full);
		activity_bck_restore screen = Robolectric.buildActivity(activity_bck_restore.class).setup().get();
		View export = screen.findViewById(R.id.exp_pro_button_id);
		assertEquals(View.VISIBLE, export.getVisibility());
		export.performClick();
		assertEquals(app.getString(R.string.export_db_to_success), dialogOk());
		File exported = new File(Environment.getExternalStorageDirectory(), "LanlaRo/" + AppSettings.exportDbName);
		// The exported file is compared with the app's database by length only.
		assertEquals(app.getDatabasePath("lanlaro.db").length(), exported.length());
	}

	/** Runs the activity that {@code from} started, which must be {@code expected}; returns what that one starts. */
	private static Intent follow(Activity from, Class<? extends Activity> expected) {
		// getNextStartedActivity removes the intent it returns, so calling follow twice on the
		// same activity reads different intents.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(expected.getName(), next.getComponent().getClassName());
		// setup runs create, start and resume, so whatever the activity starts during those steps
		// is what is returned.
		return shadowOf(Robolectric.buildActivity(expected, next).setup().get()).getNextStartedActivity();
	}

	/** The message of the dialog on screen, which is then closed with its positive button. */
	private static String dialogOk() {
		// Idle first so a dialog posted by the last click is showing when getLatestAlertDialog is
		// read.
		idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		// String.valueOf turns a null message into the text "null" instead of throwing.
		String message = String.valueOf(shadowOf(dialog).getMessage());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idle after the click so work the button posts, such as the next dialog or a started
		// activity, has run when the caller goes on.
		idle();
		return message;
	}

	private static void idle() {
		// Runs all tasks queued on Robolectric's main looper at once.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
