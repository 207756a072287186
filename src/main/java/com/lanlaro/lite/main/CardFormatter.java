package com.lanlaro.lite.main;

/**
 * The session's keys: derives the field key from the login password and encrypts and decrypts the card fields,
 * through SecureCipher, StringCrypto and FileCrypto.
 */
public class CardFormatter {

	// ---- core ----

	// ---- vault ----
}
