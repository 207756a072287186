/* Stand-in for the Google Drive API v2 client (com.google.api.services.drive), not reachable here: only the members GoogleDriveClient calls. */
package com.google.api.services.drive.model;

public class ParentReference {
	private Boolean isRoot;

	public Boolean getIsRoot() {
		return isRoot;
	}

	public ParentReference setIsRoot(Boolean isRoot) {
		this.isRoot = isRoot;
		return this;
	}
}
