/*
 * setSalt and setPassword must both be called before deriveKey, which feeds them to its own
 * StringCrypto instance; decrypt then uses whatever key that instance holds.
 */
package com.lanlaro.lite.main;

/**
 * Derive and decrypt like CardFormatter, but with a key of its own: the sync reads the cloud copy with it while
 * CardFormatter keeps the local session's key.
 */
public class CryptoHelper {

	private static final StringCrypto crypto = new StringCrypto();
	private static String salt = null;
	private static String password = null;

	public static void setSalt(String hexSalt) { salt = hexSalt; }
	public static void setPassword(String pw) { password = pw; }

	public static void deriveKey() {
		try {
			crypto.initKey(password, salt);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/** Null on failure. */
	public static String decrypt(String hex, String hexIv) {
		return crypto.decryptString(hex, hexIv);
	}
}
