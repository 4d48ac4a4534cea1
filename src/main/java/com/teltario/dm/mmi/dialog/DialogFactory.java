/*
 * Starts the dialog activity that matches a DMService.DialogId ordinal, passing the IMmiCallback
 * binder and the flags that DMDialog reads in onCreate and onStart. The timer flag defaults to
 * true and is switched off for the confirmation, firmware result, battery, error report and
 * enlarge dialogs.
 */
package com.teltario.dm.mmi.dialog;

import android.content.Intent;
import android.os.IBinder;

import com.teltario.dm.DMService;
import com.teltario.dm.IMmiCallback;

public class DialogFactory {
	private IMmiCallback mMmiService = null;
	private DMService mDMService = null;

	public DialogFactory(IMmiCallback pService, DMService pContext) {
		mMmiService = pService;
		mDMService = pContext;
	}

	// Closes any saved running dialog before starting the new one.
	public void createDMDialog(int dialogId, boolean saveInstance) {
		Intent intent = new Intent();
		// Needed because the activity is started from the DMService context, which is not an
		// activity.
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("mmicallback", (IBinder) mMmiService);
		intent.putExtra("setupTimer", true);
		intent.putExtra("saveInstance", saveInstance);

		// An id outside the enum range throws ArrayIndexOutOfBoundsException here; an enum value
		// that has no case reaches the Error in default.
		switch (DMService.DialogId.values()[dialogId]) {
		case CONFIRM_DOWNLOAD:
			intent.setClass(mDMService, ConfirmDLDialog.class);
			intent.putExtra("setupTimer", false);
			break;
		case CONFIRM_UPDATE:
			intent.setClass(mDMService, ConfirmUPDialog.class);
			intent.putExtra("setupTimer", false);
			// Disable the negative button when the postpone quota is used up
			intent.putExtra("disableNativeButton", mDMService.getPostQuota() <= 0);
			break;
		case UI_ALERT_DISPLAY:
			intent.setClass(mDMService, AlertDisplayDialog.class);
			intent.putExtra("displayNativeButton", true);
			intent.putExtra("setupTimer", true);
			break;
		case UI_ALERT_CONFIRM:
			intent.setClass(mDMService, AlertConfirmDialog.class);
			break;
		case UI_ALERT_SINGLE_CHOICE:
			intent.setClass(mDMService, AlertSingleChoiceDialog.class);
			break;
		case UI_ALERT_MULTIPLE_CHOICE:
			intent.setClass(mDMService, AlertMultiChoiceDialog.class);
			break;
		case UI_ALERT_INPUT:
			intent.setClass(mDMService, AlertInputDialog.class);
			break;
		case UI_ALERT_TIME_INPUT:
			intent.setClass(mDMService, AlertInputTimeDialog.class);
			break;
		case UI_ALERT_DATE_INPUT:
			intent.setClass(mDMService, AlertInputDateDialog.class);
			break;
		case UI_ALERT_FIRMWARE_UPGRADE_FAIL:
			intent.setClass(mDMService, AlertFirmwareUpgradeFail.class);
			intent.putExtra("setupTimer", false);
			break;
		case UI_ALERT_BATTERY_NOT_ENOUGH:
			intent.setClass(mDMService, AlertBatteryDialog.class);
			intent.putExtra("setupTimer", false);
			break;
		case UI_ALERT_FIRMWARE_UPGRADE_SUCCESS:
			intent.setClass(mDMService, AlertFirmwareUpgradeSuccess.class);
			intent.putExtra("setupTimer", false);
			break;
		case UI_ALERT_FOTA_ERROR_REPORT:
			intent.setClass(mDMService, AlertFotaErrorReportDialog.class);
			intent.putExtra("setupTimer", false);
			break;
		case CONFIRM_ENLARGE:
			intent.setClass(mDMService, ConfirmEnlargeDialog.class);
			intent.putExtra("setupTimer", false);
			break;
		default:
			throw new java.lang.Error(getClass().getSimpleName()
					+ ".java: The dialogId is dismatch in createDMDialog().");
		}

		// Dismisses the previously saved dialog, if there is one, before the new one starts; the
		// new dialog saves itself only later, in its onStart.
		DMDialog.closeDialog();

		mDMService.startActivity(intent);

	}
}
