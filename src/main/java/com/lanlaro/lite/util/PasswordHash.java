/*
 * Makes and checks salted PBKDF2 values: randomString supplies a salt, hash puts that salt before
 * the hex digest, and checkPassword splits a stored value at its first '$' to rehash the typed
 * password with the same salt.
 */
package com.lanlaro.lite.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.apache.commons.codec.binary.Hex;

/**
 * The login password's check value (config row "0"): a one-way PBKDF2 hash that carries its own salt as
 * "salt$hash", so checkPassword needs nothing else.
 */
public class PasswordHash {

	/**
	 * The alphabet has no '$', so a salt made by randomString never holds the separator.
	 */
	private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private static final SecureRandom random = new SecureRandom();

	public static String randomString(int length) {
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
		}
		return sb.toString();
	}

	public static String hash(String password, String salt) {
		try {
			SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
			// 4000 iterations and a 256-bit key give 32 bytes, so the hex part is 64 characters.
			PBEKeySpec spec = new PBEKeySpec(password.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), 4000, 256);
			return salt + "$" + Hex.encodeHexString(factory.generateSecret(spec).getEncoded());
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	public static boolean checkPassword(String typed, String stored) {
		int sep = stored.indexOf('$');
		// sep > 0 refuses a value with no '$' or an empty salt; the whole recomputed string is
		// compared, so salt and hash must both match.
		return sep > 0 && hash(typed, stored.substring(0, sep)).equals(stored);
	}
}
