/*
 * Posts and cancels the app's status-bar notifications, tracking ids in two static fields. Sync
 * and error notifications share syncNotificationId, and alerts use alertNotificationId. A new id
 * comes from the current millisecond clock each time one is shown. Each show method first cancels
 * the tracked sync notification, so only one sync or error notice stays up. postAlertNotification
 * reuses the current alert id, so it replaces the alert last shown.
 */
package com.lanlaro.lite.main;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;

import com.lanlaro.lite.R;

public class NotificationHelper {
	
	/**
	 * Zero means nothing is tracked, and the cancel methods skip the system call then.
	 */
	private static int syncNotificationId = 0;
	private static int alertNotificationId = 0;
	public static void cancelSyncNotification(Context context) {
		// After cancelling, the id is reset so a repeat call does nothing.
		if (syncNotificationId != 0) {
		    NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		    mNotificationManager.cancel(syncNotificationId);
		    syncNotificationId = 0;
		}
	}
	
	public static void showSyncNotification(Context context, String msg) {
		cancelSyncNotification(context);
	    Notification noti = new Notification.Builder(context)
	    .setSmallIcon(R.drawable.ic_sync_icon_anim)
	    .setAutoCancel(true)
	    .setTicker("LanlaRo: "+msg)
	    .setContentText(msg)
	    .setContentTitle("LanlaRo")
	    .getNotification();

	    NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	    // Builds the notification and issues it.
	    syncNotificationId = (int) System.currentTimeMillis();
	    // The cast keeps the low 32 bits of the clock, so the id may be negative.
	    mNotificationManager.notify(syncNotificationId, noti);
	}

	/**
	 * Errors share the sync id, so a new sync notice or cancelSyncNotification removes them.
	 * Tapping one fires pintent.
	 */
	public static void showErrorNotification(String msg, PendingIntent pintent, Context context) {
		cancelSyncNotification(context);
	    Notification noti = new Notification.Builder(context)
	    .setSmallIcon(R.drawable.ic_stat_error_sync)
	    .setAutoCancel(true)
	    .setContentIntent(pintent)
	    .setTicker("LanlaRo: "+msg)
	    .setContentText(msg)
	    .setContentTitle("LanlaRo")
	    .getNotification();

	    NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	    // Builds the notification and issues it.
	    syncNotificationId = (int) System.currentTimeMillis();
	    mNotificationManager.notify(syncNotificationId, noti);
	}
	
	public static void cancelAlertNotification(Context context) {
		if (alertNotificationId != 0) {
		    NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		    mNotificationManager.cancel(alertNotificationId);
		    alertNotificationId = 0;
		}
	}

	public static void showAlertNotification(Context context, String msg) {
		// This cancels the sync notification, not an earlier alert, so an older alert under a
		// different id stays visible.
		cancelSyncNotification(context);
	    Notification noti = new Notification.Builder(context)
	    .setSmallIcon(R.drawable.ic_sync_icon_anim)
	    .setAutoCancel(true)
	    .setTicker("LanlaRo: "+msg)
	    .setContentText(msg)
	    .setContentTitle("LanlaRo")
	    .getNotification();

	    NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	    // Builds the notification and issues it.
	    alertNotificationId = (int) System.currentTimeMillis();
	    mNotificationManager.notify(alertNotificationId, noti);
	}

	/**
	 * No cancel and no new id: this posts under the current alertNotificationId, replacing that
	 * alert, or uses id 0 if none was shown.
	 */
	public static void postAlertNotification(Context context, String msg) {

	    Notification noti = new Notification.Builder(context)
	    .setSmallIcon(R.drawable.ic_sync_icon_anim)
	    .setAutoCancel(true)
	    .setTicker("LanlaRo: "+msg)
	    .setContentText(msg)
	    .setContentTitle("LanlaRo")
	    .getNotification();

	    NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
	    // Builds the notification and issues it.
	    mNotificationManager.notify(alertNotificationId, noti);
	}
}
