/*
 * Shows a download-progress notification under id 1 and keeps it up to date. The factory creates,
 * by reflection, the subclass in this package that DMConfig names, falls back to DefaultNotify,
 * and then sets the service and notification manager on it. execDownloadProgressCallback builds
 * the notification through the subclass's createNotifyBody the first time it is called, and again
 * after a cancel. Otherwise it passes each update to the subclass's updateProgress. The
 * notification object is static, so all instances share it, and cancelProgressNotification clears
 * it so the next callback rebuilds it.
 */
package com.teltario.dm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.widget.RemoteViews;

import com.teltario.dm.util.DMLog;

/**
 * Shows progress status while a delta package is downloading
 *
 * Class name of the real progress bar is provided by DMConfig
 */
public abstract class DMDownloadProgress {
    /**
     * Static and shared by every instance; null means the next progress callback builds a new
     * notification instead of updating one.
     */
    protected static Notification dmDLNotify;
    protected RemoteViews dmDLRmView;
    protected RemoteViews dmDLRmBigView;
    /**
     * Last percentage shown; -1 is outside 0..100, so the first computed percentage always counts
     * as a change.
     */
    protected int current_percentage = -1;
    protected DMService mService;
    protected NotificationManager notifyMgr;

    /** Get an instance of DMDownloadProgress if result == null, then use default DMDownloadProgress */
    public static DMDownloadProgress getDMDownloadProgress(DMService pService) {
        DMDownloadProgress ret = null;

        try {
            DMLog.logD("DMDownloadProgress", "new Class: com.teltario.dm." + DMConfig.getProgressClassName());
            // The named class must be in com.teltario.dm and have a no-argument constructor; any
            // of the three caught failures leaves ret null.
            ret = (DMDownloadProgress)Class.forName("com.teltario.dm." + DMConfig.getProgressClassName()).newInstance();
        } catch (IllegalAccessException e) {
            DMLog.logE("DMDownloadProgress", "IllegalAccessException: " + e.getMessage());
        } catch (InstantiationException e) {
            DMLog.logE("DMDownloadProgress", "InstantiationException: " + e.getMessage());
        } catch (ClassNotFoundException e) {
            DMLog.logE("DMDownloadProgress", "ClassNotFoundException: " + e.getMessage());
        }

        if (ret == null) {
            DMLog.logE("DMDownloadProgress", "mDMProgress == null --> use default progress bar.");
            ret = new DefaultNotify();
        }
        // These fields are set after construction, so a subclass constructor cannot use mService
        // or notifyMgr yet.
        ret.mService = pService;
        ret.notifyMgr = (NotificationManager)pService.getSystemService(Context.NOTIFICATION_SERVICE);

        return ret;
    }

    private void doDMDLNotify(int max, int progress) {
        dmDLNotify = new Notification();
        // don't allow the user to remove this notification
        dmDLNotify.flags |= Notification.FLAG_ONGOING_EVENT;

        PendingIntent contentIntent = PendingIntent.getActivity(mService.getApplicationContext(), 0, new Intent(), PendingIntent.FLAG_IMMUTABLE);

        createNotifyBody(max, progress, contentIntent);

        // Id 1 must match the id used by updateProgress and cancelProgressNotification.
        notifyMgr.notify(1, dmDLNotify);

        DMLog.logD(getClass().getSimpleName(), ">>> Notify <<<");
    }

    public void execDownloadProgressCallback(int pCurrent, int pTotal) {
        // Builds afresh if any of the three is missing, for example after
        // cancelProgressNotification has nulled the notification.
        if ((dmDLNotify == null) || (dmDLRmView == null) || (dmDLRmBigView == null)) {
            doDMDLNotify(pTotal, pCurrent);
        } else {
            updateProgress(pTotal, pCurrent);
        }
    }

    public void cancelProgressNotification() {
        notifyMgr.cancel(1);
        dmDLNotify = null;
    }

    abstract void createNotifyBody(int max, int progress, PendingIntent contentIntent);
    abstract void updateProgress(int pTotal, int pCurrent);
}
