/*
 * Asks for a date with a DatePicker preset to today and titled with mUAPd.mDialogContent. OK sends
 * the chosen date to mService as an INPUT result, and the negative button sends a CANCEL result
 * with no value. Both buttons dismiss the dialog and stop mTimer before reporting.
 */
package com.teltario.dm.mmi.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.RemoteException;
import android.widget.DatePicker;

import com.teltario.dm.DMService;
import com.teltario.dm.R;
import com.teltario.dm.util.DMLog;

import java.util.Calendar;
import java.util.Locale;

public class AlertInputDateDialog extends DMDialog {

    private DatePicker mDatePicker;
    
    public AlertInputDateDialog() {
        
    }
    
    @Override
    protected void onCreate(Bundle pSavedInstanceState) {
        
        // The picker is built before super.onCreate because customSetupDialog dereferences
        // mDatePicker, so it has to exist before setup can run.
        mDatePicker = new DatePicker(this);
        super.onCreate(pSavedInstanceState);
        
    }
    
    @Override
    void customSetupDialog() {
        
        final Calendar clndr = Calendar.getInstance();
        // Calendar.MONTH is zero-based like the picker's month, so today's month can be passed
        // straight through without the +1 used when reading back.
        mDatePicker.updateDate(clndr.get(Calendar.YEAR), clndr.get(Calendar.MONTH),
                clndr.get(Calendar.DAY_OF_MONTH));
        
        mAlertParams.mTitle = mUAPd.mDialogContent;
        mAlertParams.mView = mDatePicker;
        mAlertParams.mNegativeButtonListener = this;
        mAlertParams.mNegativeButtonText = getText(R.string.no);
    }

    @Override
    public void onClick(DialogInterface pDialog, int pWhich) {

        switch (pWhich) {
        
        case DialogInterface.BUTTON_POSITIVE :
            
            pDialog.dismiss();
            mTimer.cancelTimer();

            // Result is MMDDYYYY in ASCII digits whatever the locale. The picker month is
            // zero-based, hence +1: month index 0 and day 7 give "0107" followed by the year.
            final String result = String.format(Locale.US, "%02d%02d%04d", mDatePicker.getMonth() + 1,
                    mDatePicker.getDayOfMonth(), mDatePicker.getYear());
            DMLog.logD(this, result, true);
            
            try {
                if (mService != null)
                    mService.notifyUIAlertDialogResult(DMService.UIAlertResult.INPUT.ordinal(), -1, false,
                            result);

            } catch (RemoteException ex) {
                ex.printStackTrace();
            }
            
            break;

        // Cancel sends false and a null value, so the receiver gets no date.
        case DialogInterface.BUTTON_NEGATIVE :
            pDialog.dismiss();
            mTimer.cancelTimer();
            try {
                if (mService != null)
                    mService.notifyUIAlertDialogResult(DMService.UIAlertResult.CANCEL.ordinal(), -1, false, null);
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }
            break;

        default:
            break;
        }
    }
}
