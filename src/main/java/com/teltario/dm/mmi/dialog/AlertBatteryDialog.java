/*
 * Shows a stopped-update alert built from two inflated layouts: a custom title and a body from the
 * low_battery_warning string. The negative button is removed, and the positive OK button only
 * dismisses the dialog.
 */
package com.teltario.dm.mmi.dialog;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.teltario.dm.R;

public class AlertBatteryDialog extends DMDialog {
    
    public AlertBatteryDialog() {
        
    }

    /**
     * Only the positive button is handled, and it only dismisses the dialog. No result is reported
     * to any service.
     */
    public void onClick(DialogInterface pDialog, int pWhich) {
        
        switch (pWhich) {
            case DialogInterface.BUTTON_POSITIVE :
                pDialog.dismiss();
                break;
                
            default :
                break;
                
        }
    }

    void customSetupDialog() {
        LayoutInflater factory = LayoutInflater.from(this);
        
        final View titleView = factory.inflate(R.layout.dm_dialog_title, null);
        final TextView tv = (TextView) titleView.findViewById(R.id.download_update_dialog_title);
        tv.setText(getText(R.string.TITLE_SYSTEM_UPDATE_STOPPED));
        mAlertParams.mCustomTitleView = titleView;
        
        final View textView = factory.inflate(R.layout.dm_dialog_info_text, null);
        final TextView contentTv = (TextView) textView.findViewById(R.id.dm_dialog_info_text_id);
        // Line breaks in the resource text become spaces first. The integer 15 then fills the
        // string's format specifier; if there is no specifier, String.format ignores the extra
        // argument.
        contentTv.setText(String.format(
                getString(R.string.low_battery_warning).replaceAll("\n", " "), 15));
        mAlertParams.mView = textView;
        
        mAlertParams.mPositiveButtonText = getString(R.string.ok);
        // Null negative text leaves that button out of the alert.
        mAlertParams.mNegativeButtonText = null;
    }

}
