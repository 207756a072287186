/* Stand-in for the Dropbox SDK 1.x (com.dropbox.client2, not served): a signed-in user's token pair. */
package com.dropbox.client2.session;

public class AccessTokenPair {
	public final String key;
	public final String secret;

	public AccessTokenPair(String key, String secret) {
		this.key = key;
		this.secret = secret;
	}
}
