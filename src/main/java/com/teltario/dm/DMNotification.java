/*
 * Posts a notification, under id 33963411, that the user cannot clear; it announces an available
 * update, and its title is also the ticker text. Tapping it sends the showConfirmUpdate action to
 * DMService, and clearNotification removes it by the same id.
 */
package com.teltario.dm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class DMNotification {

    private static PendingIntent createPendingDialog(Context context) {
        Intent notificationIntent = new Intent(context, DMService.class);
        notificationIntent.setAction("com.teltario.dm.DMService.showConfirmUpdate");
        // FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same request code and
        // action.
        PendingIntent pendingIntent = PendingIntent.getService(context, 0, notificationIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        return pendingIntent;
    }

    public static void createNotification(Context context, boolean notificationUser) {
        String title = context.getString(R.string.update_notification_title);
        String message = context.getString(R.string.update_notification_content);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder = new Notification.Builder(context);
        builder.setContentIntent(createPendingDialog(context))
                .setContentTitle(title).setContentText(message)
                .setWhen(System.currentTimeMillis())
                .setTicker(title).setSmallIcon(R.drawable.alerts_and_states_warning);
        Notification notification = builder.build();
        notification.flags |= Notification.FLAG_NO_CLEAR;

        // Default sound, vibration and lights are added only when the user is to be alerted.
        if (notificationUser) {
            notification.defaults |= Notification.DEFAULT_ALL;
        }
        // The id must match the one in clearNotification.
        manager.notify(33963411, notification);
    }

    public static void clearNotification(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(33963411);
    }
}
