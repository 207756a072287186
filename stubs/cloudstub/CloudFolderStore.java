/*
 * Stand-in for the cloud storage behind Dropbox, Google Drive and SkyDrive (none can be reached here): the
 * remote files live in one local folder, the system property "cloud.folder" (default: files/cloud under the
 * app's files dir). Shared by the three providers' stand-ins. Every call needs a signed-in account.
 */
package cloudstub;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

public class CloudFolderStore {

	/** Thrown when a call comes without a signed-in account. */
	public static class NotSignedInException extends IOException {
		public NotSignedInException() {
			super("not signed in");
		}
	}

	/** The account name the stand-in sign-ins hand out (system property "cloud.account"). */
	public static String defaultAccount() {
		return System.getProperty("cloud.account", "user@localhost");
	}

	public static File folder() {
		String path = System.getProperty("cloud.folder");
		File dir = path != null ? new File(path)
				: new File(android.app.AppGlobals.getInitialApplication().getFilesDir(), "cloud");
		dir.mkdirs();
		return dir;
	}

	private static void check(String account) throws NotSignedInException {
		if (account == null) {
			throw new NotSignedInException();
		}
	}

	private static File revFile(String name) {
		return new File(folder(), "." + name + ".rev");
	}

	/** Stores the file and returns its new revision, which grows with every upload. */
	public static synchronized String put(String account, String name, byte[] data) throws IOException {
		check(account);
		long rev = Math.max(System.currentTimeMillis(), Long.parseLong(revisionOrZero(name)) + 1);
		Files.write(new File(folder(), name).toPath(), data);
		Files.write(revFile(name).toPath(), Long.toString(rev).getBytes("UTF-8"));
		return Long.toString(rev);
	}

	/** The file's bytes, or null when there is no such file. */
	public static synchronized byte[] get(String account, String name) throws IOException {
		check(account);
		File file = new File(folder(), name);
		return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
	}

	/** The file's revision, or null when there is no such file. */
	public static synchronized String revision(String account, String name) throws IOException {
		check(account);
		return new File(folder(), name).isFile() ? revisionOrZero(name) : null;
	}

	public static synchronized List<String> list(String account) throws IOException {
		check(account);
		List<String> names = new ArrayList<String>();
		for (File file : folder().listFiles()) {
			if (file.isFile() && !file.getName().startsWith(".")) {
				names.add(file.getName());
			}
		}
		return names;
	}

	private static String revisionOrZero(String name) throws IOException {
		File rev = revFile(name);
		return rev.isFile() ? new String(Files.readAllBytes(rev.toPath()), "UTF-8") : "0";
	}
}
