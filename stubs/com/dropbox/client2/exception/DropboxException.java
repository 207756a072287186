/* Stand-in for the Dropbox SDK 1.x (com.dropbox.client2, not served): base of its errors. */
package com.dropbox.client2.exception;

public class DropboxException extends Exception {
	public DropboxException(String message) {
		super(message);
	}
}
