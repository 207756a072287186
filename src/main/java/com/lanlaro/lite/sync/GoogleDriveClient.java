package com.lanlaro.lite.sync;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.api.services.drive.Drive;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Observable;

/**
 * Google Drive integration for cloud sync. Handles authentication
 * via an account picker, file operations (upload, download, query),
 * and account persistence through SharedPreferences.
 */
public class GoogleDriveClient extends Observable {
    private SharedPreferences prefs;
    private com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential credential;
    private Drive drive;
    private Activity activity;

    /**
     * Creates a new GoogleDriveClient with Drive API credentials
     * scoped to full Drive access.
     *
     * @param context the application or activity context
     */
    public GoogleDriveClient(Context context) {
        this.prefs = context.getSharedPreferences("com.lanlaro.gdrive_preferences", Context.MODE_PRIVATE);
        // Requests the full Drive scope; the account is attached later in initDrive.
        this.credential = com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential.usingOAuth2(context, Arrays.asList("https://www.googleapis.com/auth/drive"));
    }

    /**
     * Sets up the Drive service using the given account name.
     *
     * @param accountName the Google account to authenticate as
     */
    private void initDrive(String accountName) {
        // The account must be set on the credential before the Drive service is built. Each call
        // replaces the previous service.
        this.credential.setSelectedAccountName(accountName);
        this.drive = new Drive.Builder(com.google.api.client.extensions.android.http.AndroidHttp.newCompatibleTransport(), new com.google.api.client.json.gson.GsonFactory(), this.credential).build();
    }

    /**
     * Writes a string value to SharedPreferences.
     *
     * @param key   the preference key
     * @param value the value to store
     */
    private void savePref(String key, String value) {
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putString(key, value);
        editor.commit();
    }

    /**
     * Reads a string from SharedPreferences with a fallback.
     *
     * @param key the preference key
     * @param def the default value if not found
     * @return the stored value or the default
     */
    private String readPref(String key, String def) {
        return this.prefs.getString(key, def);
    }

    /** Removes the stored account name, effectively logging out. */
    public void logout() {
        // A null value removes the key, so ensureDrive on a new client throws ERROR_ON_AUTH until
        // an account is picked again.
        savePref("acc_setting_name", null);
    }

    /** @return the name of the currently authenticated Google account, or null on failure */
    public String getAccountName() {
        String accountName = null;
        try {
            // Any failure, including a drive that was never built, gives null.
            accountName = this.drive.about().get().execute().getName();
        } catch (Exception e) {
        }
        return accountName;
    }

    /**
     * Lazily initializes the Drive service from the stored account name.
     *
     * @throws Exception with ERROR_ON_AUTH if no account is configured
     */
    public void ensureDrive() throws Exception {
        // Only the first call reads the stored account. Once drive is set, later calls do nothing.
        if (this.drive == null) {
            String accountName = readPref("acc_setting_name", null);
            if (accountName != null) {
                initDrive(accountName);
            } else {
                throw new Exception("ERROR_ON_AUTH");
            }
        }
    }

    /**
     * Downloads a file's raw content from Google Drive.
     *
     * @param fileName the Drive title to search for
     * @return the file bytes, or null if not found
     * @throws Exception on API or I/O errors
     */
    public byte[] downloadFile(String fileName) throws Exception {
        try {
            com.google.api.services.drive.model.File dbFile = findFile(fileName);
            // No match, or a match without a download URL, yields null rather than an error.
            if (dbFile == null || dbFile.getDownloadUrl() == null) {
                return null;
            }
            InputStream is = this.drive.getRequestFactory().buildGetRequest(new com.google.api.client.http.GenericUrl(dbFile.getDownloadUrl())).execute().getContent();
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            // Reads in chunks of at most 10240 bytes until read returns -1. A 25000-byte file
            // takes at least three reads: 10240 + 10240 + 4520.
            byte[] buffer = new byte[10240];
            try {
                while (true) {
                    int count = is.read(buffer);
                    if (count == -1) {
                        return os.toByteArray();
                    }
                    os.write(buffer, 0, count);
                }
            } finally {
                // Closing the content releases the download's connection, also after a failed read.
                is.close();
            }
        } catch (Exception e) {
            // handleError always throws, so the return after it is never reached.
            handleError(e);
            return null;
        }
    }

    /**
     * Searches Drive for a non-trashed, non-hidden file with the given title
     * that passes {@link #isInRoot}.
     *
     * @param fileName the exact Drive file title to match
     * @return the matching file's metadata, or null if not found
     * @throws IOException on network or API errors
     */
    private com.google.api.services.drive.model.File findFile(String fileName) throws IOException {
        com.google.api.services.drive.Drive.Files.List fileQuery = this.drive.files().list();
        // Matches the exact title among files that are neither hidden nor trashed. The first
        // result passing isInRoot wins, and later duplicates are ignored.
        fileQuery.setQ(String.format("title='%s' and hidden=false and trashed=false", fileName));
        Iterator<com.google.api.services.drive.model.File> iterator = fileQuery.execute().getItems().iterator();
        while (iterator.hasNext()) {
            com.google.api.services.drive.model.File file = iterator.next();
            if (isInRoot(file)) {
                return file;
            }
        }
        return null;
    }

    /**
     * Launches the account picker intent with request code 100.
     *
     * @param activity the activity to start the auth flow from
     */
    public void startAuth(Activity activity) {
        // The activity is kept for checkAccess, which delivers results and starts the 200 request
        // through it. startAuth must therefore run before onAuthActivityResult.
        this.activity = activity;
        this.activity.startActivityForResult(this.credential.newChooseAccountIntent(), 100);
    }

    /**
     * Notifies observers that authentication completed successfully.
     */
    private void notifyAuthSuccess() {
        setChanged();
        notifyObservers("AUTH_COMPLETED_SUCCESSFULLY");
    }

    /**
     * Notifies observers that authentication failed.
     */
    private void notifyAuthFailure() {
        setChanged();
        notifyObservers("AUTHENTICATION_KO");
    }

    /**
     * Checks whether the file lies in the root folder.
     *
     * @param file the Drive file metadata
     * @return true if one of its parents is the root
     */
    private static boolean isInRoot(com.google.api.services.drive.model.File file) {
        // A null list counts as not in the root.
        List<com.google.api.services.drive.model.ParentReference> parents = file.getParents();
        if (parents != null) {
            for (com.google.api.services.drive.model.ParentReference parent : parents) {
                if (parent.getIsRoot()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Callback from the account picker: persists the selected account name
     * and starts a background access check.
     *
     * @param accountName the account selected by the user
     */
    private void onAccountPicked(String accountName) {
        // The account is stored before the check runs, so it stays saved even if the check fails.
        savePref("acc_setting_name", accountName);
        initDrive(accountName);
        // The check does network I/O, so it runs off the calling thread.
        new Thread(new Runnable() {
            public void run() {
                GoogleDriveClient.this.checkAccess();
            }
        }).start();
    }

    /**
     * Handles the result from the account picker (request code 100) and
     * the auth recovery screen (request code 200).
     */
    public void onAuthActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case 100:
                // The chosen account arrives under the "authAccount" extra. A cancelled picker or a
                // missing name reports failure.
                if (resultCode == Activity.RESULT_OK && data != null && data.getExtras() != null) {
                    String accountName = data.getStringExtra("authAccount");
                    if (accountName != null) {
                        onAccountPicked(accountName);
                        return;
                    }
                }
                notifyAuthFailure();
                return;
            case 200:
                // Returning from the recovery screen with RESULT_OK reports success without
                // repeating the access check.
                if (resultCode == Activity.RESULT_OK) {
                    notifyAuthSuccess();
                    return;
                } else {
                    notifyAuthFailure();
                    return;
                }
            // Other request codes are ignored, so callers may forward every activity result here.
            default:
                return;
        }
    }

    /**
     * Verifies that Google credentials are still valid by searching for
     * the lanlaro.db file. If a consent prompt is required, launches
     * it. On success, notifies observers; on failure, notifies failure.
     */
    private void checkAccess() {
        // Runs on a worker thread. Only whether the query succeeds matters; its result is
        // discarded. Success and failure reach observers on the UI thread of the stored activity.
        try {
            findFile("lanlaro.db");
            this.activity.runOnUiThread(new Runnable() {
                public void run() {
                    GoogleDriveClient.this.notifyAuthSuccess();
                }
            });
        } catch (com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException authEx) {
            // This catch must stay ahead of the general one. Its exception supplies the intent for
            // request code 200, and no observer is notified until that screen returns through
            // onAuthActivityResult.
            this.activity.startActivityForResult(authEx.getIntent(), 200);
        } catch (Exception e) {
            this.activity.runOnUiThread(new Runnable() {
                public void run() {
                    GoogleDriveClient.this.notifyAuthFailure();
                }
            });
        }
    }

    /**
     * Translates exceptions into app-specific error codes.
     *
     * @param ex the exception to handle
     * @throws Exception with ERROR_ON_AUTH or UNKNOWN_ERROR_EXCEPTION
     */
    private void handleError(Exception ex) throws Exception {
        // Always throws. Exceptions of the class tested here become ERROR_ON_AUTH; all others
        // become UNKNOWN_ERROR_EXCEPTION.
        if (ex instanceof com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAuthIOException) {
            throw new Exception("ERROR_ON_AUTH");
        } else {
            throw new Exception("UNKNOWN_ERROR_EXCEPTION");
        }
    }

    /**
     * Builds a title-based query and returns the matching file's ID,
     * or null if no match is found.
     */
    public String getRevision(String fileName) throws Exception {
        try {
            return extractRevision(findFile(fileName));
        } catch (Exception ex) {
            handleError(ex);
            return null;
        }
    }

    /**
     * Updates an existing file's content in Drive.
     *
     * @param file    the file to update
     * @param content the new file content
     * @return the file ID of the updated file
     * @throws Exception if the update fails
     */
    private String updateFile(com.google.api.services.drive.model.File file, byte[] content) throws Exception {
        // A null result is treated as failure and reaches uploadFile's caller as
        // UNKNOWN_ERROR_EXCEPTION.
        com.google.api.services.drive.model.File fileStored = this.drive.files().update(file.getId(), null, new com.google.api.client.http.ByteArrayContent("application/octet-stream", content)).execute();
        if (fileStored == null) {
            throw new Exception("KO: Error trying to Update file");
        }
        return extractRevision(fileStored);
    }

    /**
     * Creates a new file in Drive (or overwrites an existing one)
     * with the given title and content.
     *
     * @param fileName the Drive file title
     * @param content  the file content bytes
     * @return the file ID of the upserted file
     */
    public String uploadFile(String fileName, byte[] content) throws Exception {
        try {
            // Upsert keyed on title: the first matching file is overwritten in place, otherwise a
            // new file is created.
            com.google.api.services.drive.model.File file = findFile(fileName);
            if (file != null) {
                return updateFile(file, content);
            } else {
                return insertFile(fileName, content);
            }
        } catch (Exception ex) {
            handleError(ex);
            return null;
        }
    }

    /**
     * Inserts a new file in Drive with the given title and content.
     *
     * @param fileName the Drive file title
     * @param content  the file content bytes
     * @return the file ID of the newly created file
     * @throws Exception if the insert fails
     */
    private String insertFile(String fileName, byte[] content) throws Exception {
        // Title and type are set before the insert. A null result reaches uploadFile's caller as
        // UNKNOWN_ERROR_EXCEPTION.
        com.google.api.services.drive.model.File file = new com.google.api.services.drive.model.File();
        file.setTitle(fileName);
        file.setMimeType("application/octet-stream");
        com.google.api.services.drive.model.File fileStored = this.drive.files().insert(file, new com.google.api.client.http.ByteArrayContent("application/octet-stream", content)).execute();
        if (fileStored == null) {
            throw new Exception("KO: Error trying to Insert file!");
        }
        return extractRevision(fileStored);
    }

    /** Reads the change stamp (modified date) from a Drive file metadata, or null if the file is null. */
    private static String extractRevision(com.google.api.services.drive.model.File result) {
        return result != null ? result.getModifiedDate().toStringRfc3339() : null;
    }
}
