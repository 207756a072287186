/* Stand-in for the Google Drive API v2 client (com.google.api.services.drive), not reachable here: only the members GoogleDriveClient calls. */
package com.google.api.services.drive.model;

public class About {
	private String name;

	public String getName() {
		return name;
	}

	public About setName(String name) {
		this.name = name;
		return this;
	}
}
