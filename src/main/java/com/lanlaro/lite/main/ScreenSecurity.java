/*
 * Static helpers for screen protection. setSecure marks an activity's window secure, keeping its
 * content out of screenshots and non-secure displays. lockIfInBackground runs AccessCheckTask and
 * waits for it; when the task reports false, it clears the sync notification and may end the
 * unlocked session.
 */
package com.lanlaro.lite.main;

import android.app.Activity;
import android.view.WindowManager;

import com.lanlaro.lite.util.AccessCheckTask;

import java.util.concurrent.ExecutionException;

public class ScreenSecurity {

    private static ScreenSecurity instance;

    public static ScreenSecurity getInstance(final Activity activity) {
        if (instance == null) {
            instance =  new ScreenSecurity();
        }

        return instance;
    }

    public static void setSecure(final Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    public static void lockIfInBackground(final Activity activity) {
        try {
            // get() blocks the calling thread until the task finishes; an interruption or task
            // failure is only printed and leaves the session state unchanged.
            if (!new AccessCheckTask().execute(activity.getApplicationContext()).get()) {

                NotificationHelper.cancelSyncNotification(activity);

                // Only an unlocked session with no outside screen open and lockInBackground on is
                // locked, and lockedInBackground is set again.
                if (AppSettings.sessionUnlocked && !AppSettings.outsideScreenOpen && AppSettings.lockInBackground) {
                    AppSettings.sessionUnlocked = false;
                    AppSettings.lockedInBackground = true;
                }

            }
        } catch (final InterruptedException | ExecutionException e) {
            e.printStackTrace();
        }
    }

}
