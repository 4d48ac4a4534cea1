/*
 * Shows an update-failed notice with a custom title and the body text from mUAPd, and no negative
 * button. Each time the window gains focus, it arms a one-shot daemon Timer that cancels the
 * dialog after five seconds. The positive button, a cancel callback and the focus handler all call
 * cancelTimer first, so a pending task is stopped before anything else happens. Because the
 * parent's onClick is overridden, the parent's notice clean-up does not run here.
 */
package com.teltario.dm.mmi.dialog;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.teltario.dm.R;
import com.teltario.dm.util.DMLog;

import java.util.Timer;
import java.util.TimerTask;

public class AlertFirmwareUpgradeFail extends AlertDisplayDialog implements DialogInterface.OnCancelListener {
    /**
     * Current Timer and its task. Both are null until the first focus gain and are replaced on
     * each later gain.
     */
    private Timer mTimer;
    private TimerThread timer_task;

    void customSetupDialog() {
        LayoutInflater factory = LayoutInflater.from(this);

        final View titleView = factory.inflate(R.layout.dm_dialog_title, null);
        final TextView tv = (TextView) titleView.findViewById(R.id.download_update_dialog_title);
        tv.setText(getText(R.string.TITLE_UPDATE_FAIL));
        mAlertParams.mCustomTitleView = titleView;

        final View textView = factory.inflate(R.layout.dm_dialog_info_text, null);
        final TextView contentTv = (TextView) textView.findViewById(R.id.dm_dialog_info_text_id);
        contentTv.setText(mUAPd.mDialogContent);
        mAlertParams.mView = textView;

        // Routing cancel and click callbacks to this object lets both stop the timer.
        mAlertParams.mOnCancelListener = this;
        mAlertParams.mOnClickListener = this;
        mAlertParams.mNegativeButtonText = null;

    }

    /**
     * The null checks let this run before any timer exists. Cancelling a Timer or TimerTask that
     * is already cancelled has no further effect, so repeated calls are harmless.
     */
    public void cancelTimer() {
        DMLog.logD(this, "cancelTimer()");
        if (timer_task != null) {
            timer_task.cancel();
        }
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        DMLog.logD(this, "onWindowFocusChanged hasFocus = " + hasFocus);
        if (hasFocus) {
            // A fresh daemon timer is made on each focus gain, the earlier one cancelled. The
            // 5000 ms delay counts from that moment, not from creation.
            cancelTimer();
            mTimer = new Timer(true);
            timer_task = new TimerThread(this);
            mTimer.schedule(timer_task, 5000);
        }
    }

    /**
     * Runs on the Timer's own background thread and cancels the dialog it was given, which is this
     * activity.
     */
    class TimerThread extends TimerTask {

        DialogInterface mDialog;

        public TimerThread(DialogInterface pDialog) {
            super();
            mDialog = pDialog;
        }

        @Override
        public void run() {
            DMLog.logD(this, "TimerThread ");
            mDialog.cancel();
        }

    }

    @Override
    public void onCancel(DialogInterface dialog) {
        DMLog.logD(this, "onCancel()");
        cancelTimer();
    }

    @Override
    public void onClick(DialogInterface pDialog, int pWhich) {
        DMLog.logD(this, "onClick()");
        // The timer is stopped before the button is examined, so a click inside the five seconds
        // prevents the automatic cancel.
        cancelTimer();
        switch (pWhich) {
            case DialogInterface.BUTTON_POSITIVE :
                // Uses cancel rather than dismiss, so the dialog closes the same way the timer
                // would close it.
                pDialog.cancel();
                break;
            default :
                break;
        }
    }

}
