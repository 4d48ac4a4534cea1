/*
 * Reports progress by posting the current and total counts as arg1 and arg2 of an UPDATE_PROGRESS
 * message to the service; the constructor's total and text view are not kept.
 */
package com.teltario.dm.mmi;

import android.os.Message;
import android.widget.TextView;

import com.teltario.dm.DMService;
import com.teltario.dmlib.vdm.MmiProgress;

public class DMProgress implements MmiProgress {
    private DMService mService = null;

    public DMProgress(int pTotal, TextView pTextView,DMService pService) {
        mService = pService;
    }

    @Override
    public void update(int pCurrent, int pTotal) {
        Message msg = new Message();
        msg.what = DMService.UPDATE_PROGRESS;
        msg.arg1 = pCurrent;
        msg.arg2 = pTotal;
        mService.sendMessage(msg);
    }
}
