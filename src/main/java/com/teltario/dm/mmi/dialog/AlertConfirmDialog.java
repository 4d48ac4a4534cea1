/*
 * Shows a yes/no confirmation whose message is mUAPd.mDialogContent and reports the answer to
 * mService as a CONFIRMATION result. Either button first dismisses the dialog and stops mTimer,
 * then sends true for the positive button or false for the negative one.
 */
package com.teltario.dm.mmi.dialog;

import android.content.DialogInterface;
import android.os.RemoteException;

import com.teltario.dm.DMService;
import com.teltario.dm.R;

public class AlertConfirmDialog extends DMDialog {
    
    @Override
    public void onClick(DialogInterface pDialog, int pWhich) {
        
        
        // Both branches send the same result kind with -1 in the second argument and a null value;
        // only the boolean differs. A RemoteException is only printed, and the dialog stays closed
        // with no retry.
        switch (pWhich) {
            case DialogInterface.BUTTON_POSITIVE :
                pDialog.dismiss();
                mTimer.cancelTimer();
                try {
                    if (mService != null)
                        mService.notifyUIAlertDialogResult(DMService.UIAlertResult.CONFIRMATION.ordinal(), -1, true, null);
                } catch (RemoteException ex) {
                    ex.printStackTrace();
                }
                break;
                
            case DialogInterface.BUTTON_NEGATIVE :
                pDialog.dismiss();
                mTimer.cancelTimer();
                try {
                    if (mService != null)
                        mService.notifyUIAlertDialogResult(DMService.UIAlertResult.CONFIRMATION.ordinal(), -1, false, null);
                } catch (RemoteException ex) {
                    ex.printStackTrace();
                }
                break;
                
            default :
                break;
        }
        
    }
    
    @Override
    void customSetupDialog() {


        // Only the negative button's listener and text are set here. The positive button is not
        // configured in this method.
        mAlertParams.mNegativeButtonListener = this;
        mAlertParams.mNegativeButtonText = getText(R.string.no);
        mAlertParams.mMessage = mUAPd.mDialogContent;
    }  

}
