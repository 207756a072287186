/*
 * Holds the character-set switches and the length given by the setters; generate joins the chosen
 * sets into one pool and draws each character independently and uniformly from it with
 * SecureRandom.
 */
package com.lanlaro.lite.util;

import java.security.SecureRandom;

/**
 * Password generator of PasswordGenerateDialog: a random password of the set length drawn from the
 * chosen character sets.
 */
public class PasswordOptions {

	private static final String DIGITS = "0123456789";
	private static final String UPPER = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
	private static final String LOWER = "abcdefghijklmnopqrstuvwxyz";
	private static final String SYMBOLS = "!#$%&()*+,-./:;<=>?@[]^_{|}~";

	private final SecureRandom random = new SecureRandom();
	private boolean digits, upperCase, lowerCase, symbols;
	/**
	 * Until setLength is called the length is 0, and generate then returns an empty string.
	 */
	private int length;

	public void setDigits(boolean b) { digits = b; }

	public void setUpperCase(boolean b) { upperCase = b; }

	public void setLowerCase(boolean b) { lowerCase = b; }

	public void setSymbols(boolean b) { symbols = b; }

	public void setLength(int n) { length = n; }

	public String generate() {
		// Sets are joined in a fixed order: with digits and upper case on, the pool has 10 + 26 =
		// 36 characters; with no set on it is empty, and Random.nextInt(0) then throws
		// IllegalArgumentException unless the length is 0.
		String chars = (digits ? DIGITS : "") + (upperCase ? UPPER : "") + (lowerCase ? LOWER : "") + (symbols ? SYMBOLS : "");
		StringBuilder sb = new StringBuilder(length);
		for (int i = 0; i < length; i++) {
			sb.append(chars.charAt(random.nextInt(chars.length())));
		}
		return sb.toString();
	}
}
