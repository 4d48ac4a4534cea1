/*
 * Implements the FUMO callbacks that decide whether a firmware package is downloaded and
 * installed, based on package priority, free disk space, network type and user settings.
 * confirmDownload records the descriptor in the service and the registry. It then either returns
 * true so the download proceeds, or sets a confirm state, posts a notification and returns false.
 * confirmUpdate checks the downloaded file and follows the same pattern through showConfirmUpdate.
 * executeUpdate shows a non-cancelable progress dialog on its own thread, resets client state and
 * runs the install through the service. Subclasses override the protected showConfirm methods, and
 * getFumoHandler picks the subclass by name from configuration.
 */
package com.teltario.dm.fumoHandler;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemProperties;
import android.text.TextUtils;
import android.view.WindowManager;
import android.widget.Toast;

import com.teltario.dm.DMCRegistryManager;
import com.teltario.dm.DMClient.DMClientState;
import com.teltario.dm.DMConfig;
import com.teltario.dm.DMNotification;
import com.teltario.dm.DMService;
import com.teltario.dm.DMStorage;
import com.teltario.dm.R;
import com.teltario.dm.RBDownloadDescriptor;
import com.teltario.dm.util.DMLog;
import com.teltario.dm.util.DMUtils;
import com.teltario.dmlib.vdm.DownloadDescriptor;
import com.teltario.dmlib.vdm.VdmException;
import com.teltario.dmlib.vdm.fumo.FumoHandler;
import com.teltario.dmlib.vdm.fumo.VdmFumo;
import com.teltario.dmlib.vdm.fumo.VdmFumoUpdateResult;
import com.teltario.dmlib.vdm.fumo.VdmFumoUpdateResult.ResultCode;

import java.io.File;
import java.util.List;

public class DefaultFumoHandler implements FumoHandler {

    protected DMService mService;
    protected DMCRegistryManager mRegMgr;
    protected RBDownloadDescriptor mDownDescriptor;
    /**
     * Download size as an int; -1 means unset, and confirmUpdate resets it to -1 once the file is
     * complete.
     */
    protected int mDLTotalSize = -1;
    /**
     * Priority string from the descriptor; only "critical" and "force" (any case) change behavior,
     * and null matches neither.
     */
    protected String mPackagePriority = null;
    protected int mEstimatedInstallTime;
    /**
     * Created and shown on the dialog thread in executeUpdate, and cancelled there only when the
     * update does not succeed.
     */
    public ProgressDialog mPowerOffProgressDialog;

    public DefaultFumoHandler(DMService pService) {
        mService = pService;
        mRegMgr = DMCRegistryManager.getInstance(mService);
    }

    /**
     * Returns true only for critical priority, after clearing the next-screen-on confirm flag and
     * showing a toast. Otherwise it shows the dialog only if SystemUpdateActivity is on top, posts
     * the download notification, stores CONFIRM_DOWNLOAD_DIALOG and returns false.
     */
    @SuppressWarnings("deprecation")
    protected boolean showConfirmDownload() {
        DMLog.logD(this.getClass().getSimpleName(), "check priority");
        DMUtils.waitforCall();
        if ("critical".equalsIgnoreCase(mPackagePriority)) {
            mRegMgr.setShowConfirmUPNextScreenOn(false);
            DMLog.logD(this.getClass().getSimpleName(), "critical update package");
            Toast.makeText(mService, R.string.start_to_download, Toast.LENGTH_LONG).show();
            return true;
        } else {
            DMLog.logD(this.getClass().getSimpleName(), "NOT critical update package");
            if ("com.teltario.dm.SystemUpdateActivity".equals(getTopActivityName())) {
                mService.showConfirmDownloadUI();
            }
            mService.prepareDLNotification(true);
            mRegMgr.setState(DMClientState.CONFIRM_DOWNLOAD_DIALOG);
            return false;
        }
    }

    /**
     * Asks the user to confirm enlarging the OTA partition when there isn't enough space to download.
     */
    protected boolean showConfirmEnlarge() {
        // Clears the resume and download-session flags so they are not left set while the client
        // waits in CONFIRM_ENLARGE_DIALOG.
        setDLResume(false);
        mRegMgr.setStartDMDLSession(false);
        mService.prepareEnlargeNotification(true);
        if ("com.teltario.dm.SystemUpdateActivity".equals(getTopActivityName())) {
            mService.showConfirmEnlargeDialog();
        }
            mRegMgr.setState(DMClientState.CONFIRM_ENLARGE_DIALOG);
        // Only a forced package with the screen off schedules a retry. Cancelling the same
        // PendingIntent first keeps a single pending alarm, and the retry time is also saved in
        // the registry.
        if (!mService.getIsScreenOn()
                && "force".equalsIgnoreCase(mPackagePriority)) {
            AlarmManager alarm = (AlarmManager)mService.getSystemService(mService.ALARM_SERVICE);
            Intent postIntent = new Intent("com.teltario.dm.DMService.executeenlarge");
            PendingIntent pendIntent = PendingIntent.getService(mService, 0, postIntent, 0);
            alarm.cancel(pendIntent);
            // retry in 3 hours
            long nextPostTime = System.currentTimeMillis()
                    + 10800000L;
            mRegMgr.setNextPostTime(nextPostTime);
            alarm.set(AlarmManager.RTC_WAKEUP, nextPostTime, pendIntent);
        }
        return false;
    }

    /**
     * Saves the descriptor first, so size and priority are stored even when the method returns
     * early for lack of space.
     */
    @SuppressWarnings("deprecation")
    @Override
    public boolean confirmDownload(DownloadDescriptor pDownDescriptor, VdmFumo pVdmFumo) {

        DMLog.logD(this.getClass().getSimpleName(), "===== confirmDownload() of DMService.. =====");

        DMLog.logD(this.getClass().getSimpleName(), "save state");
        mDownDescriptor = new RBDownloadDescriptor(pDownDescriptor.size, pDownDescriptor.field);
        mService.setDLDescriptor(mDownDescriptor);
        mDLTotalSize = (int) pDownDescriptor.size;
        mPackagePriority = mDownDescriptor.getPriority();
        mEstimatedInstallTime = mDownDescriptor.getEstimatedInstallTime();
        saveDescriptorToReg();

        // The space check runs twice: after the first failure the cache is cleared and space is
        // checked again. Only then does a system property choose between asking to enlarge the
        // partition (value 1) and cancelling the session with OUT_OF_MEMORY_FOR_DOWNLOAD.
        if (!DMUtils.isEnoughDiskSpaceToDownload(pDownDescriptor.size)) {
            DMLog.logW(this, "no space for download try to delete update file");
            DMUtils.clearCache();
            if (!DMUtils.isEnoughDiskSpaceToDownload(pDownDescriptor.size)) {
                DMLog.logE(this, "no space for download abort.");
                if (SystemProperties.getInt("sys.asus.ota.partition", 0) == 1) {
                    return showConfirmEnlarge();
                } else {
                    mService.doCancelDMSession(ResultCode.OUT_OF_MEMORY_FOR_DOWNLOAD);
                    DMLog.logE(
                            this,
                            "pVdmFumo.triggerReportSession(VdmFumoUpdateResult.ResultCode.OUT_OF_MEMORY_FOR_DOWNLOAD);");
                    return false;
                }
            }
        }

        ConnectivityManager connectivityManager = (ConnectivityManager)
        mService.getSystemService(mService.CONNECTIVITY_SERVICE);
        NetworkInfo info = connectivityManager.getActiveNetworkInfo();
        // netType stays null when there is no active network, which matches neither WIFI nor
        // ETHERNET below, so the confirm path runs.
        String netType = null;
        if (info != null) {
            netType = info.getTypeName();
            DMLog.logD(this, "info.getTypeName() = " + info.getTypeName());
        }

        // When this debug property is true, every call goes to the confirm path and the network
        // checks are skipped.
        boolean bShowConfirmDialogFlag = SystemProperties.getBoolean("debug.dm.showconfirmdl", false);
        if (bShowConfirmDialogFlag) {
            return showConfirmDownload();
        }

        // On WIFI or ETHERNET the download starts without UI when both auto-download settings are
        // on or the priority is force. For example, a "normal" package on wifi with auto-download
        // off goes to showConfirmDownload, which returns false. Any other network always takes the
        // confirm path, though a critical package still returns true there.
        if (!"WIFI".equalsIgnoreCase(netType)
                && !"ETHERNET".equalsIgnoreCase(netType)) {
            return showConfirmDownload();
        } else {
            if (mRegMgr.getWifiAutoDL() && mRegMgr.getAutoDLByUser()) {
                return showConfirmDownloadWithoutUi();
            } else {
                if ("force".equalsIgnoreCase(mPackagePriority)) {
                    return showConfirmDownloadWithoutUi();
                }
                return showConfirmDownload();
            }
        }
    }

    /**
     * Returns true with no prompt and no state change; used for the auto-download cases.
     */
    private boolean showConfirmDownloadWithoutUi() {
        DMLog.logD(this, "wifi update package comes.");
        return true;
    }

    /**
     * Same split as showConfirmDownload: critical returns true after a toast. Otherwise it posts
     * the notification, sets CONFIRM_UPDATE_DIALOG, shows the dialog if SystemUpdateActivity is on
     * top, and returns false.
     */
    @SuppressWarnings("deprecation")
    protected boolean showConfirmUpdate() {
        if ("critical".equalsIgnoreCase(mPackagePriority)) {
            DMLog.logD(this, "confirmUpdate critical update package");
            Toast.makeText(mService, R.string.start_to_upgrade, Toast.LENGTH_LONG).show();
            return true;
        } else {
            DMLog.logD(this, "confirmUpdate not critical update package");

            DMNotification.createNotification(mService, true);
            mRegMgr.setState(DMClientState.CONFIRM_UPDATE_DIALOG);
            if ("com.teltario.dm.SystemUpdateActivity".equals(getTopActivityName())) {
                mService.showConfirmUpdateUI();
            }

            // For a forced package with the screen off, schedules the executeupdate service intent
            // as a retry, replacing any earlier alarm with the same intent.
            if (!mService.getIsScreenOn()
                    && "force".equalsIgnoreCase(mPackagePriority)) {
                AlarmManager alarm = (AlarmManager) mService
                        .getSystemService(mService.ALARM_SERVICE);
                Intent postIntent = new Intent("com.teltario.dm.DMService.executeupdate");
                PendingIntent pendIntent = PendingIntent.getService(mService, 0, postIntent, 0);
                alarm.cancel(pendIntent);
                // retry in 3 hours
                long nextPostTime = System.currentTimeMillis()
                        + 10800000L;
                mRegMgr.setNextPostTime(nextPostTime);
                alarm.set(AlarmManager.RTC_WAKEUP, nextPostTime, pendIntent);
            }
            return false;
        }
    }

    /**
     * Returns false when the package path is empty, when reading it throws VdmException, or when
     * the delta file named by DMStorage is missing. The existence check uses DMStorage's name, not
     * the path from pVdmFumo.
     */
    @Override
    public boolean confirmUpdate(VdmFumo pVdmFumo) {
        DMLog.logD(this, "===== confirmUpdate =====");
        try {
            if (TextUtils.isEmpty(pVdmFumo.getUpdatePkgPath())) {
                DMLog.logE(this, "pVdmFumo.getUpdatePkgPath() = " + pVdmFumo.getUpdatePkgPath());
                return false;
            } else {
                File f = new File(DMStorage.getDeltaFullName());
                if (!f.exists()) {
                    DMLog.logE(this, "update file not exist");
                    return false;
                }
            }
        } catch (VdmException e) {
            DMLog.logE(this, "confirmUpdate() catched exception = "
                          + e.getMessage());
            e.printStackTrace();
            return false;
        }
        // With the file in place, marks it present, clears the resume flag and the stored total
        // size (-1), and sets the confirm-on-next-screen-on flag.
        mRegMgr.setHasUpdateFile(true);
        setDLResume(false);
        mDLTotalSize = -1;
        mRegMgr.setDLTotalSize(mDLTotalSize);
        mRegMgr.setShowConfirmUPNextScreenOn(true);

        mService.cancelProgressNotification();
        return showConfirmUpdate();
    }

    /**
     * The battery check comes first, so with low battery nothing is changed and NOT_ACCEPTABLE is
     * returned without a dialog.
     */
    @Override
    public VdmFumoUpdateResult executeUpdate(String pUpdateInfo, VdmFumo pVdmFumo) {

        if (!mService.isBatteryEnough()) {
            mService.showBatteryNotEnoughUI();
            return new VdmFumoUpdateResult(VdmFumoUpdateResult.ResultCode.NOT_ACCEPTABLE, false);
        }
        // The dialog gets its own thread with a Looper, because a Dialog needs one on the thread
        // that creates it. The thread lives until a failed update cancels the dialog there.
        final HandlerThread dialogThread = new HandlerThread("PowerOffProgressDialog");
        dialogThread.start();
        final Handler dialogHandler = new Handler(dialogThread.getLooper());
        dialogHandler.post(new Runnable() {  
        public void run() {  
        mPowerOffProgressDialog = new ProgressDialog(mService, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        mPowerOffProgressDialog.setTitle(mService.getText(R.string.dlg_title_checking));
        mPowerOffProgressDialog.setMessage(mService.getText(R.string.dlg_msg_checking));
        mPowerOffProgressDialog.setIndeterminate(true);
        mPowerOffProgressDialog.setCancelable(false);
        mPowerOffProgressDialog.getWindow().setType(WindowManager.LayoutParams.TYPE_KEYGUARD_DIALOG);
        // framework bool resource 17891343
        if(!mService.getResources().getBoolean(17891343)){
            mPowerOffProgressDialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_BLUR_BEHIND); 
        }
        mPowerOffProgressDialog.show();
        }  
        });  
        // State is reset to IDLE, and postpone counts and the update-file flag are cleared before
        // the install runs, so they stay cleared whatever the result.
        mRegMgr.setState(DMClientState.IDLE);
        mRegMgr.clearPostponeTimes();
        mRegMgr.setHasUpdateFile(false);
        mService.cancelProgressNotification();

        DMLog.logD(this.getClass().getSimpleName(), "===== executeUpdate ===== " + pUpdateInfo);

        // CLIENT_ERROR is only the initial value. update_Process replaces it and may return null,
        // which the log handles and which takes the non-success path below.
        ResultCode ret = ResultCode.CLIENT_ERROR;
        boolean bSyncUpdate = false;

        String updatePath = DMStorage.getDeltaFullName();

        DMUtils.waitforCall();
        ret = mService.update_Process(updatePath);

        DMLog.logD(this, "update result: " + (ret == null ? "NULL" : ret.name()));

        // These two results show the failure dialog and set the sync flag returned in the result;
        // other failures only close the progress dialog.
        if (ret == ResultCode.CLIENT_ERROR || ret == ResultCode.FW_UP_CORRUPT) {
            DMLog.logD(this, "CLIENT_ERROR || FW_UP_CORRUPT");
            mService.showFirmwareUpdateFailAlertDialog();
            bSyncUpdate = true;
        }
        // On SUCCESSFUL the dialog is left showing and its thread keeps running.
        if (ret != ResultCode.SUCCESSFUL){
            // queued after the dialog's creation on its thread, which then ends
            dialogHandler.post(new Runnable() {
                public void run() {
                    mPowerOffProgressDialog.cancel();
                    dialogThread.quit();
                }
            });
        }
        return new VdmFumoUpdateResult(ret, bSyncUpdate);
    }

    public void saveDescriptorToReg() {
        mRegMgr.setDLTotalSize(mDLTotalSize);
        mRegMgr.setPackagePriority(mPackagePriority);
        // The estimated time is written only when positive, so zero or a negative value leaves the
        // stored one unchanged.
        if (mEstimatedInstallTime > 0) {
            DMLog.logE(this, "=================  3. mEstimatedInstallTime = "
                    + mEstimatedInstallTime);
            mRegMgr.setEstimatedInstallTime(mEstimatedInstallTime);
        }
    }

    /**
     * Refills the in-memory size from the registry; the field stays -1 until this or
     * confirmDownload runs.
     */
    public void readDLTotalSizefromReg() {
        mDLTotalSize = mRegMgr.getDLTotalSize();
    }

    public void readPackagePriorityfromReg() {
        mPackagePriority = mRegMgr.getPackagePriority();
    }

    public void setDLResume(boolean resume) {
        mRegMgr.setDLResume(resume);
    }

    public boolean getDLResume() {
        return mRegMgr.getDLResume();
    }

    /**
     * Loads the class named by DMConfig within this package and calls its constructor that takes a
     * DMService, so ctx must be a DMService. Any reflection failure, including a ctx of the wrong
     * type, is rethrown as VdmException with the original message.
     */
    public static DefaultFumoHandler getFumoHandler(Context ctx) throws VdmException {
        try {
            return (DefaultFumoHandler) Class
                    .forName("com.teltario.dm.fumoHandler." + DMConfig.getFumoHandlerName())
                    .getConstructor(DMService.class).newInstance(ctx);
        } catch (Exception e) {
            e.printStackTrace();
            throw new VdmException(e.getMessage());
        }
    }

    /**
     * Returns the class name of the top activity of the most recent task, or null when the task
     * info or its top activity is absent. Callers compare it with SystemUpdateActivity to decide
     * whether to show a dialog directly.
     */
    private String getTopActivityName() {
        String topname = null;
        ActivityManager activityManager = (ActivityManager)
                mService.getSystemService(mService.ACTIVITY_SERVICE);
        List<RunningTaskInfo> runningTaskInfo = activityManager.getRunningTasks(1);

        if (runningTaskInfo != null && runningTaskInfo.get(0) != null &&
                runningTaskInfo.get(0).topActivity != null) {
            DMLog.logD(this, "Top Activity:"
                    + runningTaskInfo.get(0).topActivity.getClassName());
            topname = runningTaskInfo.get(0).topActivity.getClassName();
        }
        return topname;
    }
}
