/* Stand-in for the Google API client for Java (Google Drive client), not reachable here: only the members GoogleDriveClient calls. */
package com.google.api.client.http;

public class ByteArrayContent {
	private final byte[] data;

	/**
	 * The content type is dropped.
	 */
	public ByteArrayContent(String type, byte[] data) {
		this.data = data;
	}

	public byte[] getData() {
		return data;
	}
}
