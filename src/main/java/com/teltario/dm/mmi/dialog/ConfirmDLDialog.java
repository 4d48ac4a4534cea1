/*
 * Asks the user whether to download an update package and passes the answer to the service and the
 * registry. customSetupDialog reads the name, size, description and priority from the service's
 * download descriptor. When the service gives none, it reads them from the registry and a stored
 * description file instead. It then builds the message and the button set from these values.
 * onResume starts a 30-second timer that cancels the dialog, and onPause, any button press or a
 * cancel stops it. Yes starts the download and No abandons the session; leaving any other way
 * makes onStop post a notification for downloading later.
 */
package com.teltario.dm.mmi.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ScrollView;
import android.widget.TextView;

import com.teltario.dm.DMCRegistryManager;
import com.teltario.dm.DMClient;
import com.teltario.dm.DMDLNotification;
import com.teltario.dm.R;
import com.teltario.dm.RBDownloadDescriptor;
import com.teltario.dm.util.DMLog;
import com.teltario.dm.util.DMUtils;
import com.teltario.dmlib.fumo.MultiTransParser;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import org.xmlpull.v1.XmlPullParserException;

public class ConfirmDLDialog extends DMDialog implements DialogInterface.OnCancelListener {

    /**
     * This registry supplies the fallback descriptor values. It also stores the client state, the
     * Wi-Fi auto-download choice and the user's consent.
     */
    DMCRegistryManager mRegMgr = DMCRegistryManager.getInstance(this);

    private CheckBox mWifiAutoDL;   
    private RBDownloadDescriptor mRBDd;
    /**
     * mDoDownload and mAbortDownload record whether Yes or No was pressed. onStop reads them to
     * decide whether a reminder notification is needed.
     */
    private boolean mDoDownload = false;
    private boolean mAbortDownload = false;
    private TimerThread timer_task;
    /**
     * This declaration hides any inherited field of the same name, so references to mTimer in this
     * class reach this java.util.Timer.
     */
    private Timer mTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The checkbox is looked up after super.onCreate, and its initial state comes from the
        // saved Wi-Fi auto-download setting.
        mWifiAutoDL = (CheckBox) this.findViewById(R.id.wifi_auto_dl_chbox);
        mWifiAutoDL.setChecked(mRegMgr.getWifiAutoDL());
    }

    @Override
    protected void onResume() {
        DMLog.logD(this, "ConfirmDLDialog.onResume() --> creater timer");
        super.onResume();
        // A new daemon timer is created on every resume because a cancelled java.util.Timer cannot
        // schedule again. If 30 seconds pass without input, the task cancels the dialog.
        mTimer = new Timer(true);
        timer_task = new TimerThread(this);
        mTimer.schedule(timer_task, 30 * 1000); // 30 sec
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        DMLog.logD(this, "ConfirmDLDialog.onPause()");
        // Stopping the timer here keeps it from firing on a dialog that is no longer in front.
        cancelTimer();
        closeDialog();
    }
    
    @Override
    void customSetupDialog() {    
        try {
            // A RemoteException is ignored and leaves mRBDd null, which selects the registry
            // branch below.
            mRBDd = mService == null? null : mService.getDLDescriptor();
        } catch (RemoteException e) {
        }
        double ddSize;
        String ddName;
        String ddDescription;
        String ddPriority;
        if (mRBDd != null) {
            // Converts bytes to megabytes, so 5,767,168 bytes gives 5.5.
            ddSize = (double)mRBDd.size / 1024 / 1024;
            ddName = mRBDd.field[3];
            ddDescription = "";
            // When field[6] is non-empty, it is unescaped and parsed for the default locale's
            // text, such as "en_US". Any failure is only logged and leaves the description empty.
            if (mRBDd.field[6] != null && !"".equals(mRBDd.field[6])) {
                try {
                    InputStream inputStream = new ByteArrayInputStream(DMUtils.unescape(mRBDd.field[6]).getBytes());
                    HashMap<String, String> targetTrans = MultiTransParser.parse(inputStream, Locale.getDefault().toString());
                    if (targetTrans.containsKey("description")) {
                        ddDescription = targetTrans.get("description");
                    }
                } catch (FileNotFoundException e) {
                    DMLog.logD(this, "disp no dd msg obj");
                } catch (IOException e) {
                    DMLog.logD(this, "disp dd ioex obj");
                } catch (XmlPullParserException e) {
                    DMLog.logD(this, "disp dd xmlex obj");
                } catch (Exception e) {
                    DMLog.logD(this, "disp dd ex obj");
                }
            }
            ddPriority = mRBDd.getPriority();
            
        } else {
            ddSize = (double)mRegMgr.getDLTotalSize() / 1024 / 1024;
            ddName = mRegMgr.getDLName();
            ddDescription = "";
            try {
               
                // In the registry branch the description comes from a file in app storage. If that
                // file doesn't exist, the FileNotFoundException branch leaves the description
                // empty.
                HashMap<String, String> targetTrans = MultiTransParser.parse(this.openFileInput("fota_dd_des_content.xml"), Locale.getDefault().toString());
                if (targetTrans.containsKey("description")) {
                    ddDescription = targetTrans.get("description");
                }
            } catch (FileNotFoundException e) {
                DMLog.logD(this, "disp no dd msg perf");
            } catch (IOException e) {
                DMLog.logD(this, "disp dd ioex perf");
            } catch (XmlPullParserException e) {
                DMLog.logD(this, "disp dd xmlex perf");
            } catch (Exception e) {
                DMLog.logD(this, "disp dd ex perf");
            }
            ddPriority = mRegMgr.getPackagePriority();
        }
        if (ddDescription == null) {
            ddDescription = "";
        }
        
        StringBuilder message = new StringBuilder();        
        // Groups thousands and keeps at most two decimals, so 1536.256 becomes "1,536.26".
        String sSize = new DecimalFormat("###,###,###.##").format(ddSize);

        message.append(this.mContext.getString(R.string.download_dialog_content_part1));

        StringBuilder message2 = new StringBuilder();
        message2.append(ddName);
        message2.append(" (");
        message2.append(sSize);
        message2.append(" MB)\n");
        
        StringBuilder message3 = new StringBuilder();
        if (!"".equals(ddDescription)) {
        	// The text marks line breaks with "#br#", and these are turned into real newlines.
        	message3.append(ddDescription.replaceAll("#br#", "\n"));
        	message3.append("\n\n");
        }
     
        
        LayoutInflater factory = LayoutInflater.from(this);
        View titleView = factory.inflate(R.layout.dm_dialog_title, null);
        mAlertParams.mCustomTitleView = titleView;
        View textView = factory.inflate(R.layout.alert_download_dialog, null);
        TextView tv = (TextView) textView.findViewById(R.id.confirm_download_text);
        tv.setText(message);
        TextView tv2 = (TextView) textView.findViewById(R.id.confirm_download_text_2);
        tv2.setText(message2);    
        TextView tv3 = (TextView) textView.findViewById(R.id.confirm_download_text_3);        
        ConnectivityManager cm = (ConnectivityManager) this.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, neither connection note is added. On a mobile connection the
        // Wi-Fi auto-download checkbox is hidden, the scroll area gets a 10-unit bottom margin,
        // and the mobile note is added; any other network type gets the Wi-Fi note.
        NetworkInfo info = cm.getActiveNetworkInfo();
        if (info != null) {
            String networkType = info.getTypeName();
            if ("MOBILE".equalsIgnoreCase(networkType)) {
                CheckBox chBox = (CheckBox) textView.findViewById(R.id.wifi_auto_dl_chbox);
                chBox.setVisibility(View.GONE);
                ScrollView mainScroll = (ScrollView) textView.findViewById(R.id.ScrollView01);
                ViewGroup.MarginLayoutParams layoutParams =  (ViewGroup.MarginLayoutParams) mainScroll.getLayoutParams();
                layoutParams.setMargins(0, 0, 0, 10);
                mainScroll.setLayoutParams(layoutParams);
                message3.append(this.mContext.getString(R.string.download_dialog_content_part3));                 
            } else {
            	message3.append(this.mContext.getString(R.string.download_dialog_content_part3_wifi));           	                  
            }       
        }
        tv3.setText(message3);
        
        mAlertParams.mView = textView;       
        mAlertParams.mCancelable = false;
        mAlertParams.mPositiveButtonText = getText(R.string.confirm_download_btn_Yes);
        mAlertParams.mPositiveButtonListener = this;
        mAlertParams.mOnCancelListener = this;

        //priority
        if ("force".equalsIgnoreCase(ddPriority)) {
            mAlertParams.mNegativeButtonText = null;
            mAlertParams.mNeutralButtonListener = this;
            mAlertParams.mNeutralButtonText = getText(R.string.btn_text_later);
        } else if ("priority".equalsIgnoreCase(ddPriority)) {
            mAlertParams.mNegativeButtonText = null;
            mAlertParams.mNeutralButtonText = null;
        } else {
            mAlertParams.mNegativeButtonListener = this;
            mAlertParams.mNegativeButtonText = getText(R.string.confirm_download_btn_No);
            mAlertParams.mNeutralButtonListener = this;
            mAlertParams.mNeutralButtonText = getText(R.string.btn_text_later);
        }
    }

    /**
     * Cancels both the pending task and the timer. Repeated calls, such as a button press followed
     * by onCancel, have no further effect because both cancel methods ignore later calls. Both
     * fields are null until onResume has run.
     */
    public void cancelTimer() {
    	DMLog.logD(this, "cancelTimer");
        timer_task.cancel();
        mTimer.cancel();     // Terminates this timer
    }
    
    @Override
    public void onClick(DialogInterface pDialog, int pWhich) {
        
        // Runs before any branch, so the timeout cannot cancel the dialog while the choice is
        // being handled.
        cancelTimer(); //Note: This method cancels all scheduled tasks. 
        switch (pWhich) {
        case DialogInterface.BUTTON_POSITIVE:
            // On Yes, the client is marked idle and mDoDownload is set so onStop posts no
            // reminder. The service is then asked to download, and the checkbox value and the
            // user's consent are saved.
            mRegMgr.setState(DMClient.DMClientState.IDLE);
            mDoDownload = true;
            DMDLNotification.clearNotification(this);
            
            try {
                if(mService != null) {
                     mService.doDownload(); 
                }
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }
            
            mRegMgr.setWifiAutoDL(mWifiAutoDL.isChecked());
            mRegMgr.setAutoDLByUser(true);
            pDialog.cancel();           
            break;
        case DialogInterface.BUTTON_NEUTRAL:
            // Later leaves both flags false, so onStop will post the reminder notification.
            pDialog.cancel();
            break;
            
        case DialogInterface.BUTTON_NEGATIVE:
            // On No, mAbortDownload is set, the notification is cleared, and the service is asked
            // to cancel the session with 401.
            mRegMgr.setState(DMClient.DMClientState.IDLE);
            mAbortDownload = true;
            //Clear visible download notification.
            DMDLNotification.clearNotification(this);
            
            try {
                if (mService != null) {
                    mService.doCancelDMSession(401);
                }
            } catch (RemoteException ex) {
                ex.printStackTrace();
            }    
            pDialog.cancel();
            break;        
        }       
    }

    /**
     * Registered as the cancel listener in customSetupDialog, so any cancel that reaches it,
     * including the timer's, also stops the timer.
     */
    public void onCancel(DialogInterface dialog) {
        DMLog.logD(this, "ConfirmDLDialog.onCancel()");
        cancelTimer();
    }

    protected void onStop() {
        super.onStop();

        // A notification for starting the download later is created only when neither Yes nor No
        // was chosen, for example after Later, the timeout or a pause.
        if (!mDoDownload && !mAbortDownload) {
            //Create visible download notification for user to re-download FOTA package.
            DMDLNotification.createNotification(this, false);
            mDoDownload = false;
            mAbortDownload = false;
        }
    }

    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
   
    /**
     * A timer task that cancels the given dialog when it fires. It runs on the timer's own thread,
     * not on the UI thread.
     */
    class TimerThread extends TimerTask {
        
        DialogInterface mDialog;
        
        public TimerThread(DialogInterface pDialog) {

            mDialog = pDialog;
        }

        public void run() {
            DMLog.logD(this, "start TimerThread");
            mDialog.cancel();
        }
    }
    
}
