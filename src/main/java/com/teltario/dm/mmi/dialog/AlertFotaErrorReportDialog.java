/*
 * Stand-alone alert activity that reports an update error, choosing its message from a string
 * extra on the launching intent. It fills mAlertParams with a custom title, the message view and a
 * single OK button, then calls setupAlert, which builds the dialog from those parameters. OK only
 * dismisses the dialog.
 */
package com.teltario.dm.mmi.dialog;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.android.internal.app.AlertActivity;
import com.teltario.dm.R;

public class AlertFotaErrorReportDialog extends AlertActivity implements DialogInterface.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The parameters must be filled before setupAlert reads them. Swapping these two calls
        // would build the alert without the custom views or the OK button.
        customSetupDialog();
        setupAlert();

    }

    @Override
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
        tv.setText(getText(R.string.updat_error_title));
        mAlertParams.mCustomTitleView = titleView;

        final View textView = factory.inflate(R.layout.dm_dialog_info_text, null);
        final TextView contentTv = (TextView) textView.findViewById(R.id.dm_dialog_info_text_id);

        final Intent i = getIntent();
        // The constant comes first in equals, so a missing extra (null) matches neither branch.
        // With any other value the text view stays empty, but the dialog is still shown.
        if ("com.teltario.dm.showfumofaildialog".equals(i
                .getStringExtra("com.teltario.dm.fotafaildialog"))) {
            contentTv.setText(getString(R.string.fumo_error));
        } else if ("com.teltario.dm.showconnfaildialog".equals(i
                .getStringExtra("com.teltario.dm.fotafaildialog"))) {
            contentTv.setText(getString(R.string.communication_error));
        }

        mAlertParams.mView = textView;

        // A non-null positive text is what makes the OK button appear; without it there would be
        // no button to close the alert.
        mAlertParams.mPositiveButtonText = getString(R.string.ok);
        mAlertParams.mNegativeButtonText = null;
    }

}
