/*
 * Shows a checkbox list whose state is kept as a bitmask in mUAPd.mChoicedFlag, where bit i means
 * option i is checked. customSetupDialog expands the incoming mask into a boolean array for the
 * list widget. The checkbox callback keeps that array and the mask in step as boxes toggle. The
 * positive button sends the final mask as a CHOICE_LIST_SELECTION result, and the negative button
 * sends CANCEL; both first dismiss the dialog and stop its timer.
 */
package com.teltario.dm.mmi.dialog;

import android.content.DialogInterface;
import android.os.RemoteException;

import com.teltario.dm.DMService;
import com.teltario.dm.R;
import com.teltario.dm.util.DMLog;

public class AlertMultiChoiceDialog extends DMDialog implements DialogInterface.OnMultiChoiceClickListener {
    
    /**
     * Mirrors the bitmask for the list widget. It stays null unless customSetupDialog runs with at
     * least one option.
     */
    private boolean[] mCheckedItems = null;
    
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
                    // The mask sent is whatever the toggles left it at, or the incoming mask if
                    // nothing was touched.
                    mService.notifyUIAlertDialogResult(DMService.UIAlertResult.CHOICE_LIST_SELECTION.ordinal(), mUAPd.mChoicedFlag, false, null);
                }
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }            
            break;
        }     
    }

    @Override
    void customSetupDialog() {
        
        // One entry per choice. With no choices, mCheckedItems stays null and is passed through
        // as null.
        if (mUAPd.mChoiceOptions.length > 0) {
            mCheckedItems = new boolean[mUAPd.mChoiceOptions.length];
            for (int count = 0; count < mCheckedItems.length; count++) {
                // For example, a mask of 5 (binary 101) with three options checks items 0 and 2
                // and leaves item 1 unchecked.
                if ((mUAPd.mChoicedFlag & (1 << count)) != 0) {
                    mCheckedItems[count] = true;
                } else {
                    mCheckedItems[count] = false;
                }
            }
        }
        mAlertParams.mIsMultiChoice = true;
        mAlertParams.mItems = mUAPd.mChoiceOptions;
        mAlertParams.mCheckedItems = mCheckedItems;
        mAlertParams.mOnCheckboxClickListener = this;
        mAlertParams.mNegativeButtonListener = this;
        mAlertParams.mNegativeButtonText = getText(R.string.no);
        mAlertParams.mTitle = mUAPd.mDialogContent;
    }
    
    /**
     * Called on each checkbox toggle with the item's index. It sets or clears that index's bit, so
     * with a mask of 5, unchecking item 0 gives 5 & ~1 = 4.
     */
    @Override
    public void onClick(DialogInterface dialog, int pWhich, boolean pIsChecked) {
        mCheckedItems[pWhich] = pIsChecked;

        if (pIsChecked) {
            mUAPd.mChoicedFlag = (mUAPd.mChoicedFlag | (1 << pWhich));
        } else {
            mUAPd.mChoicedFlag = (mUAPd.mChoicedFlag & ~(1 << pWhich));
        }
        DMLog.logD(this, "ChoiceFlage : " + mUAPd.mChoicedFlag);
    }

}
