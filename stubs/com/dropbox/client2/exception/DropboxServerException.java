/* Stand-in for the Dropbox SDK 1.x (com.dropbox.client2, not served): an error answer from the server. */
package com.dropbox.client2.exception;

public class DropboxServerException extends DropboxException {
	public static final int _404_NOT_FOUND = 404;
	public int error;

	public DropboxServerException(int error) {
		super("HTTP " + error);
		this.error = error;
	}
}
