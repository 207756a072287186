/*
 * Stand-in for the Dropbox SDK 1.x (com.dropbox.client2, not served): the API calls DropboxClient makes, served
 * from the local folder of cloudstub.CloudFolderStore. The session's token key is the signed-in account.
 */
package com.dropbox.client2;

import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.exception.DropboxException;
import com.dropbox.client2.exception.DropboxServerException;
import com.dropbox.client2.exception.DropboxUnlinkedException;
import com.dropbox.client2.session.Session;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import cloudstub.CloudFolderStore;

public class DropboxAPI<SESS_T extends Session> {
	private final SESS_T session;

	public static class Account {
		public String displayName;
	}

	public static class Entry {
		public boolean isDeleted;
		public String rev;
	}

	public DropboxAPI(SESS_T session) {
		this.session = session;
	}

	public SESS_T getSession() {
		return session;
	}

	private String account() throws DropboxUnlinkedException {
		AndroidAuthSession s = (AndroidAuthSession) session;
		if (!s.isLinked()) {
			throw new DropboxUnlinkedException();
		}
		return s.getAccessTokenPair().key;
	}

	private static String name(String path) {
		return path.substring(path.lastIndexOf('/') + 1);
	}

	public Account accountInfo() throws DropboxException {
		Account result = new Account();
		// The display name is the session's token key, not a name the server reports as in the
		// Dropbox SDK.
		result.displayName = account();
		return result;
	}

	/**
	 * The file limit, hash, list flag and rev are ignored, and only the current revision is filled
	 * in, whereas the Dropbox SDK can list a folder's contents and answer a given revision.
	 */
	public Entry metadata(String path, int fileLimit, String hash, boolean list, String rev) throws DropboxException {
		try {
			String current = CloudFolderStore.revision(account(), name(path));
			if (current == null) {
				throw new DropboxServerException(DropboxServerException._404_NOT_FOUND);
			}
			Entry entry = new Entry();
			entry.rev = current;
			return entry;
		} catch (IOException e) {
			throw new DropboxException(e.getMessage());
		}
	}

	public Entry putFileOverwrite(String path, InputStream is, long length, ProgressListener listener) throws DropboxException {
		try {
			byte[] data = new byte[(int) length];
			int read = 0;
			while (read < length) {
				int n = is.read(data, read, data.length - read);
				if (n < 0) {
					break;
				}
				read += n;
			}
			Entry entry = new Entry();
			entry.rev = CloudFolderStore.put(account(), name(path), data);
			return entry;
		} catch (IOException e) {
			throw new DropboxException(e.getMessage());
		}
	}

	/**
	 * The rev and listener are ignored, so the latest contents are always written, whereas the
	 * Dropbox SDK fetches the given revision and reports progress.
	 */
	public void getFile(String path, String rev, OutputStream os, ProgressListener listener) throws DropboxException {
		try {
			byte[] data = CloudFolderStore.get(account(), name(path));
			if (data == null) {
				throw new DropboxServerException(DropboxServerException._404_NOT_FOUND);
			}
			os.write(data);
		} catch (IOException e) {
			throw new DropboxException(e.getMessage());
		}
	}
}
