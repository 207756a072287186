/* Stand-in for the Google API client for Java (Google Drive client), not reachable here: only the members GoogleDriveClient calls. */
package com.google.api.client.extensions.android.http;

import com.google.api.client.http.HttpTransport;

public class AndroidHttp {
	public static HttpTransport newCompatibleTransport() {
		return new HttpTransport();
	}
}
