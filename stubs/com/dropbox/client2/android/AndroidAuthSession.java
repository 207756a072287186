/*
 * Stand-in for the Dropbox SDK 1.x (com.dropbox.client2, not served): the Android session. Signing in is a plain
 * stand-in that succeeds: startAuthentication hands out a token pair for the stand-in account, which
 * finishAuthentication then links, as the SDK does on return from its sign-in screen.
 */
package com.dropbox.client2.android;

import android.content.Context;

import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.Session;

import cloudstub.CloudFolderStore;

public class AndroidAuthSession implements Session {
	private AccessTokenPair accessTokenPair;
	private AccessTokenPair authResult;

	public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type) {
	}

	public AndroidAuthSession(AppKeyPair appKeyPair, AccessType type, AccessTokenPair accessTokenPair) {
		this.accessTokenPair = accessTokenPair;
	}

	/**
	 * No sign-in screen opens and the token pair is made at once, whereas the Dropbox SDK starts
	 * its authentication activity here.
	 */
	public void startAuthentication(Context context) {
		authResult = new AccessTokenPair(CloudFolderStore.defaultAccount(), Long.toHexString(System.nanoTime()));
	}

	public boolean authenticationSuccessful() {
		return authResult != null;
	}

	public String finishAuthentication() throws IllegalStateException {
		if (authResult == null) {
			throw new IllegalStateException();
		}
		accessTokenPair = authResult;
		authResult = null;
		return accessTokenPair.key;
	}

	public AccessTokenPair getAccessTokenPair() {
		return accessTokenPair;
	}

	public boolean isLinked() {
		return accessTokenPair != null;
	}
}
