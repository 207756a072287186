/*
 * Runs one queued job at a time on the IntentService worker thread and picks the work from the
 * "modo" extra. Modes 1 and 3 pass each listed file to CardFormatter.encryptImage, create a
 * thumbnail and call AppUtils.deleteImageFile on it; mode 2 does the same for AppUtils.photoUri;
 * mode 4 passes each listed file to CardFormatter.exportImage. Mode 3 arrives as Uris and is first
 * turned into paths. SyncManager.imageServiceState is 1 while a job works and is reset by
 * broadcastFinished. Modes 3 and 4 report each file through broadcasts on
 * "com.lanlaro.service.receiver".
 */
package com.lanlaro.lite.images;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.lanlaro.lite.R;
import com.lanlaro.lite.main.CardFormatter;
import com.lanlaro.lite.main.NotificationHelper;
import com.lanlaro.lite.sync.SyncManager;
import com.lanlaro.lite.util.AppUtils;

import java.io.IOException;
import java.util.ArrayList;

public class EncDecFileService extends IntentService {

    /**
     * Static, so the list outlives a job; each job overwrites it only in modes 1, 3 and 4.
     */
    private static ArrayList<String> selectedPaths = null;
    private static ArrayList<Uri> imageUris = null;
    private int totalCount = 0;
    private int doneCount = 0;
    /**
     * Static; defaults to 1 when the intent has no "modo".
     */
    private static int mode;

    public EncDecFileService() {
        super("EncDecFileService");
    }

    private void showProgressNotification() {

        // Mode 1 puts the file count into the message; every other mode uses the camera message.
        if (mode == 1) {
            NotificationHelper.showAlertNotification(this, getString(R.string.encdec_in_progress_message).replace("%s", String.valueOf(selectedPaths.size())));
        } else {
            NotificationHelper.showAlertNotification(this, getString(R.string.encdec_in_progress_camera_message));
        }
    }


    /**
     * Sets imageServiceState back to 0, which lets the activities accept a new import.
     */
    private void broadcastFinished() {

        NotificationHelper.cancelAlertNotification(this);
        SyncManager.imageServiceState = 0;
        Intent broadcastIntent = new Intent("com.lanlaro.service.receiver");
        broadcastIntent.putExtra("SYNC_FINALIZADO", "SYNC_FINALIZADO");
        sendBroadcast(broadcastIntent);

    }

    private void broadcastProgress() {

        Intent broadcastIntent = new Intent("com.lanlaro.service.receiver");
        // These keys are read by ActivityImportProcess's receiver to draw its bar.
        broadcastIntent.putExtra("SYNC_TOTAL", totalCount);
        broadcastIntent.putExtra("SYNC_HECHO", doneCount);
        sendBroadcast(broadcastIntent);

    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // Set before any work, so the activities refuse to start another import while this one
        // runs.
        SyncManager.imageServiceState = 1;
        mode = intent.getIntExtra("modo", 1);
        if (mode == 3) {
            // ActivityImportProcess put this ArrayList with putExtra, which takes the Serializable
            // overload, so it is read back as Serializable.
            imageUris =
                    (ArrayList<Uri>) intent.getSerializableExtra("imageuris");

        } else if (mode == 1 || mode == 4) {
            selectedPaths = intent.getStringArrayListExtra("selectedItems");


        }

        if (mode == 3 && imageUris != null) { //This service only accept paths, so convert from uri


            selectedPaths = new ArrayList<String>();
            // Each Uri is resolved to a file path by AppUtils.getPathFromUri, keeping the order.
            for (int i = 0; i < imageUris.size(); i++) {
                selectedPaths.add(AppUtils.getPathFromUri(this, imageUris.get(i)));
            }
        }

        // Mode 2 needs no path list; the other modes need one. Without storage mounted and ready,
        // the error toast branch runs instead.
        if ((AppUtils.isStorageMounted() && AppUtils.isStorageReady()
                && selectedPaths != null)
                || (AppUtils.isStorageMounted() && AppUtils.isStorageReady() && mode == 2)) {

            showProgressNotification();
            // Removes leftover ".part" files from the images folder before new output is written.
            AppUtils.deleteFilesMatching("/LanlaRo/Images/main", "*.part");
            if (mode == 1 || mode == 3) {
                totalCount = selectedPaths.size();
                for (int i = 0; i < selectedPaths.size(); i++) {


                    CardFormatter.encryptImage(selectedPaths.get(i), null);
                    AppUtils.createThumbnail(selectedPaths.get(i), "/LanlaRo/Images/main");
                    try {
                        // A failed delete is only logged; the loop goes on with the next file.
                        AppUtils.deleteImageFile(selectedPaths.get(i), this, this.mode);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // With 12 paths, the notification shows "5/12" after index 5 and "10/12" after
                    // index 10; index 0 never posts.
                    if (i % 5 == 0) {
                        if (i > 0 && mode == 1) {
                            //Update progress every 5 files
                            NotificationHelper.postAlertNotification(this, getString(R.string.encdec_in_progress_message).replace("%s", i + "/" + String.valueOf(selectedPaths.size())));
                        }
                    }
                    //Send progress notification to client
                    doneCount = i + 1;
                    // doneCount is one more than the index, so the last broadcast has done equal
                    // to total, which the activity treats as complete.
                    if (mode == 3)
                        broadcastProgress();

                }
            } else if (mode == 2) {

                // Mode 2 passes the Uri instead of a path.
                CardFormatter.encryptImage(null, AppUtils.photoUri);

                AppUtils.createThumbnail(AppUtils.photoUri.getPath(), "/LanlaRo/Images/main");

                try {
                    AppUtils.deleteImageFile(AppUtils.photoUri.getPath(), this, this.mode);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else if (mode == 4) {
                totalCount = selectedPaths.size();

                for (int i = 0; i < selectedPaths.size(); i++) {
                    CardFormatter.exportImage(selectedPaths.get(i), this);
                    AppUtils.createThumbnail(selectedPaths.get(i), "/LanlaRo/Images/main");

                    if (i % 5 == 0) {
                        if (i > 0 && mode == 1) {
                            //Update progress every 5 files
                            NotificationHelper.postAlertNotification(this, getString(R.string.encdec_in_progress_message).replace("%s", i + "/" + String.valueOf(selectedPaths.size())));
                        }
                    }

                    //Send progress notification to client
                    doneCount = i + 1;
                    // Mode 4 broadcasts after every file, as mode 3 does.
                    broadcastProgress();
                }
            }
        } else {
            final CharSequence message = AppUtils.getStringByName(this, "no_ext_storeage_found_error", "string");
            // Toasts need a looper, so show it on the main thread
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(EncDecFileService.this, message,
                            Toast.LENGTH_SHORT).show();
                }
            });
        }


        // Runs on every path, including the storage error, so imageServiceState never stays at 1.
        broadcastFinished();

    }

}
