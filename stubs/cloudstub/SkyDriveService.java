/*
 * Stand-in for Microsoft's SkyDrive service (Live Connect sign-in and file storage), which can't be reached
 * here: sign-in is a plain stand-in that succeeds and hands out an access token for the stand-in account; the
 * files are kept by cloudstub.CloudFolderStore, and a call without a token is refused.
 */
package cloudstub;

import android.app.Activity;

import java.io.IOException;

public class SkyDriveService {

	/** Signs in and answers the access token (the stand-in's token names the account). */
	public static String signIn(Activity activity) {
		return CloudFolderStore.defaultAccount();
	}

	public static String getUserName(String token) throws IOException {
		CloudFolderStore.list(token);
		return token;
	}

	public static String upload(String token, String name, byte[] data) throws IOException {
		return CloudFolderStore.put(token, name, data);
	}

	public static byte[] download(String token, String name) throws IOException {
		return CloudFolderStore.get(token, name);
	}

	public static String getRevision(String token, String name) throws IOException {
		return CloudFolderStore.revision(token, name);
	}
}
