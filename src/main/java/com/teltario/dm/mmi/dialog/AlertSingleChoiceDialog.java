/*
 * Shows a radio list and reports the selection to the service as a one-bit mask in
 * mUAPd.mChoicedFlag. customSetupDialog turns the incoming mask into the preselected row. A list
 * tap replaces the mask with the tapped row's bit. The positive button sends that mask as
 * CHOICE_LIST_SELECTION, and the negative button sends CANCEL.
 */
package com.teltario.dm.mmi.dialog;

import android.content.DialogInterface;
import android.os.RemoteException;

import com.teltario.dm.DMService;
import com.teltario.dm.R;
import com.teltario.dm.util.DMLog;

public class AlertSingleChoiceDialog extends DMDialog {
    
    void customSetupDialog() {

        mAlertParams.mIsSingleChoice = true;
        mAlertParams.mItems = mUAPd.mChoiceOptions;
        mAlertParams.mOnClickListener = this;        
        // With no bit set, row 0 is shown as selected, but the mask itself stays 0 until a row is
        // tapped.
        if (mUAPd.mChoicedFlag == 0) {
            mAlertParams.mCheckedItem = 0;
        } else {
            // The floor of log base 2 picks the highest set bit: a mask of 4 selects row 2, and a
            // mask of 6 also selects row 2.
            mAlertParams.mCheckedItem = (int)(Math.log(mUAPd.mChoicedFlag)/Math.log(2));
        }
        mAlertParams.mNegativeButtonText = getText(R.string.no);
        mAlertParams.mNegativeButtonListener = this;
        mAlertParams.mTitle = mUAPd.mDialogContent;
    }

    @Override
    public void onClick(DialogInterface pDialog, int pWhich) {
        
        switch (pWhich) {
        case DialogInterface.BUTTON_NEGATIVE:
            pDialog.dismiss();
            mTimer.cancelTimer();
            try {
                if (mService != null) {
                    mService.notifyUIAlertDialogResult(DMService.UIAlertResult.CANCEL.ordinal(), -1, false, null);
                }
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }            
            break;
            
        case DialogInterface.BUTTON_POSITIVE:
            pDialog.dismiss();
            mTimer.cancelTimer();
            try {
                if (mService != null) {
                    mService.notifyUIAlertDialogResult(DMService.UIAlertResult.CHOICE_LIST_SELECTION.ordinal(), mUAPd.mChoicedFlag, false, null);
                }
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }            
            break;
            
        default:
            // List taps arrive with the row index, which is zero or more and so never matches the
            // button constants. Tapping row 3 stores 2^3 = 8.
            mUAPd.mChoicedFlag = (int)Math.pow(2, pWhich);
            DMLog.logD(this, "========================= ChoiceFlage : " + mUAPd.mChoicedFlag + "=========================");
            break;
        }        
        
    }

}
