/*
 * Shows a 24-hour time picker set to the current local time and reports the user's choice back to
 * the service. customSetupDialog fills the shared alert parameters with the picker, the title and
 * a "no" button. onClick then stops the dialog's timer and sends either a CANCEL result or an
 * INPUT result that carries the picked time as a six-digit string.
 */
package com.teltario.dm.mmi.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.RemoteException;
import android.widget.TimePicker;

import com.teltario.dm.DMService;
import com.teltario.dm.R;
import com.teltario.dm.util.DMLog;

import java.util.Date;
import java.util.Locale;

public class AlertInputTimeDialog extends DMDialog {
    
    private TimePicker mTimePicker;

    /**
     * The picker is built before the superclass onCreate runs, so any setup reached from there
     * finds this field already set.
     */
    protected void onCreate(Bundle savedInstanceState) {
        mTimePicker = new TimePicker(this);
        mTimePicker.setIs24HourView(true);
        super.onCreate(savedInstanceState);
    }

    void customSetupDialog() {
        // A fresh Date supplies the device's local hour and minute at setup time.
        Date now = new Date();
        mTimePicker.setCurrentHour(now.getHours());
        mTimePicker.setCurrentMinute(now.getMinutes());

        mAlertParams.mNegativeButtonListener = this;
        mAlertParams.mNegativeButtonText = getText(R.string.no);
        mAlertParams.mView = mTimePicker;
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
            // Seconds are always sent as zero, so 9:05 gives "090500". Locale.US keeps the digits
            // ASCII whatever the device language is.
            String result = String.format(Locale.US, "%02d%02d%02d", this.mTimePicker.getCurrentHour(), this.mTimePicker.getCurrentMinute(), 0);
            DMLog.logD(this, "pick result : " + result, true);

            try {
                if (mService != null) {
                    mService.notifyUIAlertDialogResult(DMService.UIAlertResult.INPUT.ordinal(), -1, false, result);
                }
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }
            break;
        }
    }
}
