/*
 * Starts downloads without any prompt. For a ready update it only posts a notification and returns
 * false, skipping the default handler's priority checks, dialog state and retry alarm.
 */
package com.teltario.dm.fumoHandler;

import com.teltario.dm.DMNotification;
import com.teltario.dm.DMService;
import com.teltario.dm.util.DMLog;

public class TmoFumoHandler extends DefaultFumoHandler {

    public TmoFumoHandler(DMService pService) {
        super(pService);
    }

    @Override
    protected boolean showConfirmDownload() {

        DMLog.logD(this, "tmobile update package comes.");

        // start downloading without asking the user
        return true;
    }

    @Override
    protected boolean showConfirmUpdate() {
        DMLog.logE(this, "TMO ==> create Notification");
        DMNotification.createNotification(mService, true);
        return false;
    }
}
