package com.teltario.dm.util;

import android.app.Dialog;
import android.app.StatusBarManager;
import android.content.Context;
import android.os.CountDownTimer;
import android.widget.Button;

import com.android.internal.app.AlertActivity;
import com.teltario.dm.DMCRegistryManager;
import com.teltario.dm.mmi.dialog.DMDialog;

import java.util.ArrayList;

/**
 * UIAlertDialogTimer
 * 
 * This class serves {@link DMDialog}, it gives a time
 * control of {@link DMDialog}.
 * mMaxTimeMillis<br>
 * Set the max time to show {@link DMDialog}.
 * it will close {@link DMDialog} after the max limit. <br>
 * mMinTimeMillis<br>
 * Set the min time to show {@link DMDialog}.
 * it will enable {@link DMDialog}'s button after the min limit.
 * 
 */
public class UIAlertDialogTimer {
	private int mMaxTimeMillis = -1;
	private int mMinTimeMillis = -1;
	private DialogDismissTimer mDlgTimer;
	private ButtonEnableTimer  mBtnTimer;
	private Context mContext = null;
	private DMCRegistryManager mRegMgr;
	
	/**
	 * UIAlertDialogTimer
	 * 
	 * @param pUIAlertDialog
	 *            DMDialog
	 * @param pMaxTimeMillis
	 *            time for closing {@link DMDialog}
	 * @param pMinTimeMillis
	 *            time for enabling {@link DMDialog}'s Button
	 * 
	 *            {@link #start()} runs {@link DialogDismissTimer} only for
	 *            mMaxTimeMillis > 0 and {@link ButtonEnableTimer} only for
	 *            mMinTimeMillis > 0.
	 */
	public UIAlertDialogTimer(DMDialog pUIAlertDialog, int pMaxTimeMillis,
			int pMinTimeMillis) {
		// The dialog is also used as the Context for the registry lookup and the status bar
		// service.
		mContext = pUIAlertDialog;
		mRegMgr = DMCRegistryManager.getInstance(mContext);
		mMaxTimeMillis = pMaxTimeMillis;
		mMinTimeMillis = pMinTimeMillis;
		// Both timers are built even when their limit is not positive, and start() decides which
		// ones run. The ButtonEnableTimer constructor reads the positive button's text, so that
		// button must already exist when this object is created.
		mDlgTimer = new DialogDismissTimer(pUIAlertDialog, mMaxTimeMillis);
		mBtnTimer = new ButtonEnableTimer(pUIAlertDialog, mMinTimeMillis);
	}

	private boolean isBtnEnableTimerAlive() {
		return mBtnTimer.isAlive;
	}

	private boolean isDlgDismissTimerAlive() {
		return mDlgTimer.isAlive;
	}

	/**
	 * Start calling this method if {@link DMDialog} starts to show.
	 */
	public void start() {
		// isAlive is set only after start() and cleared only in onFinish(). A second start()
		// during a countdown therefore does not restart it.
		if (mMaxTimeMillis > 0 && !isDlgDismissTimerAlive()) {
			mDlgTimer.start();
			mDlgTimer.isAlive = true;
		}
		if (mMinTimeMillis > 0) {
			if (!isBtnEnableTimerAlive()) {
				mBtnTimer.start();
				mBtnTimer.isAlive = true;
				// The status bar is only disabled while the button countdown runs.
				// ButtonEnableTimer.onFinish() undoes it when the registry flag is still set.
				if(mRegMgr.getUIAlertLockScreen()) {
					lockScreenDisplay();
				}
			}
		}
	}
	
	/**
	 * CountDownTimer.cancel() does not call onFinish(), so isAlive stays true and a later start()
	 * will not restart a cancelled timer. A cancelled button countdown gives the status bar back
	 * here, as its onFinish() would.
	 */
	public void cancelTimer() {
		if (isDlgDismissTimerAlive()) {
			mDlgTimer.cancel();
		}
		if (isBtnEnableTimerAlive()) {
			mBtnTimer.cancel();
			releaseLockScreen();
		}
	}

	/**
	 * Gives the status bar back when the registry flag is set. Clearing the flag keeps the next
	 * alert from disabling the status bar unless the flag is set again.
	 */
	private void releaseLockScreen() {
		if(mRegMgr.getUIAlertLockScreen()) {
			unlockScreenDisplay();
			mRegMgr.setPushNoticeDisplayTime(0);
			mRegMgr.setUIAlertLockScreen(false);
		}
	}

	/**
	 * Disables status bar features until unlockScreenDisplay() passes DISABLE_NONE.
	 */
	private void lockScreenDisplay() {
		((StatusBarManager) mContext.getSystemService(Context.STATUS_BAR_SERVICE)).disable(31522816);
	}
	private void unlockScreenDisplay() {
		((StatusBarManager) mContext.getSystemService(Context.STATUS_BAR_SERVICE)).disable(StatusBarManager.DISABLE_NONE);
	}
	/**
	 * DialogDismissTimer
	 */
	class DialogDismissTimer extends CountDownTimer {
		private AlertActivity mDlg;
		private Runnable mDlgDismissCallback;
		private boolean isAlive;

		/**
		 * DialogDismissTimer
		 * 
		 * @param dlg
		 *            AlertActivity
		 * @param millisInFuture
		 *            The number of millis in the future from the call to
		 *            {@link #start()} until the countdown is done and
		 *            {@link #onFinish()} is called.
		 */
		public DialogDismissTimer(AlertActivity dlg, long millisInFuture) {
			// Ticks every second only for logging. The dismiss happens in onFinish().
			super(millisInFuture, 1000/* comes up every second */);
			mDlg = dlg;
		}

		@Override
		public void onFinish() {
			DMLog.logD(this, "========== DialogDismissTimer is finish ==========");
	
			if (mMaxTimeMillis > 0) {
				mDlg.dismiss();
	
				if (mDlgDismissCallback != null) {
					// The callback runs on a new thread rather than the timer's thread, so it must
					// not touch views directly.
					Thread notifyThread = new Thread(mDlgDismissCallback);
					notifyThread.start();
				}
			}
			isAlive = false;
		}

		@Override
		public void onTick(long millisUntilFinished) {
			DMLog.logD(this, "========== DialogDismissTimer is alive ========== "
					+ millisUntilFinished);
		}

		public void setOnFinishCallback(Runnable mDlgDismissCallback) {
			this.mDlgDismissCallback = mDlgDismissCallback;
		}

	}

	/**
	 * ButtonEnableTimer
	 */
	class ButtonEnableTimer extends CountDownTimer {
		private ArrayList<Button> mBtnList;
		private boolean isAlive;
		private String mPositiveButtonText;
		private DMDialog mDlg;
		private Runnable mBtnEnableCallback;
		
		/**
		 * ButtonEnableTimer
		 * 
		 * @param dlg
		 *            DMDialog control system alert dialog.
		 * @param millisInFuture
		 *            The number of millis in the future from the call to
		 *            {@link #start()} until the countdown is done and
		 *            {@link #onFinish()} is called.
		 */
		public ButtonEnableTimer(DMDialog dlg, long millisInFuture) {
			super(millisInFuture, 1000 /* comes up every second */);
			mDlg = dlg;
			mPositiveButtonText = (String) mDlg.getButton(Dialog.BUTTON_POSITIVE).getText();
			DMLog.logD(UIAlertDialogTimer.this, "mPositiveButtonText: " + mPositiveButtonText, true);
			// Drops any earlier countdown suffix so labels do not stack; for example, "OK( 5 )"
			// becomes "OK".
			if(mPositiveButtonText.indexOf("(") != - 1) {
				mPositiveButtonText = mPositiveButtonText.substring(0, mPositiveButtonText.indexOf("("));
			}
			mBtnList = new ArrayList<Button>();
			initBtnList();
			for (int i = 0; i < mBtnList.size(); i++) {
				// With no minimum time the buttons keep their current enabled state.
				if (mMinTimeMillis > 0) {
					mBtnList.get(i).setEnabled(false);
				}
			}
		}

		@Override
		public void onFinish() {
			DMLog.logD(UIAlertDialogTimer.this, "=========== ButtonEnableTimer is finish ===========", true);
			// The final label keeps the suffix, showing "( 0 )" once the buttons enable.
			mDlg.getButton(Dialog.BUTTON_POSITIVE).setText(mPositiveButtonText + "( " + 0 + " )");
			for (int i = 0; i < mBtnList.size(); i++) {
				mBtnList.get(i).setEnabled(true);
			}
			if(mBtnEnableCallback != null) {
				Thread callbackthread = new Thread(mBtnEnableCallback);
				callbackthread.start();
			}
			releaseLockScreen();
			isAlive = false;
		}

		@Override
		public void onTick(long millisUntilFinished) {
			// Integer division truncates, so 9500 ms left shows "OK( 9 )".
			mDlg.getButton(Dialog.BUTTON_POSITIVE).setText(mPositiveButtonText + "( "
					+ (millisUntilFinished / 1000) + " )");
			DMLog.logD(UIAlertDialogTimer.this, "=========== ButtonEnableTimer is alive =========== " + millisUntilFinished, true);
		}

		/**
		 * Buttons are collected in positive, negative, neutral order, and absent ones are skipped.
		 */
		private void initBtnList() {
			if (mDlg.getButton(Dialog.BUTTON_POSITIVE) != null) {
				mBtnList.add(mDlg.getButton(Dialog.BUTTON_POSITIVE));
			}

			if (mDlg.getButton(Dialog.BUTTON_NEGATIVE) != null) {
				mBtnList.add(mDlg.getButton(Dialog.BUTTON_NEGATIVE));
			}

			if (mDlg.getButton(Dialog.BUTTON_NEUTRAL) != null) {
				mBtnList.add(mDlg.getButton(Dialog.BUTTON_NEUTRAL));
			}
		}

	}
	
	/**
	 * With no maximum time the dismiss timer never runs, so the callback is not stored.
	 */
	public void setDialogDismissCallback(Runnable pRunnable) {
		if(mMaxTimeMillis > 0) {
			this.mDlgTimer.setOnFinishCallback(pRunnable);
		}
	}
}
