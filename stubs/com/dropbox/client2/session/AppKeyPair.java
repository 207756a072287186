/* Stand-in for the Dropbox SDK 1.x (com.dropbox.client2, not served): the app's key and secret (the stand-in needs neither). */
package com.dropbox.client2.session;

public class AppKeyPair {
	/**
	 * Discards the key and secret, which the SDK's pair keeps.
	 */
	public AppKeyPair(String key, String secret) {
	}
}
