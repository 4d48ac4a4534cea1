/*
 * Base for the dialog views: it builds a descriptor from the library's view context and hands it,
 * together with the observer, to the service before posting a show-dialog message.
 */
package com.teltario.dm.mmi;

import android.os.Message;

import com.teltario.dm.DMService;
import com.teltario.dm.UIAlertParaDescriptor;
import com.teltario.dmlib.vdm.MmiObserver;
import com.teltario.dmlib.vdm.MmiViewContext;

public class DMMMIView {
    protected MmiObserver mObserver;
    DMService mService;

    public DMMMIView(MmiObserver pObserver, DMService pService) {
        mObserver = pObserver;
        mService = pService;
    }

    UIAlertParaDescriptor setupUIAlertParaDescriptor(MmiViewContext pContext) {
        UIAlertParaDescriptor paraDescriptor = new UIAlertParaDescriptor();
        paraDescriptor.mDialogContent = pContext.displayText;
        paraDescriptor.mMaxTime = pContext.maxDT;
        paraDescriptor.mMinTime = pContext.minDT;
        paraDescriptor.mTitle = pContext.displayTitle;

        return paraDescriptor;
    }

    /**
     * Descriptor and observer are set on the service before the message is sent, so the handler
     * finds both; the dialog id travels as its enum ordinal in arg1, so the receiver must map it
     * back using the same DialogId order.
     */
    void notifyDMServiceShowUIAlertDialog( UIAlertParaDescriptor pParaDescriptor, DMService.DialogId pDialogId) {
        Message msg = new Message();
        msg.what = DMService.SHOW_DIALOG;
        msg.arg1 = pDialogId.ordinal();
        mService.setUIAlertParaDescriptor(pParaDescriptor);
        mService.setMmiObserver(mObserver);
        mService.sendMessage(msg);
    }
}
