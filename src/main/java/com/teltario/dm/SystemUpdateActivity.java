/*
 * Screen that shows the last update-check time, the last update time and the build number, with a
 * button that asks DMService for an update check. On creation it binds two services. The
 * IDMService connection starts a DM session at once when the registry is in a confirm-update or
 * confirm-download state. The status-register connection subscribes DMServStateCallBack, whose
 * state reports become numbered messages for mHandler; the handler locks or unlocks the button,
 * toggles the progress bar and refreshes the check time. Users other than the owner get no
 * bindings, and the screen finishes immediately.
 */
package com.teltario.dm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.provider.Settings;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.teltario.dm.util.DMLog;
import com.teltario.dm.util.DMUtils;
import com.teltario.dmlib.vdm.SessionStateObserver;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SystemUpdateActivity extends Activity implements View.OnClickListener {

    private Button mButton;
    private ProgressBar mProgress;
    private View mSeparate;
    private DMCRegistryManager mRegMgr;
    private IDMService mService = null;
    private IStatusNotifyRegister mSNRService = null;
    private DMServStateCallBack mDMStateCb = new DMServStateCallBack();
    /**
     * Error code from the most recent stateChange call.
     */
    private int lastError = -1;
    /**
     * Stays true until the check button is pressed. While it is true, status refreshes record no
     * check time, so opening the screen keeps the stored last-check time.
     */
    private boolean isInitStage = true;

    /**
     * Message codes: 1 locks the button and shows progress; 2 hides progress, unlocks the button
     * and schedules 3; 3 refreshes the check-time status; 4 unlocks; 5 locks. Posting here moves
     * the callback's updates onto the thread that created the activity, where views may be
     * touched.
     */
    Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message pMsg) {

            super.handleMessage(pMsg);
            switch (pMsg.what) {
                case 1:
                    mButton.setEnabled(false);
                    startProgress();
                    break;
                case 2:
                    stopProgress();
                    mButton.setEnabled(true);
                    break;
                case 3:
                    setFotaStatus();
                    break;
                case 4:
                    mButton.setEnabled(true);
                    break;
                case 5:
                    mButton.setEnabled(false);
                    break;
            }
        }
    };

    private ServiceConnection mConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            DMLog.logD("SystemUpdateActivity", "DMService onServiceConnected() starts..........");
            mService = IDMService.Stub.asInterface(service);
            if (mService == null) {
                DMLog.logE("SystemUpdateActivity", "onServiceConnected(), mService is null!");
                return;
            }
            else {
                // A pending confirm dialog means the client was mid-flow, so a DM session starts
                // as soon as the service is available.
                if (mRegMgr.getState() == DMClient.DMClientState.CONFIRM_UPDATE_DIALOG
                        || mRegMgr.getState() == DMClient.DMClientState.CONFIRM_DOWNLOAD_DIALOG) {
                    try {
                        mService.doDMSession();
                    } catch (RemoteException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            DMLog.logD("SystemUpdateActivity", "onServiceDisconnected(), mService set to null!");
            mService = null;
        }
    };

    private ServiceConnection mSNRConnection = new ServiceConnection() {

        public void onServiceConnected(ComponentName className, IBinder service) {
            DMLog.logD("DMClient", "IStatusNotifyRegister onServiceConnected() starts..........");
            mSNRService = IStatusNotifyRegister.Stub.asInterface(service);
            if (mSNRService == null) {
                DMLog.logE("SystemUpdateActivity", "onServiceConnected(), mService is null!");
                return;
            }
            else {
                try {
                    // Registers the shared callback once bound; onDestroy and
                    // onServiceDisconnected unregister the same object.
                    mSNRService.registerStateCallback(mDMStateCb);
                } catch (RemoteException ex) {
                    DMLog.logE(this.getClass().getSimpleName(), ex.toString());
                }
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            DMLog.logE("SystemUpdateActivity", "mSNRConnection onServiceDisconnected()");
            try {
                mSNRService.unregisterStateCallback(mDMStateCb);
            } catch (RemoteException ex) {
                DMLog.logE(this.getClass().getSimpleName(), ex.toString());
            }
            mSNRService = null;
        }
    };

    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        // The connections are nulled so that onDestroy skips unbindService for a user that never
        // bound them.
        if (UserHandle.myUserId() != UserHandle.USER_OWNER) {
            mSNRConnection = null;
            mConnection = null;
            finish();
        } else {

            // mRegMgr must be set before binding, because onServiceConnected reads its state.
            mRegMgr = DMCRegistryManager.getInstance(this);

            initService();
            initUi();
        }

    }

    /**
     * Builds the whole screen and reassigns the view fields. Every value shown is read again from
     * mRegMgr, the system properties and the system settings, so a second call only redraws the
     * screen.
     */
    private void initUi() {
        setContentView(R.layout.system_update_activity);
        mProgress = (ProgressBar) findViewById(R.id.progressbar01);
        mSeparate = findViewById(R.id.top_divider);

        // Set Last check time
        long lastUpdateTime = mRegMgr.getLastUpdateCheckTime();
        setDateDisplayString(this, lastUpdateTime, R.id.check_update_content_time);

        // Set Last update time
        long lastTime = mRegMgr.getLastUpdateTime();
        setDateDisplayString(this, lastTime, R.id.update_content_time);        

        setBuildNumber();

        mButton = (Button) findViewById(R.id.check_fw);
        mButton.setText(R.string.check_for_update);
        mButton.setEnabled(true);

        mButton.setOnClickListener(this);
        
        DMUtils.inflateOriginalLayout(this, getLayoutInflater(), R.layout.system_update_activity);
        DMUtils.updateColorfulTextView(this, R.color.actionbar_background,
                R.id.textViewColorful);
        // On first creation isInitStage is still true, so nothing is recorded here. After a button
        // press, a rebuild on configuration change stamps the current time as the check time.
        setFotaStatus();
    }

    protected void onDestroy() {
        super.onDestroy();
        DMLog.logD(this, "========================onDestroy()=========================");
        // Services are released only when the activity is finishing, not when it is destroyed for
        // recreation.
        if (this.isFinishing()) {
            try {
                if (mSNRService != null)
                    mSNRService.unregisterStateCallback(mDMStateCb);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            if (mSNRConnection != null) {
                unbindService(mSNRConnection);
            }
            if (mConnection != null) {
                unbindService(mConnection);
            }
        }
    }

    public boolean onPrepareOptionsMenu(Menu pMenu) {
        int idx = 0;
        DMLog.logD(this, "onPrepareOptionsMenu in");
        pMenu.clear();

        // The menu is cleared and rebuilt on each preparation, so the check mark reflects the
        // stored Wi-Fi auto-download flag.
        pMenu.add(Menu.NONE, 1, idx++, getString(R.string.wifi_auto_dl_chbox)).setCheckable(true).setChecked(mRegMgr.getWifiAutoDL());
        return true;
    }

    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case 1:
                boolean nowFlag = mRegMgr.getWifiAutoDL();
                item.setChecked(!nowFlag);
                mRegMgr.setWifiAutoDL(!nowFlag);
                // Also records in the registry that the user chose this setting.
                mRegMgr.setAutoDLByUser(true);
                break;
        }
        return true;
    }

    private void setFotaStatus() {
        if (mRegMgr.getDLResume() ||
                mRegMgr.getState() == DMClient.DMClientState.CONFIRM_UPDATE_DIALOG
                || mRegMgr.getState() == DMClient.DMClientState.CONFIRM_DOWNLOAD_DIALOG) {
            reportErrorStatusMessage();
        } else {
            reportErrorStatusMessage();
        }
    }

    private void initService() {
            DMLog.logD("SystemUpdateActivity", "bind IDMService");
            // The status-register bind is tried only when the IDMService bind succeeds. A failed
            // bind is logged, and the screen is still built.
            if (!bindService(new Intent(IDMService.class.getName()), mConnection, Context.BIND_AUTO_CREATE)) {
            DMLog.logE("SystemUpdateActivity", "onCreate(), bind service fail!");
        } else {
            DMLog.logD("SystemUpdateActivity", "bind IStatusNotifyRegister");
            if (!bindService(new Intent(IStatusNotifyRegister.class.getName()), mSNRConnection,
                    Context.BIND_AUTO_CREATE)) {
                DMLog.logE("SystemUpdateActivity", "onCreate(), bind service fail!");
            }
        }

    }
    private void startProgress() {
        mProgress.setVisibility(View.VISIBLE);
        mSeparate.setVisibility(View.GONE);
    }

    private void stopProgress() {
        mProgress.setVisibility(View.GONE);
        mSeparate.setVisibility(View.VISIBLE);

        // Message 3 follows 300 ms after the progress bar hides and refreshes the check time.
        mHandler.sendEmptyMessageDelayed(3, 300);
    }

    private void reportErrorStatusMessage() {
        // After the first button press, each status refresh stores the current time as the last
        // check and shows it in the check-time view.
        if( ! isInitStage ){
            long nowTime = saveCheckTime();
            setDateDisplayString(SystemUpdateActivity.this ,nowTime,R.id.check_update_content_time);
        }
    }

    /**
     * Maps a session type and state, given as enum ordinals, to handler messages; other types and
     * states are ignored. DM STARTED sends 1, and DM COMPLETE or ABORTED sends 2, with 3 following
     * 300 ms later. DL STARTED locks the button (5) and refreshes the status after 300 ms. DL
     * COMPLETE unlocks (4), and DL ABORTED sends 2 and then 4.
     */
    private void updateSessionStatusMessage(int pSessionType, int pSessionState) {
        // Only report DM and DL.
        if (pSessionType == SessionStateObserver.SessionType.DM.ordinal()) {
            if (pSessionState == SessionStateObserver.SessionState.STARTED.ordinal()) {
                mHandler.sendEmptyMessage(1);
            }
            else if (pSessionState == SessionStateObserver.SessionState.COMPLETE.ordinal()) {
                mHandler.sendEmptyMessage(2);
            }
            else if (pSessionState == SessionStateObserver.SessionState.ABORTED.ordinal()) {
                mHandler.sendEmptyMessage(2);
            }
        }
        else if (pSessionType == SessionStateObserver.SessionType.DL.ordinal()) {
            if (pSessionState == SessionStateObserver.SessionState.STARTED.ordinal()) {
                DMLog.logHighlightD(this, "DL STARTED");
                mHandler.sendEmptyMessage(5);
                mHandler.sendEmptyMessageDelayed(3, 300);
            }
            else if (pSessionState == SessionStateObserver.SessionState.COMPLETE.ordinal()) {
                mHandler.sendEmptyMessage(4);
            }
            else if (pSessionState == SessionStateObserver.SessionState.ABORTED.ordinal()) {
                mHandler.sendEmptyMessage(2);
                mHandler.sendEmptyMessage(4);
            }
        }

    }

    /**
     * Starts DMService with the uiQuery action. isInitStage is cleared only if startService did
     * not throw, and from then on status refreshes record the check time.
     */
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.check_fw:
            try {
                Intent intent = new Intent(this, DMService.class);
                intent.setAction("com.teltario.dm.DMService.uiQuery");
                startService(intent);
                isInitStage = false;
            } catch (Exception e) {
                e.printStackTrace();
            }
            break;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilding re-inflates the layout and sets the button enabled again until the next state
        // message.
        initUi();
    }
    /**
     * Shows lastTime as the system date pattern followed by a time. For example, a time of 14:05
     * appears as "14:05" under the 24-hour setting and as "2:05 PM" otherwise, in an English
     * locale.
     */
    private void setDateDisplayString(Context context,long lastTime, int id){
        String hourFormat;
        String hourTime = "";
        String lastCheckTime;
        Date now = new Date(lastTime);
        DateFormat format = getSystemDateFormat(context);
        lastCheckTime = format.format(now);
        if ("24".equals(Settings.System.getString(getContentResolver(),
                Settings.System.TIME_12_24))) {
               hourFormat = "HH:mm";
        }else {
            hourFormat = "h:mm a";
        }
        DateFormat dateFormat = new SimpleDateFormat(hourFormat);
        hourTime = dateFormat.format(now);
        lastCheckTime = lastCheckTime + " " + hourTime;
        TextView textView = (TextView) findViewById(id);
        textView.setText(lastCheckTime);
    }

    private void setBuildNumber(){
        String amaxVersion = SystemProperties.get("ro.build.app.version");
        String buildNumber;
        // SystemProperties.get returns an empty string for an unset property, so the second line
        // appears only when the property has a value.
        if (amaxVersion.isEmpty()) {
            buildNumber = Build.DISPLAY;
        } else {
            buildNumber = Build.DISPLAY + "\n" + amaxVersion;
        }
        TextView textView = (TextView) findViewById(R.id.build_number_content);
        textView.setText(buildNumber);
    }

    /**
     * Stores and returns the same timestamp, so the displayed value and the stored value match.
     */
    private long saveCheckTime() {
        long nowTime = System.currentTimeMillis();
        mRegMgr.setLastUpdateCheckTime(nowTime);
        return nowTime;
    }

    /**
     * Builds a SimpleDateFormat from the system date-format setting. A null or empty setting falls
     * back to month-day-year with dashes.
     */
    private DateFormat getSystemDateFormat(Context context) {
        String format = Settings.System.getString(context.getContentResolver(),
                Settings.System.DATE_FORMAT);
        if (format == null || "".equals(format)) {
            format = "MM-dd-yyyy";
        }
        return new SimpleDateFormat(format);
    }


    /**
     * AIDL callback stub registered with IStatusNotifyRegister. Its methods may run off the UI
     * thread, which is why stateChange only queues handler messages.
     */
    class DMServStateCallBack extends IDMServiceStateCallback.Stub {

        public DMServStateCallBack() {
            super();
        }

        @Override
        public void stateChange(int sessionType, int sessionState, int pErrorCode)
        throws RemoteException {
            updateSessionStatusMessage(sessionType, sessionState);
            lastError = pErrorCode;
        }

        /**
         * Status text is ignored by this screen.
         */
        @Override
        public void notifyStatus(String pMessage) throws RemoteException {
        }
    }
}
