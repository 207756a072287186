/*
 * Holds the session's key material in static fields and drives three crypto singletons from it.
 * Callers set the salt and password (and IV) first, then call deriveKey before any encrypt or
 * decrypt. generateKeys is the new-account path, and it replaces the stored password with the
 * random data key. Field encryption goes through SecureCipher, decryption through StringCrypto,
 * and image files through SecureCipher and FileCrypto; getInstance returns an object with no state
 * of its own.
 */
package com.lanlaro.lite.main;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.SecretKey;

import org.apache.commons.codec.binary.Hex;

/**
 * The session's keys: derives the field key from the login password and encrypts and decrypts the card fields,
 * through SecureCipher, StringCrypto and FileCrypto.
 */
public class CardFormatter {

	private static CardFormatter instance = null;
	private static String salt = null;
	private static String iv = null;
	private static String password = null;
	private static String dataPassword = null;
	/** The IV the field cipher encrypts with since the last deriveKey; records store it beside their fields. */
	public static String defaultIv = null;

	public static synchronized CardFormatter getInstance() {
		if (instance == null) {
			instance = new CardFormatter();
		}
		return instance;
	}

	public static void setSalt(String hexSalt) { salt = hexSalt; }
	public static String getSalt() { return salt; }
	public static void setIv(String hexIv) { iv = hexIv; }
	public static String getIv() { return iv; }
	public static void setPassword(String pw) { password = pw; }
	public static String getPassword() { return password; }
	public static String getDataPassword() { return dataPassword; }

	/**
	 * New account: a fresh salt (SecureCipher makes one while generatingKeys is set), the key derived from the
	 * login password set by setPassword, and a random data key D. The data password is D encrypted under the login
	 * key (its IV is getIv()), and getPassword() returns D afterwards.
	 */
	public static void generateKeys() {
		AppSettings.getInstance().setGeneratingKeys(Boolean.valueOf(true));
		try {
			SecureCipher.getInstance().initKey(password);
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
		}
		byte[] key = new byte[32];
		new SecureRandom().nextBytes(key);
		// 32 random bytes become 64 hex characters; that hex text, not the raw bytes, is what is
		// encrypted and later used as the password.
		String dataKey = Hex.encodeHexString(key);
		dataPassword = SecureCipher.getInstance().encryptString(dataKey);
		// The password is replaced only after initKey has used the login password and D has been
		// encrypted under it.
		password = dataKey;
	}

	/**
	 * Derives the key from getPassword() and the hex salt (PBKDF2WithHmacSHA1, 4000 rounds, 256 bits) into the
	 * string decrypter, the image decrypter and the field encrypter, which publishes its new IV.
	 */
	public static void deriveKey() {
		try {
			StringCrypto.getInstance().initKey(password, salt);
			FileCrypto.getInstance().initKey(password, salt);
			SecureCipher.getInstance().initKey(password);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Copies iv as set through setIv; this also runs when a derivation above threw, since that
		// error is only printed.
		defaultIv = iv;
	}

	/** The derived key; null until deriveKey has run. */
	public static SecretKey getSecretKey() {
		return StringCrypto.getInstance().getSecretKey();
	}

	/** Encrypts under the current key with getIv(); gives hex. */
	public static String encrypt(String plain) {
		return SecureCipher.getInstance().encryptString(plain);
	}

	/** Null on failure (wrong key or broken data). */
	public static String decrypt(String hex, String hexIv) {
		return StringCrypto.getInstance().decryptString(hex, hexIv);
	}

	/** Like encrypt, with the IV in defaultIv; null stays null. */
	public static String encryptField(String plain) {
		if (plain == null) {
			return null;
		}
		return encrypt(plain);
	}

	/** The same decrypt, never null ("" on failure). */
	public static String decryptField(String hex, String hexIv) {
		String plain = decrypt(hex, hexIv);
		// A failed decryption and an empty plain text both come out as "".
		return plain == null ? "" : plain;
	}

	/**
	 * Encrypts an image (a file path, or when it is null the camera's Uri) into
	 * {@code /LanlaRo/Images/main/<name>.hc} under external storage, in FileCrypto's format (IV, then AES-CBC, written
	 * by SecureCipher.encryptFile), through a {@code .part} file that is renamed once complete. A failure leaves
	 * no {@code .hc}.
	 */
	public static void encryptImage(String path, Uri uri) {
		// path wins when given; otherwise the Uri's path names the source file.
		File src = new File(path != null ? path : uri.getPath());
		File dir = new File(Environment.getExternalStorageDirectory(), "/LanlaRo/Images/main");
		dir.mkdirs();
		File part = new File(dir, src.getName() + ".part");
		try {
			SecureCipher.getInstance().encryptFile(src, part);
			// The .hc name appears only after a complete write; if the rename fails, the .part
			// file is removed too.
			if (!part.renameTo(new File(dir, src.getName() + ".hc"))) part.delete();
		} catch (Exception e) {
			e.printStackTrace();
			part.delete();
		}
	}

	/**
	 * Exports the full image of a vault thumbnail ({@code <name>.thu.hc} gives {@code <name>.hc}): decrypts it to
	 * {@code <name>} in the public Pictures/LanlaRo folder and tells the media scanner.
	 */
	public static void exportImage(String thumbPath, Context context) {
		// Example: .../x.jpg.thu.hc reads .../x.jpg.hc and writes Pictures/LanlaRo/x.jpg.
		File src = new File(thumbPath.replace(".thu.hc", ".hc"));
		File dir = new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_PICTURES), "LanlaRo");
		dir.mkdirs();
		File dest = new File(dir, src.getName().replaceAll("\\.hc$", ""));
		try {
			FileCrypto.getInstance().decryptFile(src, dest);
			MediaScannerConnection.scanFile(context, new String[]{dest.getAbsolutePath()}, null, null);
		} catch (IOException e) {
			e.printStackTrace();
			// A partly written export is removed; only IOException is caught here.
			dest.delete();
		}
	}
}
