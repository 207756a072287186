/*
 * Stand-in for the Google API client's HttpRequestFactory (Google Drive client): a GET of a file's download URL
 * reads the file from cloudstub.CloudFolderStore as the signed-in account.
 */
package com.google.api.client.http;

import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAuthIOException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

import cloudstub.CloudFolderStore;

public class HttpRequestFactory {
	private final String account;

	public HttpRequestFactory(String account) {
		this.account = account;
	}

	public HttpRequest buildGetRequest(final GenericUrl url) {
		return new HttpRequest(account, url.build());
	}

	public static class HttpRequest {
		private final String account;
		private final String url;

		HttpRequest(String account, String url) {
			this.account = account;
			this.url = url;
		}

		public HttpResponse execute() throws IOException {
			byte[] data;
			try {
				// Only the text after the URL's last slash is used, as the file name, and no HTTP
				// request is sent.
				data = CloudFolderStore.get(account, url.substring(url.lastIndexOf('/') + 1));
			} catch (CloudFolderStore.NotSignedInException e) {
				throw new GoogleAuthIOException(e.getMessage());
			}
			if (data == null) {
				throw new IOException("404 Not Found");
			}
			return new HttpResponse(new ByteArrayInputStream(data));
		}
	}

	public static class HttpResponse {
		private final InputStream content;

		HttpResponse(InputStream content) {
			this.content = content;
		}

		public InputStream getContent() {
			return content;
		}
	}
}
