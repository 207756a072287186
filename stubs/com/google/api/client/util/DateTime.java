/* Stand-in for the Google API client for Java (Google Drive client), not reachable here: only the members GoogleDriveClient calls. */
package com.google.api.client.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class DateTime {
	private final long value;

	public DateTime(long value) {
		this.value = value;
	}

	public String toStringRfc3339() {
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(value));
	}
}
