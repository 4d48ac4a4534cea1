/*
 * Shows an update-succeeded notice with a custom title, the body text from mUAPd and no negative
 * button. Because onClick is overridden, a positive press only cancels the dialog; the parent's
 * notification and stored-notice clean-up is skipped.
 */
package com.teltario.dm.mmi.dialog;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.teltario.dm.R;
import com.teltario.dm.util.DMLog;

public class AlertFirmwareUpgradeSuccess extends AlertDisplayDialog {

    @Override
    void customSetupDialog() {
        LayoutInflater factory = LayoutInflater.from(this);

        final View titleView = factory.inflate(R.layout.dm_dialog_title, null);
        final TextView tv = (TextView) titleView.findViewById(R.id.download_update_dialog_title);
        tv.setText(getText(R.string.update_success_title));
        mAlertParams.mCustomTitleView = titleView;

        final View textView = factory.inflate(R.layout.dm_dialog_info_text, null);
        final TextView contentTv = (TextView) textView.findViewById(R.id.dm_dialog_info_text_id);
        contentTv.setText(mUAPd.mDialogContent);
        mAlertParams.mView = textView;

        // Registering this object sends button presses to the overriding onClick below instead of
        // the parent's.
        mAlertParams.mOnClickListener = this;
        mAlertParams.mNegativeButtonText = null;
    }

    @Override
    public void onClick(DialogInterface pDialog, int pWhich) {
        DMLog.logD(this, "onClick()");
        switch (pWhich) {
            case DialogInterface.BUTTON_POSITIVE :
                // Uses cancel rather than the dismiss that the parent class uses.
                pDialog.cancel();
                break;
            default :
                break;
        }
    }

}
