/*
 * Stand-in for the Google Drive API v2 client (com.google.api.services.drive.Drive), not reachable here: about,
 * files list/insert/update and the request factory, served from the local folder of cloudstub.CloudFolderStore
 * as the credential's selected account, while the device's AccountManager holds that Google account (Drive
 * refuses an unknown user otherwise). Every file sits in the root folder; its id is its title.
 */
package com.google.api.services.drive;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AppGlobals;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAuthIOException;
import com.google.api.client.http.ByteArrayContent;
import com.google.api.client.http.HttpRequestFactory;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.http.HttpTransport;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;
import com.google.api.services.drive.model.ParentReference;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import cloudstub.CloudFolderStore;

public class Drive {
	private final String account;

	Drive(String account) {
		this.account = account;
	}

	public static class Builder {
		private final HttpRequestInitializer initializer;

		/**
		 * The transport and JSON factory are ignored, and build casts the initializer, so anything
		 * but a GoogleAccountCredential throws ClassCastException, unlike the library's builder.
		 */
		public Builder(HttpTransport transport, JsonFactory jsonFactory, HttpRequestInitializer initializer) {
			this.initializer = initializer;
		}

		public Drive build() {
			return new Drive(((GoogleAccountCredential) initializer).getSelectedAccountName());
		}
	}

	/** The selected account while the device holds it; otherwise refused as Drive refuses an unknown user. */
	private String account() throws GoogleAuthIOException {
		for (Account held : AccountManager.get(AppGlobals.getInitialApplication()).getAccountsByType("com.google")) {
			if (held.name.equals(account)) {
				return account;
			}
		}
		throw new GoogleAuthIOException("unknown user: " + account);
	}

	public HttpRequestFactory getRequestFactory() {
		return new HttpRequestFactory(account);
	}

	public About about() {
		return new About();
	}

	public Files files() {
		return new Files();
	}

	private File describe(String name) throws IOException {
		String rev;
		try {
			rev = CloudFolderStore.revision(account(), name);
		} catch (CloudFolderStore.NotSignedInException e) {
			throw new GoogleAuthIOException(e.getMessage());
		}
		return new File().setId(name).setTitle(name)
				.setDownloadUrl("https://www.googleapis.com/drive/v2/files/" + name)
				.setModifiedDate(new DateTime(Long.parseLong(rev)))
				.setParents(Collections.singletonList(new ParentReference().setIsRoot(true)));
	}

	private File store(String name, ByteArrayContent content) throws IOException {
		try {
			CloudFolderStore.put(account(), name, content.getData());
		} catch (CloudFolderStore.NotSignedInException e) {
			throw new GoogleAuthIOException(e.getMessage());
		}
		return describe(name);
	}

	public class About {
		public Get get() {
			return new Get();
		}

		public class Get {
			public com.google.api.services.drive.model.About execute() throws IOException {
				return new com.google.api.services.drive.model.About().setName(account());
			}
		}
	}

	public class Files {
		public List list() {
			return new List();
		}

		/**
		 * Only the metadata's title is used, and its mime type and parents are dropped, whereas
		 * Drive stores them.
		 */
		public Insert insert(File content, ByteArrayContent mediaContent) {
			return new Insert(content.getTitle(), mediaContent);
		}

		/**
		 * The metadata is ignored, so a changed title is not applied as Drive would apply it; the
		 * file is rewritten under its id.
		 */
		public Update update(String fileId, File content, ByteArrayContent mediaContent) {
			return new Update(fileId, mediaContent);
		}

		public class List {
			private String q;

			public List setQ(String q) {
				this.q = q;
				return this;
			}

			/** Answers the title='...' part of the query (every stored file is visible and untrashed). */
			public FileList execute() throws IOException {
				java.util.List<File> items = new ArrayList<File>();
				Matcher m = Pattern.compile("title='([^']*)'").matcher(q == null ? "" : q);
				String title = m.find() ? m.group(1) : null;
				java.util.List<String> names;
				try {
					names = CloudFolderStore.list(account());
				} catch (CloudFolderStore.NotSignedInException e) {
					throw new GoogleAuthIOException(e.getMessage());
				}
				for (String name : names) {
					if (title == null || title.equals(name)) {
						items.add(describe(name));
					}
				}
				return new FileList().setItems(items);
			}
		}

		public class Insert {
			private final String title;
			private final ByteArrayContent content;

			Insert(String title, ByteArrayContent content) {
				this.title = title;
				this.content = content;
			}

			public File execute() throws IOException {
				return store(title, content);
			}
		}

		public class Update {
			private final String fileId;
			private final ByteArrayContent content;

			Update(String fileId, ByteArrayContent content) {
				this.fileId = fileId;
				this.content = content;
			}

			public File execute() throws IOException {
				return store(fileId, content);
			}
		}
	}
}
