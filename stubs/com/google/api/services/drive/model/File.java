/* Stand-in for the Google Drive API v2 client (com.google.api.services.drive), not reachable here: only the members GoogleDriveClient calls. */
package com.google.api.services.drive.model;

import com.google.api.client.util.DateTime;

import java.util.List;

/**
 * Plain holder of Drive file metadata whose setters return this for chaining; unlike the library's
 * model, it does not extend GenericJson.
 */
public class File {
	private String id;
	private String title;
	private String mimeType;
	private String downloadUrl;
	private DateTime modifiedDate;
	private List<ParentReference> parents;

	public String getId() {
		return id;
	}

	public File setId(String id) {
		this.id = id;
		return this;
	}

	public String getTitle() {
		return title;
	}

	public File setTitle(String title) {
		this.title = title;
		return this;
	}

	public File setMimeType(String mimeType) {
		this.mimeType = mimeType;
		return this;
	}

	public String getDownloadUrl() {
		return downloadUrl;
	}

	public File setDownloadUrl(String downloadUrl) {
		this.downloadUrl = downloadUrl;
		return this;
	}

	public DateTime getModifiedDate() {
		return modifiedDate;
	}

	public File setModifiedDate(DateTime modifiedDate) {
		this.modifiedDate = modifiedDate;
		return this;
	}

	public List<ParentReference> getParents() {
		return parents;
	}

	public File setParents(List<ParentReference> parents) {
		this.parents = parents;
		return this;
	}
}
