/*
 * Posts and removes a persistent status-bar notification that asks the user to confirm a download;
 * tapping it sends the showConfirmDownload action to DMService. Both methods use the same fixed
 * notification id, so clearNotification removes what createNotification posted and a repeated
 * create replaces it.
 */
package com.teltario.dm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

public class DMDLNotification {

	private static PendingIntent createPendingDialog(Context context)
	{
		Intent intent = new Intent(context, DMService.class);
		intent.setAction("com.teltario.dm.DMService.showConfirmDownload");
		// FLAG_CANCEL_CURRENT cancels any earlier pending intent with the same request code and
		// intent, and replaces it with this one.
		PendingIntent pi = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT);

		return pi;
	}

	public static void createNotification(Context context, boolean attachAlert)
	{
		String title = context.getString(R.string.download_notification_title);
		String text = context.getString(R.string.download_notification_content);

		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

		Notification.Builder builder = new Notification.Builder(context).
				setContentIntent(createPendingDialog(context)).
				setContentTitle(title).
				setContentText(text).
				setWhen(System.currentTimeMillis()).setTicker(title)
				.setSmallIcon(R.drawable.alerts_and_states_warning);

		Notification n = builder.build();

		// FLAG_NO_CLEAR keeps the notification through "clear all", so only clearNotification
		// removes it.
		n.flags |= Notification.FLAG_NO_CLEAR;

		// When attachAlert is true, the default sound, vibration and lights are added.
		if (attachAlert)
			n.defaults |= Notification.DEFAULT_ALL;

		nm.notify(33963410, n);
	}

	public static void clearNotification(Context context)
	{
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancel(33963410);
	}
}
