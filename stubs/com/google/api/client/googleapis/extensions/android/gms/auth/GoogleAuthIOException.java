/* Stand-in for the Google API client for Java (Google Drive client), not reachable here: only the members GoogleDriveClient calls. */
package com.google.api.client.googleapis.extensions.android.gms.auth;

import java.io.IOException;

public class GoogleAuthIOException extends IOException {
	public GoogleAuthIOException(String message) {
		super(message);
	}
}
