/* Stand-in for the Google Drive API v2 client (com.google.api.services.drive), not reachable here: only the members GoogleDriveClient calls. */
package com.google.api.services.drive.model;

import java.util.List;

public class FileList {
	private List<File> items;

	public List<File> getItems() {
		return items;
	}

	public FileList setItems(List<File> items) {
		this.items = items;
		return this;
	}
}
