/*
 * Posts a notification, under id 33963310, that the user cannot clear; it shows the download's
 * name and total size. Tapping it sends the partition-enlarge action to DMService.
 * createNotification reads both values from DMCRegistryManager, and clearNotification removes the
 * same notification by id.
 */
package com.teltario.dm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import java.text.DecimalFormat;

public class DMEnlargeNotification {

    private static PendingIntent createPendingDialog(Context context) {
        Intent notificationIntent = new Intent(context, DMService.class);
        notificationIntent.setAction("com.teltario.dm.DMService.noti.partition.enlarge");
        // FLAG_CANCEL_CURRENT cancels any earlier pending intent with this request code and
        // action, so the newest one replaces it.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        return pendingIntent;
    }

    public static void createNotification(Context context, boolean notificationUser) {
        DMCRegistryManager regMgr = DMCRegistryManager.getInstance(context);
        String title = context.getString(R.string.download_notification_title);
        // Converts bytes to megabytes; for example 1,572,864 bytes gives 1.5, which the pattern
        // formats as "1.5", with at most two decimals and grouping commas.
        double ddSize = (double)regMgr.getDLTotalSize() / 1024 / 1024;
        String ddName = regMgr.getDLName();
        String sSize = new DecimalFormat("###,###,###.##").format(ddSize);
        StringBuilder message = new StringBuilder();
        message.append(ddName).append(" (").append(sSize).append(" MB)\n");
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(context);
        builder.setContentIntent(createPendingDialog(context))
                .setContentTitle(title).setContentText(message.toString())
                .setWhen(System.currentTimeMillis()).setSmallIcon(R.drawable.alerts_and_states_warning);
        Notification notification = builder.build();
        // FLAG_NO_CLEAR keeps the notification through a clear-all; only clearNotification or a
        // tap handled elsewhere removes it.
        notification.flags |= Notification.FLAG_NO_CLEAR;

        if (notificationUser) {
            // DEFAULT_ALL adds the default sound, vibration and lights only when the caller asks
            // to alert the user.
            notification.defaults |= Notification.DEFAULT_ALL;
        }
        // clearNotification must cancel this same id.
        manager.notify(33963310, notification);
    }

    public static void clearNotification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(33963310);
    }
}
