/*
 * Default progress body, used when the class that DMConfig names cannot be loaded. updateProgress
 * fills both the normal and the expanded layout with the total size in megabytes and a whole
 * percentage. It reposts under id 1 only when that percentage changes. When the current count
 * equals the total, it shows a finished message and lets a tap dismiss the notification.
 */
package com.teltario.dm;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.widget.RemoteViews;

import com.teltario.dm.util.DMLog;

import java.text.DecimalFormat;

/**
 * Designed for default download progress bar
 */
class DefaultNotify extends DMDownloadProgress {

    // constructor
    DefaultNotify() {
        super();
    }

    @Override
    void createNotifyBody(int max, int progress, PendingIntent contentIntent) {
        // Normal and expanded views start with the prepare text; updateProgress fills in size and
        // percentage later.
        dmDLRmView = new RemoteViews(mService.getPackageName(), R.layout.dm_download_notification);
        // The same icon id is set on the notification below, so the status bar and the layout
        // match.
        dmDLRmView.setImageViewResource(R.id.notify_image, R.drawable.stat_sys_download_anim0);
        dmDLRmView.setTextViewText(R.id.notify_text, mService.getString(R.string.prepare_dm_download));
        dmDLRmView.setProgressBar(R.id.notify_progress, max, progress, false);

        dmDLRmBigView = new RemoteViews(mService.getPackageName(), R.layout.dm_download_notification_big);
        dmDLRmBigView.setImageViewResource(R.id.notify_image, R.drawable.stat_sys_download_anim0);
        dmDLRmBigView.setTextViewText(R.id.notify_text, mService.getString(R.string.prepare_dm_download));
        dmDLRmBigView.setProgressBar(R.id.notify_progress, max, progress, false);

        dmDLNotify.contentView = dmDLRmView;
        dmDLNotify.bigContentView = dmDLRmBigView;
        dmDLNotify.contentIntent = contentIntent;
        dmDLNotify.icon = R.drawable.stat_sys_download_anim0;
    }

    @Override
    void updateProgress(int pTotal, int pCurrent) {
        // Widens to long before multiplying, so 100 times pCurrent cannot overflow an int on large
        // files; a zero total gives 0 instead of dividing by zero. For example, 3,000,000 of
        // 12,000,000 bytes gives 25.
        int current = (int)((pTotal == 0) ? 0 : (100 * ((long)pCurrent)/pTotal));
        // Bytes to megabytes; 12,000,000 bytes gives about 11.44, shown as "11.44MB".
        double totalMB = (double)pTotal/1024/1024;
        String sSize = new DecimalFormat("###,###,###.##").format(totalMB);

        // Clamps to 0..100 in case pCurrent exceeds pTotal or either value is negative.
        current =  (current > 100 ? 100 : (current < 0 ? 0 : current));

        // Redraws only when the whole percentage changes, so there are about 101 notify calls per
        // download; callbacks in between are dropped.
        if (current_percentage != current) {
            DMLog.logD(this, "pCurrent = " + pCurrent + ", pTotal = " + pTotal + " --> " + current);
            current_percentage = current;

            // Integer division reaches 100 only once pCurrent is at least pTotal, so completion
            // normally arrives as a new percentage and passes the check above.
            if (pCurrent == pTotal) { // download finished, change notification
                dmDLRmView.setTextViewText(R.id.notify_text, mService.getString(R.string.download_finished));
                dmDLRmBigView.setTextViewText(R.id.notify_text, mService.getString(R.string.download_finished));
                dmDLNotify.contentIntent = PendingIntent.getActivity(mService.getApplicationContext(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);
                // FLAG_AUTO_CANCEL lets a tap dismiss the finished notification, and the
                // empty-intent PendingIntent gives that tap an action to run.
                dmDLNotify.flags |= Notification.FLAG_AUTO_CANCEL;
            } else {
                dmDLRmView.setTextViewText(R.id.notify_text, mService.getString(R.string.downloading_notification_content));
                dmDLRmView.setTextViewText(R.id.notify_text_all_size, sSize +"MB");
                dmDLRmView.setTextViewText(R.id.notify_text_percentage, current+"%");
                dmDLRmBigView.setTextViewText(R.id.notify_text, mService.getString(R.string.downloading_notification_content));
                dmDLRmBigView.setTextViewText(R.id.notify_text_all_size, sSize +"MB");
                dmDLRmBigView.setTextViewText(R.id.notify_text_percentage, current+"%");
            }
            // The bar uses raw byte counts with max pTotal, not the clamped percentage.
            dmDLRmView.setProgressBar(R.id.notify_progress, pTotal, pCurrent, false);
            dmDLRmBigView.setProgressBar(R.id.notify_progress, pTotal, pCurrent, false);
            notifyMgr.notify(1, dmDLNotify);
        }
    }
}
