/* Stand-in for the Dropbox SDK 1.x (com.dropbox.client2, not served): the session interface and its access type. */
package com.dropbox.client2.session;

public interface Session {
	/**
	 * Only APP_FOLDER; the SDK also has DROPBOX.
	 */
	enum AccessType { APP_FOLDER }
}
