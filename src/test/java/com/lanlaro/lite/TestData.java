/*
 * Sets the static state the tests start from by calling the app's own classes in the order its
 * login screen does. createAccount leaves a fresh unlocked account, lock and forgetKeys take state
 * away, and unlock rebuilds the keys from a password. All of this state lives in static fields
 * shared by every test in the JVM, so each setUp calls createAccount before building activities.
 */
package com.lanlaro.lite;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.lanlaro.lite.dialogs.ImageSearchDialog;
import com.lanlaro.lite.main.AppSettings;
import com.lanlaro.lite.main.CardFormatter;
import com.lanlaro.lite.main.CardRepository;
import com.lanlaro.lite.main.FileCrypto;
import com.lanlaro.lite.main.Formularios;
import com.lanlaro.lite.main.SecureCipher;
import com.lanlaro.lite.main.StringCrypto;
import com.lanlaro.lite.orm.MConfig;
import com.lanlaro.lite.util.PasswordHash;

import java.util.List;

/**
 * Test accounts made the way the app makes them. createAccount leaves the session unlocked with the ten
 * sample cards in folder "3"; forgetKeys is a fresh process (database closed, keys gone); unlock is the
 * login of activity_login modo 4.
 */
public class TestData {

	public static final String PASSWORD = "Kettle-Blue-42";

	/** A fresh install, then activity_login modo 2 (savePasswordHash + createDatabase), then into the app. */
	public static void createAccount(Context ctx, String password) {
		CardRepository.reset();
		CardRepository.getInstance().getStartupState(ctx);
		CardRepository.ensureDatabaseOpen(ctx);
		CardRepository.savePasswordHash(password, 2);
		CardRepository.createDatabase(ctx, password);
		CardRepository.sessionPassword = password;
		AppSettings.outsideScreenOpen = false;
		AppSettings.sessionUnlocked = true;
	}

	public static void createAccount(Context ctx) {
		createAccount(ctx, PASSWORD);
	}

	/** Menu Lock: the session is locked, the keys stay (the login then runs modo 3). */
	public static void lock() {
		AppSettings.sessionUnlocked = false;
	}

	/** What a new process has: no open database, no password, no keys (the login then runs modo 4). */
	public static void forgetKeys() {
		CardRepository.close();
		CardRepository.reset();
		CardFormatter.setPassword(null);
		CardFormatter.setSalt(null);
		CardFormatter.setIv(null);
		CardFormatter.defaultIv = null;
		// Each crypto class keeps its object in a private static field named instance; setting it
		// to null by reflection drops that object, and a renamed field surfaces here as
		// IllegalStateException.
		for (Class<?> c : new Class<?>[] {StringCrypto.class, FileCrypto.class, SecureCipher.class}) {
			try {
				java.lang.reflect.Field f = c.getDeclaredField("instance");
				f.setAccessible(true);
				f.set(null, null);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		}
		// Unlike lock(), this leaves the unlocked flag true; only the cleared keys and the closed
		// database mark the new process.
		AppSettings.sessionUnlocked = true;
	}

	/** activity_login modo 4 (verifyPassword, unlockWithPassword, then the success branch); false if refused. */
	public static boolean unlock(Context ctx, String password) {
		CardRepository.ensureDatabaseOpen(ctx);
		// Row "0" holds the salt$hash value that PasswordHash checks; a wrong password returns
		// before any state is touched.
		if (!PasswordHash.checkPassword(password, CardRepository.getConfig("0").getDataPassword())) {
			return false;
		}
		CardRepository.sessionPassword = password;
		MConfig dc = CardRepository.getConfig("1");
		CardFormatter.setSalt(dc.getSalt());
		CardFormatter.setPassword(password);
		CardFormatter.deriveKey();
		// The key from the typed password is used only to decrypt row "1"'s stored value with its
		// IV; a null result refuses the login.
		String savedKey = CardFormatter.decrypt(dc.getDataPassword(), dc.getIv());
		if (savedKey == null) {
			return false;
		}
		// The key is then derived again from the decrypted value with the same salt, so
		// CardFormatter ends up holding that key rather than one from the typed password.
		CardFormatter.setSalt(dc.getSalt());
		CardFormatter.setPassword(savedKey);
		CardFormatter.deriveKey();
		AppSettings.sessionUnlocked = true;
		return true;
	}

	/** The web results of the form's open icon picker, once its search has answered. */
	public static List<?> webResults(Formularios form) throws Exception {
		ImageSearchDialog d = (ImageSearchDialog) form.getSupportFragmentManager().findFragmentByTag("FormActivity");
		java.lang.reflect.Field results = ImageSearchDialog.class.getDeclaredField("searchResults");
		results.setAccessible(true);
		// Polls at most 200 times 25 ms, about five seconds, running the queued main-looper tasks
		// on each turn so a posted answer can reach the dialog's field.
		for (int i = 0; i < 200 && results.get(d) == null; i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		if (results.get(d) == null) throw new AssertionError("the search never answered");
		return (List<?>) results.get(d);
	}
}
