/* Stand-in for the Google API client for Java (Google Drive client), not reachable here: only the members GoogleDriveClient calls. */
package com.google.api.client.googleapis.extensions.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthIOException extends GoogleAuthIOException {
	private final Intent intent;

	public UserRecoverableAuthIOException(Intent intent) {
		super("user recoverable");
		this.intent = intent;
	}

	public Intent getIntent() {
		return intent;
	}
}
