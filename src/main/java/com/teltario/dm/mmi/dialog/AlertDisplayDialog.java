/*
 * Displays a text notice from mUAPd in a custom layout, with link detection taken from mRegMgr and
 * an optional icon and title. The positive button ends the notice: noticeEnd cancels a posted
 * notification, deletes the stored content file and clears the notice state in mRegMgr, then the
 * dialog is dismissed.
 */
package com.teltario.dm.mmi.dialog;

import android.app.NotificationManager;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.teltario.dm.R;

public class AlertDisplayDialog extends DMDialog {

    @Override
    public void onClick(DialogInterface pDialog, int pWhich) {

        switch (pWhich) {
            case DialogInterface.BUTTON_POSITIVE :
                // Clean-up runs before dismiss, so it has finished by the time the dialog closes.
                noticeEnd();
                pDialog.dismiss();
                break;

            default :
                break;
        }
    }

    @Override
    protected void onStop() {

        super.onStop();
    }

    private void noticeEnd() {

        final NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // NotificationManager.cancel removes only a notification posted with this same id and no
        // tag.
        nm.cancel(33963488);

        mContext.deleteFile("pushnotice_content.xml");
        mRegMgr.setPushNoticeExist(false);
        mRegMgr.clearPushNotice();
    }

    @Override
    void customSetupDialog() {

        LayoutInflater factory = LayoutInflater.from(this);
        View rootLayout = factory.inflate(R.layout.alert_pushnotice_dialog, null);
        TextView tv = (TextView) rootLayout.findViewById(R.id.pushnotice_text_01);
        tv.setAutoLinkMask(mRegMgr.getPushNoticeAutoLink());
        tv.setText(mUAPd.mDialogContent);

        mAlertParams.mView = rootLayout;

        // An icon of -1 means none was given, so the default icon is kept. A null or empty title
        // likewise keeps the default title.
        if (mUAPd.mIcon != -1) {
            mAlertParams.mIconId = mUAPd.mIcon;
        }

        if (!TextUtils.isEmpty(mUAPd.mTitle)) {
            mAlertParams.mTitle = mUAPd.mTitle;
        }
    }

}
