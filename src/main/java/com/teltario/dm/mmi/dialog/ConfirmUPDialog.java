/*
 * Shows the install-update confirmation. customSetupDialog builds a message from a fixed string,
 * an optional localized description read from the app file fota_dd_des_content.xml and the
 * estimated install time, adds a spinner of postpone periods, and sets the install, postpone and
 * no buttons in mAlertParams. Each button passes the choice to the service through mService
 * (doInstall, doPostpone or doCancelUpdate), after first storing the postpone period or clearing
 * the download-resume flag in the registry. mDoInstall records that install or cancel was chosen,
 * so that onStop creates the update notification again only when the user left without either.
 */
package com.teltario.dm.mmi.dialog;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.teltario.dm.DMCRegistryManager;
import com.teltario.dm.DMNotification;
import com.teltario.dm.R;
import com.teltario.dm.util.DMLog;
import com.teltario.dmlib.fumo.MultiTransParser;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParserException;

public class ConfirmUPDialog extends DMDialog {
	/**
	 * Spinner labels, replaced in onCreate by the postpone_time_text resource array; that array's
	 * order must match mTimeInMS, because the spinner position is used as an index into mTimeInMS.
	 */
	String mTimeItems[] = { "1hour", "3hours", "6hours", "1day" };
	/**
	 * Postpone periods in milliseconds, in label order: 3600000, 10800000, 21600000 and 86400000.
	 */
	int mTimeInMS[] = { 60 * 60 * 1000, 60 * 60 * 3 * 1000,
			60 * 60 * 6 * 1000, 60 * 60 * 24 * 1000 };
	DMCRegistryManager mRegMgr = DMCRegistryManager.getInstance(this);
	Spinner mSpinner;
	/**
	 * Set once install or cancel is chosen, so that onStop skips creating the notification again.
	 */
	private boolean mDoInstall = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Must run before super.onCreate, which builds the dialog through getDialog and
		// customSetupDialog and so already reads mTimeItems.
		mTimeItems = getResources().getStringArray(R.array.postpone_time_text);
		super.onCreate(savedInstanceState);
	}

	@Override
	void customSetupDialog() {
		StringBuffer message = new StringBuffer();
		String ddDescription = "";
		// A failure to read or parse the description file is only logged; the description stays
		// empty and that section of the message is left out.
		try {
			HashMap<String, String> targetTrans = MultiTransParser.parse(
					openFileInput("fota_dd_des_content.xml"), Locale.getDefault()
							.toString());
			if (targetTrans.containsKey("description")) {
				ddDescription = targetTrans.get("description");
			}
		} catch (FileNotFoundException fnf) {
			DMLog.logD(this, "disp no dd msg file");
		} catch (IOException e) {
			DMLog.logD(this, "disp dd ioex file");
		} catch (XmlPullParserException ex) {
			DMLog.logD(this, "disp dd xmlex obj");
		} catch (Exception e) {
			DMLog.logD(this, "disp dd ex obj");
		}

		boolean limitPostpone = false;
		message.append(getString(R.string.update_dialog_content_part1))
				.append("\n\n");

		if (!TextUtils.isEmpty(ddDescription)) {
			// The description marks its line breaks with #br#.
			message.append(ddDescription.replaceAll("#br#", "\n")).append("\n\n");
		}
		
		// The stored estimate is divided by 60 with integer division, so 450 is shown as 7
		// minutes.
		message.append(getString(R.string.install_time)).append(" ")
				.append(mRegMgr.getEstimatedInstallTime() / 60).append(" ")
				.append(getString(R.string.minutes));

		LayoutInflater factory = LayoutInflater.from(this);
		final View rootLayout = factory.inflate(R.layout.alert_install_dialog,
				null);

		TextView tv = (TextView) rootLayout.findViewById(R.id.message1);
		tv.setText(message.toString());

		mSpinner = (Spinner) rootLayout.findViewById(R.id.spinner1);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this,
				R.layout.spinner_display, R.id.text1, mTimeItems);
		adapter.setDropDownViewResource(R.layout.spinner_dropdown);
		mSpinner.setAdapter(adapter);
		mSpinner.setOnItemSelectedListener(selectListener);

		// Preselect the stored postpone time, or the first entry if it is unknown
		int i = 0;
		// Example: a stored time of 10800000 ends the loop at index 1, so the second label is
		// shown; a value that matches no entry leaves i equal to the array length.
		for (; i < mTimeInMS.length; i++) {
			if (mRegMgr.getPostponeTime() == mTimeInMS[i]) {
				break;
			}
		}
		if (i >= mTimeInMS.length) {
			mSpinner.setSelection(0);
		} else {
			mSpinner.setSelection(i);
		}

		String postpone;
		if (limitPostpone) {
			try {
				int postQuota = (mService == null) ? 0 : mService
						.getPostQuota();
				postQuota = (postQuota < 0) ? 0 : postQuota;
				postpone = getString(R.string.postpone) + " (" + postQuota
						+ ")";
				if (postQuota == 0) {
					if (mPassInIntent == null) {
						mPassInIntent = new Intent();
					}
					mPassInIntent.putExtra("disableNeturalButton", true);
				}
			} catch (RemoteException e) {
				postpone = getString(R.string.postpone);
			}
			mAlertParams.mPositiveButtonText = getText(R.string.install);
			mAlertParams.mNeutralButtonText = postpone;
			mAlertParams.mNegativeButtonText = null;
		} else {
			postpone = getString(R.string.postpone);
			mAlertParams.mPositiveButtonText = getText(R.string.install);
			mAlertParams.mNeutralButtonText = postpone;
			mAlertParams.mNegativeButtonText = getText(R.string.no);

		}

		String rUpdatePriority = mRegMgr.getPackagePriority();
		// Compared case-insensitively; for priority or force packages the no button is removed,
		// leaving only install and postpone.
		if ("priority".equalsIgnoreCase(rUpdatePriority)
				|| "force".equalsIgnoreCase(rUpdatePriority)) {
			mAlertParams.mNegativeButtonText = null;
		}
		mAlertParams.mPositiveButtonListener = this;
		mAlertParams.mNegativeButtonListener = this;
		mAlertParams.mNeutralButtonListener = this;

		TextView tv2 = (TextView) rootLayout.findViewById(R.id.message2);
		tv2.setText("\n" + getText(R.string.update_dialog_content_part4));

		mAlertParams.mView = rootLayout;
		mAlertParams.mCancelable = false;
		final View view = factory.inflate(R.layout.dm_dialog_title, null);
		mAlertParams.mCustomTitleView = view;

		mRegMgr.setShowConfirmUPNextScreenOn(false);

	}

	@Override
	public void onClick(DialogInterface pDialog, int pWhich) {
		switch (pWhich) {
		case DialogInterface.BUTTON_POSITIVE:
			// mDoInstall and the resume flag are changed only when a service is bound; the resume
			// flag is cleared before install is requested.
			pDialog.cancel();
			DMNotification.clearNotification(this);
			try {
				if (mService != null) {
					mDoInstall = true;
					mRegMgr.setDLResume(false);
					mService.doInstall();
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}

			break;
		case DialogInterface.BUTTON_NEUTRAL:
			pDialog.cancel();
			// Stores the period for the selected spinner position before the service is asked to
			// postpone; for example, position 2 stores 21600000.
			mRegMgr.setPostponeTime(mTimeInMS[mSpinner
					.getSelectedItemPosition()]);
			try {
				if (mService != null) {
					mRegMgr.setDLResume(false);
					mService.doPostpone();
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}
			break;
		case DialogInterface.BUTTON_NEGATIVE:
			pDialog.cancel();
			DMNotification.clearNotification(this);
			// Set even without a service, so that onStop does not create the notification again
			// after a cancel.
			mDoInstall = true;
			try {
				if (mService != null) {
					mRegMgr.setDLResume(false);
					mService.doCancelUpdate();
				}
			} catch (RemoteException e) {
				e.printStackTrace();
			}

			break;

		default:
			break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onPause() {
		super.onPause();
		DMLog.logD(this, "ConfirmUPDialog.onPause()");
		// While the keyguard is locked the dialog stays open; otherwise the saved DMDialog
		// instance, if there is one, is dismissed.
		KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
		if (km.isKeyguardLocked() == false) {
			DMLog.logD(this, "isKeyguardLocked() false");
			closeDialog();

		} else {
			DMLog.logD(this, "isKeyguardLocked() true");
		}

	}

	private AdapterView.OnItemSelectedListener selectListener = new AdapterView.OnItemSelectedListener() {

		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int pos,
				long id) {
			DMLog.logD(ConfirmUPDialog.this, "onItemSelected(" + pos + "," + id
					+ ")");
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			DMLog.logD(ConfirmUPDialog.this, "onNothingSelected()");
		}

	};

	@Override
	protected void onStop() {
		super.onStop();
		// Leaving without install or cancel, for example after postpone or when the activity goes
		// to the background, creates the notification through DMNotification.
		if (!mDoInstall) {
			DMNotification.createNotification(this, false);
			mDoInstall = false;
		}
	}

}
