/*
 * Download notification whose progress updates do nothing. Its body is a fixed title and
 * in-progress text, a download-done icon, and a flag that prevents clearing.
 */
package com.teltario.dm;

import android.app.Notification;
import android.app.PendingIntent;

class TmoNotify extends DMDownloadProgress {


    /**
     * Left empty, so the counts never change the notification text.
     */
    @Override
    void updateProgress(int pTotal, int pCurrent)
    {
    }

    
	@Override
	void createNotifyBody(int pTotal,int pComplete, PendingIntent pPendingIntent) {
		CharSequence title = mService.getString(R.string.asus_received_title);
		CharSequence body=mService.getString(R.string.download_in_progress);
		
		dmDLNotify.when = System.currentTimeMillis();
	    dmDLNotify.icon = android.R.drawable.stat_sys_download_done;
	    dmDLNotify.flags |= Notification.FLAG_NO_CLEAR;

	    dmDLNotify.setLatestEventInfo(mService, title, body,
                pPendingIntent);

	}
	

}
