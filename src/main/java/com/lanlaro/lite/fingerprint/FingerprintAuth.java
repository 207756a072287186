/*
 * Keeps one static instance. The constructor stores itself there, prepare loads AndroidKeyStore
 * and makes the AES-CBC key and cipher, and authenticate initializes the cipher and hands it to
 * the fingerprint manager, so the three must be called in that order. The platform calls back into
 * the same object, and on success the cipher runs on the session password (encrypt) or on the
 * stored secret (decrypt), depending on mode. The secret and its IV are kept in default
 * SharedPreferences as Base64 text.
 */
package com.lanlaro.lite.fingerprint;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;
import android.os.CancellationSignal;
import android.preference.PreferenceManager;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;
import android.widget.Toast;

import com.lanlaro.lite.R;
import com.lanlaro.lite.main.ActivityFingerPrint;
import com.lanlaro.lite.main.AppSettings;
import com.lanlaro.lite.main.CardRepository;
import com.lanlaro.lite.main.activity_login;
import com.lanlaro.lite.util.AppUtils;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

/**
 * Fingerprint sign-in. The session password is kept encrypted with an AndroidKeyStore key that only a
 * fingerprint unlocks. Mode 1 (ActivityFingerPrint) encrypts and stores it and switches the option on;
 * mode 2 (activity_login) decrypts it and signs in with it.
 */
@TargetApi(Build.VERSION_CODES.M)
public class FingerprintAuth extends FingerprintManager.AuthenticationCallback {

	/**
	 * prepare generates the key under this alias only when it is absent, so the same key is reused
	 * on later runs.
	 */
	private static final String KEY_NAME = "lanlaro_fingerprint";
	private static final String PREF_SECRET = "fingerprint_secret";
	private static final String PREF_IV = "fingerprint_iv";

	private static FingerprintAuth instance;

	private final Activity activity;
	private FingerprintManager manager;
	private KeyStore keyStore;
	private Cipher cipher;
	private CancellationSignal cancellation;
	private AlertDialog dialog;
	private int mode;

	public FingerprintAuth(Activity activity) {
		this.activity = activity;
		instance = this;
	}

	/** Sets up the fingerprint manager, the key (made on first use) and the cipher. */
	public static void prepare() {
		try {
			instance.manager = (FingerprintManager) instance.activity.getSystemService(Context.FINGERPRINT_SERVICE);
			instance.keyStore = KeyStore.getInstance("AndroidKeyStore");
			instance.keyStore.load(null);
			if (!instance.keyStore.containsAlias(KEY_NAME)) {
				KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore");
				// The key requires user authentication, so the cipher works only through the
				// CryptoObject after a fingerprint is accepted.
				generator.init(new KeyGenParameterSpec.Builder(KEY_NAME,
						KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
						.setBlockModes(KeyProperties.BLOCK_MODE_CBC)
						.setUserAuthenticationRequired(true)
						.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
						.build());
				generator.generateKey();
			}
			instance.cipher = Cipher.getInstance(KeyProperties.KEY_ALGORITHM_AES + "/"
					+ KeyProperties.BLOCK_MODE_CBC + "/" + KeyProperties.ENCRYPTION_PADDING_PKCS7);
		} catch (Exception e) {
			// Any setup failure reaches the caller as an unchecked exception.
			throw new IllegalStateException(e);
		}
	}

	/** Shows the prompt titled title and waits for a fingerprint; mode 1 enables, mode 2 signs in. */
	public static void authenticate(int mode, String title) {
		final FingerprintAuth auth = instance;
		auth.mode = mode;
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(auth.activity);
		try {
			// Encrypting lets the cipher choose a fresh IV, which is read back on success;
			// decrypting must reuse the IV stored with the secret.
			SecretKey key = (SecretKey) auth.keyStore.getKey(KEY_NAME, null);
			if (mode == 1) {
				auth.cipher.init(Cipher.ENCRYPT_MODE, key);
			} else {
				auth.cipher.init(Cipher.DECRYPT_MODE, key,
						new IvParameterSpec(Base64.decode(prefs.getString(PREF_IV, ""), Base64.NO_WRAP)));
			}
		} catch (Exception e) {
			// The key can't be used (e.g. new fingerprints were enrolled): the password is needed again.
			setFingerprintEnabled(false, auth.activity);
			Toast.makeText(auth.activity, AppUtils.getStringByName(auth.activity, "fingerprint_error", "string"),
					Toast.LENGTH_LONG).show();
			return;
		}
		// Each attempt gets a new CancellationSignal; the dialog's Cancel button cancels it to
		// stop the sensor.
		auth.cancellation = new CancellationSignal();
		auth.dialog = new AlertDialog.Builder(auth.activity)
				.setTitle(title)
				.setIcon(R.drawable.ic_fp_40px)
				.setMessage(AppUtils.getStringByName(auth.activity, "fingerprint_hint", "string"))
				.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						auth.cancellation.cancel();
					}
				})
				.show();
		// auth is the callback, so results come back to the overridden methods below with mode
		// already set.
		auth.manager.authenticate(new FingerprintManager.CryptoObject(auth.cipher), auth.cancellation, 0, auth, null);
	}

	/** Switches the fingerprint_unlock_option preference; off drops the stored secret. */
	public static void setFingerprintEnabled(boolean enabled, Context ctx) {
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(ctx).edit();
		editor.putBoolean("fingerprint_unlock_option", enabled);
		// Turning the option off also drops the secret and IV, so mode 2 has nothing to decrypt
		// until mode 1 runs again.
		if (!enabled) {
			editor.remove(PREF_SECRET);
			editor.remove(PREF_IV);
		}
		editor.commit();
		AppSettings.fingerprintUnlock = enabled;
	}

	@Override
	public void onAuthenticationSucceeded(FingerprintManager.AuthenticationResult result) {
		dialog.dismiss();
		Cipher c = result.getCryptoObject().getCipher();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		try {
			if (mode == 1) {
				// The IV is read from the cipher after doFinal and saved next to the secret; the
				// option is switched on only after both are committed.
				byte[] secret = c.doFinal(CardRepository.sessionPassword.getBytes("UTF-8"));
				prefs.edit().putString(PREF_SECRET, Base64.encodeToString(secret, Base64.NO_WRAP))
						.putString(PREF_IV, Base64.encodeToString(c.getIV(), Base64.NO_WRAP)).commit();
				setFingerprintEnabled(true, activity);
				((ActivityFingerPrint) activity).setFingerprintState(true);
			} else {
				// The decrypted bytes are read as UTF-8, the charset used when encrypting, and
				// submitted as the password.
				byte[] secret = c.doFinal(Base64.decode(prefs.getString(PREF_SECRET, ""), Base64.NO_WRAP));
				((activity_login) activity).submitPassword(new String(secret, "UTF-8"));
			}
		} catch (Exception e) {
			// Any failure while using the cipher is handled as an authentication error, which
			// closes the dialog and, in mode 1, reports the option as off.
			onAuthenticationError(0, e.getMessage());
		}
	}

	@Override
	public void onAuthenticationFailed() {
		// A non-matching finger only changes the dialog message; the dialog stays open for another
		// try.
		dialog.setMessage(AppUtils.getStringByName(activity, "fingerprint_not_recognized", "string"));
	}

	@Override
	public void onAuthenticationError(int errorCode, CharSequence errString) {
		dialog.dismiss();
		if (mode == 1) {
			((ActivityFingerPrint) activity).setFingerprintState(false);
		}
	}
}
