/* Stand-in for the Dropbox SDK 1.x (com.dropbox.client2, not served): the session is not signed in. */
package com.dropbox.client2.exception;

public class DropboxUnlinkedException extends DropboxException {
	public DropboxUnlinkedException() {
		super("unlinked");
	}
}
