/*
 * Asks the user to confirm an enlarge action on the service, using a custom title and a fixed
 * message. Yes calls doEnlarge, and No, placed in the neutral slot, calls cancelEnlarge. Either
 * way the dialog is then cancelled, and a RemoteException is only printed.
 */
package com.teltario.dm.mmi.dialog;

import android.content.DialogInterface;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;

import com.teltario.dm.DMCRegistryManager;
import com.teltario.dm.R;
import com.teltario.dm.util.DMLog;

public class ConfirmEnlargeDialog extends DMDialog {

    DMCRegistryManager mRegMgr = DMCRegistryManager.getInstance(this);
    
    void customSetupDialog() {
        
        LayoutInflater factory = LayoutInflater.from(this);
        View titleView = factory.inflate(R.layout.dm_enlarge_dialog_title, null);
        mAlertParams.mCustomTitleView = titleView;        
        mAlertParams.mMessage = this.getText(R.string.confirm_enlarge_dialog_text);
        mAlertParams.mCancelable = false;
        mAlertParams.mPositiveButtonText = getText(R.string.yes);
        mAlertParams.mPositiveButtonListener = this;
        mAlertParams.mNegativeButtonText = null;
        // No sits in the neutral slot instead of the negative one, so onClick handles it under
        // BUTTON_NEUTRAL, and the cleared negative slot leaves Yes and No as the only buttons.
        mAlertParams.mNeutralButtonListener = this;
        mAlertParams.mNeutralButtonText = getText(R.string.no);     
    }
    
    public void onClick(DialogInterface pDialog, int pWhich) {        
        
        switch (pWhich) {
        case DialogInterface.BUTTON_NEUTRAL:
            DMLog.logD("ConfirmEnlargeDialog", "cancel");
            try {
                mService.cancelEnlarge();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            pDialog.cancel();
            break;
            
        case DialogInterface.BUTTON_POSITIVE:
            DMLog.logD("ConfirmEnlargeDialog", "ok");
            try {
                mService.doEnlarge();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            pDialog.cancel();
            break;
        }     
    }
}
