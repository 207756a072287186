/*
 * Two static checks on the platform fingerprint manager: whether a sensor is present and whether
 * at least one fingerprint is enrolled.
 */
package com.lanlaro.lite.fingerprint;

import android.annotation.TargetApi;
import android.content.Context;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Build;

/**
 * Whether the device can sign in by fingerprint.
 */
@TargetApi(Build.VERSION_CODES.M)
public class FingerprintCheck {

	private static FingerprintManager getManager(Context ctx) {
		// Below Android M there is no fingerprint manager, so both checks return false there.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			return null;
		}
		return (FingerprintManager) ctx.getSystemService(Context.FINGERPRINT_SERVICE);
	}

	/** A fingerprint sensor is there. */
	public static boolean isSupported(Context ctx) {
		FingerprintManager manager = getManager(ctx);
		return manager != null && manager.isHardwareDetected();
	}

	/** At least one fingerprint is enrolled. */
	public static boolean isConfigured(Context ctx) {
		FingerprintManager manager = getManager(ctx);
		return manager != null && manager.hasEnrolledFingerprints();
	}
}
