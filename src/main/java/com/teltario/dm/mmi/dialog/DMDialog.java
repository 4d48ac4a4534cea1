/*
 * Base activity for the device-management dialogs. onCreate takes the IMmiCallback binder from the
 * launching intent, fetches the alert descriptor from it, lets the subclass fill mAlertParams in
 * customSetupDialog, and then builds the alert. onStart applies intent flags that start the
 * timeout timer, disable or hide buttons, or save the instance in a static slot so that
 * closeDialog can dismiss it from other code. The descriptor, timer and saved instance are static,
 * so all dialogs in the process share them.
 */
package com.teltario.dm.mmi.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;

import com.android.internal.app.AlertActivity;
import com.teltario.dm.DMCRegistryManager;
import com.teltario.dm.DMService;
import com.teltario.dm.IMmiCallback;
import com.teltario.dm.R;
import com.teltario.dm.UIAlertParaDescriptor;
import com.teltario.dm.util.DMLog;
import com.teltario.dm.util.UIAlertDialogTimer;

public abstract class DMDialog extends AlertActivity implements
		DialogInterface.OnClickListener {
	protected DMCRegistryManager mRegMgr;
	protected Context mContext = null;
	protected Intent mPassInIntent;
	protected IMmiCallback mService = null;
	protected static UIAlertParaDescriptor mUAPd;
	/**
	 * Static, so onCreate resets it to null before this dialog can start its own timer; setupTimer
	 * starts no timer while this is non-null.
	 */
	protected static UIAlertDialogTimer mTimer;
	protected boolean misStartTimer = true;
	/**
	 * Cleared when any dialog finishes, through freeDialogInstance.
	 */
	private static DMDialog mDialogInstance;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = this;
		mPassInIntent = getIntent();
		mRegMgr = DMCRegistryManager.getInstance(this);

		// Keep the dialog open when the user touches outside of it.
		getWindow().setCloseOnTouchOutside(false);
		// Defaults that customSetupDialog in a subclass may override.
		mAlertParams.mCancelable = false;
		mAlertParams.mNegativeButtonText = getString(R.string.no);

		IBinder iBinder = mPassInIntent.getIBinderExtra("mmicallback");
		// An intent without a binder of this type finishes the activity without building a dialog.
		if (iBinder instanceof IMmiCallback) {
			mService = (IMmiCallback) iBinder;
			mTimer = null;
			// Runs during onCreate, so the alert and its buttons exist before onStart reaches
			// them.
			getDialog();
		} else {
			DMLog.logE("DMDialog", "error type of mService --> finish this");
			finish();
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		if (mPassInIntent != null) {
			// Check if set TIMER
			if (mPassInIntent.getBooleanExtra("setupTimer", false)) {
				setupTimer();
			}

			if (mPassInIntent.getBooleanExtra("disableNativeButton", false)) {
				// These calls run in onStart, after setupAlert has run in onCreate, so getButton
				// finds the created buttons.
				getButton(DialogInterface.BUTTON_NEGATIVE).setEnabled(false);
			}
			if (mPassInIntent.getBooleanExtra("disableNeturalButton", false)) {
				getButton(DialogInterface.BUTTON_NEUTRAL).setEnabled(false);
			}
			// Save the Object
			if (mPassInIntent.getBooleanExtra("saveInstance", false)) {
				mDialogInstance = this;
			}

			if (mPassInIntent.getBooleanExtra("displayNativeButton", false)) {
				getButton(DialogInterface.BUTTON_NEGATIVE).setVisibility(
						View.GONE);
			}

		}
	}

	// Dismisses the saved dialog instance, if any.
	public static void closeDialog() {
		if (mDialogInstance != null) {
			DMLog.logD("DMDialog", "closeDialog() --> " + mDialogInstance);
			mDialogInstance.dismiss();
		}
	}

	private void freeDialogInstance() {
		if (mDialogInstance != null) {
			mDialogInstance = null;
		}
	}
	
	@Override
	public void finish() {
		freeDialogInstance();
		super.finish();
	}

	@Override
	public void finishActivity(int requestCode) {
		freeDialogInstance();
		super.finishActivity(requestCode);
	}

	public void getDialog() {
		String positiveButtonText = getString(R.string.yes);
		try {
			// If the call fails, no descriptor is used, as without a service.
			mUAPd = (mService == null) ? null
					: mService.getUIAlertParaDescriptor();
		} catch (RemoteException e) {
			e.printStackTrace();
			mUAPd = null;
		}
		// An empty positive text in the descriptor keeps the default yes label.
		if (mUAPd != null
				&& !TextUtils.isEmpty(mUAPd.mPositiveButtonText)) {
			positiveButtonText = mUAPd.mPositiveButtonText;
		}

		mAlertParams.mCancelable = false;
		mAlertParams.mPositiveButtonText = positiveButtonText;
		mAlertParams.mPositiveButtonListener = this;
		// customSetupDialog runs after the defaults are set and before setupAlert, so subclass
		// changes to mAlertParams replace the defaults and take effect.
		customSetupDialog();
		setupAlert();
	}

	public Button getButton(int whichButton) {
		return mAlert.getButton(whichButton);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	public void setupTimer() {
		if (mUAPd == null) {
			DMLog.logD(this, "Error @ setupTimer, mUAPd is null\n");
		} else if (mTimer != null) {
			DMLog.logD(this, "Timer has set\n");
		} else {
			DMLog.logD(
					this,
					"================================\n"
							+ "(mMaxTime, mMinTime) : (" + mUAPd.mMaxTime
							+ ", " + mUAPd.mMinTime + ")"
							+ "\n================================");

			// Descriptor times are multiplied by 1000 to give milliseconds; for example, 30
			// becomes 30000.
			mTimer = new UIAlertDialogTimer(this, mUAPd.mMaxTime * 1000, mUAPd.mMinTime * 1000);
			mTimer.setDialogDismissCallback(new Runnable() {

				@Override
				public void run() {
					try {
						if (mService != null) {
							mService.notifyUIAlertDialogResult(
									DMService.UIAlertResult.TIMOUT.ordinal(),
									-1, false, null);
						}
					} catch (RemoteException ex) {
						ex.printStackTrace();
					}

				}

			});
			mTimer.start();
		}
	}

	abstract void customSetupDialog();

}
