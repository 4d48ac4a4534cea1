/*
 * Activity that drives device-management sessions from a test screen. It binds two remote
 * services, one that starts sessions and one that reports session state back through a callback,
 * and shows their progress in a status text view. Binder callbacks are turned into Handler
 * messages so that all view updates happen on the main thread. While a session runs, the start
 * button is disabled, the cancel button is enabled and the Back key is held back. The options menu
 * replaces the management tree file, resets the stored session state through the registry manager
 * and then closes the screen.
 */
package com.teltario.dm;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.UserHandle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.dm.c2dm.C2DMessaging;
import com.teltario.dm.util.DMLog;
import com.teltario.dm.util.DMUtils;
import com.teltario.dmlib.vdm.PLStorage;
import com.teltario.dmlib.vdm.SessionStateObserver;
import com.teltario.dmlib.vdm.VdmEngine;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

public class DMClient extends Activity {

	private DMCRegistryManager mRegMgr;
	private IDMService mService = null;
	private IStatusNotifyRegister mSNRService = null;
	private DMServStateCallBack mDMStateCb;
	/**
	 * Client states stored through the registry manager; this activity only ever writes IDLE, when
	 * the tree is switched.
	 */
	public enum DMClientState {CONFIRM_UPDATE_DIALOG,IDLE,CONFIRM_DOWNLOAD_DIALOG,CONFIRM_ENLARGE_DIALOG};
	private TextView mPollingTV;
	private Button mDMButton;
	private Button mDMCancel;
	private Button mC2DMRegBut;
	private Button mC2DMUnregBut;
	private Button mCopySDBut;
	private Button mModifyUIBut;
	/**
	 * Set true on a STARTED state and false on COMPLETE or ABORTED; dispatchKeyEvent reads it to
	 * hold back the Back key while a session runs.
	 */
	boolean mDMSessionRunning = false;

	public DMClient() {

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	    // Only the owner user may use this screen. For other users both connection fields are
	    // nulled before finishing, so onDestroy skips unbindService for connections that were
	    // never bound.
	    if (UserHandle.myUserId() != UserHandle.USER_OWNER) {
	    	mSNRConnection = null;
	    	mConnection = null;
	        finish();
	        return;
	    }

		DMLog.logD(getClass().getSimpleName(), "========================onCreate()========================");

		mRegMgr = DMCRegistryManager.getInstance(this);
		// The callback is created before binding so it already exists when mSNRConnection
		// registers it on connect.
		mDMStateCb = new DMServStateCallBack();

		// Binding is asynchronous, and the connection callbacks and handler messages run on the
		// main thread after onCreate returns, by which time initUI has set the views they touch.
		initService();

		initUI();

		DMLog.logD(getClass().getSimpleName(), "onCreate end.....");
	}

 	/**
 	 * Binder stub handed to the status service. Its methods run on a binder thread, so each one
 	 * only packs its arguments into a Message for mHandler; errorCode is not forwarded.
 	 */
 	class DMServStateCallBack extends IDMServiceStateCallback.Stub
	{
		@Override
		public void stateChange(int sessionType, int sessionState,int errorCode) throws RemoteException {
			Message msg = new Message();
			msg.what = 3;
			msg.arg1 = sessionType;
			msg.arg2 = sessionState;
			mHandler.sendMessage(msg);
		}

		@Override
		public void notifyStatus(String status) throws RemoteException {
			Message msg = new Message();
			msg.what = 4;
			msg.obj = status;
			mHandler.sendMessage(msg);
		}
	}

 	/**
 	 * Main-thread dispatcher: what 1 and 2 enable or disable the start button, 3 renders a session
 	 * type and state pair from arg1 and arg2, 4 appends a free-text status line, and any other
 	 * code is ignored.
 	 */
 	Handler mHandler = new Handler() {
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case 1:
				mDMButton.setEnabled(true);
				break;
			case 2:
				mDMButton.setEnabled(false);
				break;
			case 3:
				updateSessionStatusMessage(msg.arg1, msg.arg2);
				break;
			case 4:
				String status = (String) msg.obj;
				updateSessionStatusMessage(status);
				break;
			}
		}
	};

	@Override
	protected void onStart() {
		DMLog.logD(getClass().getSimpleName(), "========================onStart()========================");

		super.onStart();
	}

	@Override
	protected void onResume() {
		DMLog.logD(getClass().getSimpleName(), "========================onResume========================");
		// The polling times are redrawn each time the screen returns to the foreground.
		refreshPollingTime();
		super.onResume();
	}


	@Override
	protected void onPause() {
		DMLog.logD(getClass().getSimpleName(), "========================onPause()========================");
		super.onPause();
	}


	@Override
	protected void onStop() {
		super.onStop();
		DMLog.logD(getClass().getSimpleName(), "========================onStop()========================");

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		DMLog.logD(getClass().getSimpleName(), "========================onDestroy()=========================");
		// The callback is unregistered before unbinding so the service stops calling into this
		// activity once it is gone.
		try
		{
			if(mSNRService != null)
				mSNRService.unregisterStateCallback(mDMStateCb);
		}
		catch(RemoteException e)
		{
			e.printStackTrace();
		}
		// Either connection may be null here, because onCreate clears both for non-owner users.
		if (mSNRConnection != null)
		{
			unbindService(mSNRConnection);
		}
		if (mConnection != null)
		{
			unbindService(mConnection);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Stores the newest intent so that later getIntent calls return it rather than the launch
		// intent.
		setIntent(intent);
	}

	class ButtonListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			// mService stays null until the IDMService connection completes, and becomes null
			// again if that connection drops.
			if (mService == null) {
				Toast.makeText(DMClient.this, "No Service exists", Toast.LENGTH_LONG).show();
				DMClient.this.finishActivity(-1);
			}
			switch (v.getId()) {
			case R.id.dmButton:
				try
				{
					// Engine debug logging is switched on before every client-started session
					// whenever the registry reports it as off.
					boolean openDbgLog = mRegMgr.isDMDebugable();
					if(!openDbgLog)
					{
						// Auto open debug mode if it is not open yet
						mService.setDMEngineDebugable(true);
					}
					mService.doDMSession();
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
				break;
			case R.id.dmCancel:
				try
				{
					// Cancelling goes through the status service, not through mService.
					mSNRService.cancelDMSession();
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
				TextView tvStatus = (TextView) findViewById(R.id.status);
				tvStatus.setText(tvStatus.getText() + "\nCanceling...\nit takes about 3 minutes");
				// Cancel stays disabled until the next STARTED state turns it back on.
				mDMCancel.setEnabled(false);
				break;
			case R.id.btn_c2dm_reg:
				registerC2DM();
				break;
			case R.id.btn_c2dm_unreg:
				unregisterC2DM();
				break;
			case R.id.btn_copy_sdcard:
				copyToSDcard();
				break;
			case R.id.modify_ui_dialog:
				// Implicit service intent that names only an action; whichever service declares
				// that action handles it.
				Intent i = new Intent();
				i.setAction("com.teltario.dm.modifyui.test");
				startService(i);
				break;
			}
		}
	}

	private ServiceConnection mConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {
			// This is called when the connection with the service has been
			// established, giving us the service object we can use to
			// interact with the service.
			DMLog.logD("DMClient", "DMService onServiceConnected() starts..........");
			// Converts the raw binder into the IDMService proxy that the button handlers call.
			mService = IDMService.Stub.asInterface(service);
			if(mService == null) {
				DMLog.logE(getClass().getSimpleName(), "onServiceConnected(), mService is null!");
				return;
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			mService = null;
		}

	};


	private ServiceConnection mSNRConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {
			// This is called when the connection with the service has been
			// established, giving us the service object we can use to
			// interact with the service.
			DMLog.logD("DMClient", "IStatusNotifyRegister onServiceConnected() starts..........");
			// Once the status service is reachable, the state callback is registered so that
			// session changes reach mHandler.
			mSNRService = IStatusNotifyRegister.Stub.asInterface(service);
			if(mSNRService == null) {
				DMLog.logE(getClass().getSimpleName(), "onServiceConnected(), mService is null!");
				return;
			}

			try {
				mSNRService.registerStateCallback(mDMStateCb);
			}
			catch (RemoteException ex)
			{
				DMLog.logE(getClass().getSimpleName(), ex.toString());
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			// This is called when the connection with the service has been
			// unexpectedly disconnected -- that is, its process crashed.
			DMLog.logE(getClass().getSimpleName(),"mSNRConnection onServiceDisconnected()" );
			// The unregister call is attempted on disconnect, and any RemoteException is only
			// logged before the reference is dropped.
			try {
				mSNRService.unregisterStateCallback(mDMStateCb);
			}
			catch (RemoteException ex)
			{
				DMLog.logE(getClass().getSimpleName(), ex.toString());
			}
			mSNRService = null;
		}

	};

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// The start button's enabled state serves as the "no session running" flag; while it is
		// disabled the menu is not shown.
		if (!mDMButton.isEnabled()) {

			Toast.makeText(this, "Please wait the end of DM Session",Toast.LENGTH_LONG).show();
			return false;
		}
		DMLog.logD(this, "onPrepareOptionsMenu in");
		// number only sets the display order; the item ids passed as the second argument are what
		// onOptionsItemSelected switches on.
		int number = 0;
		menu.clear();

		// Ids are not consecutive: for example, the item with id 5 loads R.raw.treetmo, and 5 is
		// then stored as the current tree.
		menu.add(0, 0, number++, "Default Tree");
		menu.add(0, 1, number++, "DEV Tree");
		menu.add(0, 2, number++, "Asus DEV Tree");
		menu.add(0, 3, number++, "TMO Mform Tree");
		menu.add(0, 5, number++, "TMO Tree");
		menu.add(0, 6, number++, "TMO Lab Tree");
		DMLog.logD(this, "onPrepareOptionsMenu out");
		return true;
	}

	public boolean onOptionsItemSelected(final MenuItem origItem)
	{
		DMLog.logD(this, "onOptionsItemSelected in");
		if (!mDMButton.isEnabled()) {
			Toast.makeText(this, "Please wait the end of DM Session",Toast.LENGTH_LONG).show();
			return false;
		}
		int tree_res = -1;
		DMLog.logD(this, "switch");
		int tree_kind = origItem.getItemId();
		switch(tree_kind)
		{
		case 0:
			tree_res = R.raw.tree;
			break;
		case 1:
			tree_res = R.raw.treedev;
			break;

		case 2:
				tree_res = R.raw.treeasusdev;
				break;
		case 3:
			tree_res = R.raw.treemform;
			break;

		case 4:
			tree_res = R.raw.treetmodev;
			break;

		case 5:
			tree_res = R.raw.treetmo;
			break;

		case 6:
			tree_res = R.raw.treetmolab;
			break;

		case 7:
			tree_res = R.raw.treetelus;
			break;

		default:
			return false;
		}
		DMLog.logD(this, "mRegMgr.getCurrentTree() != tree_kind");
		// The stored tree id is compared with the chosen item id, so choosing the tree already in
		// use changes nothing.
		if(mRegMgr.getCurrentTree() != tree_kind)
		{
			if (mSNRService == null) {
				Toast.makeText(this, "No Service exists", Toast.LENGTH_LONG).show();
				return false;
			}
			try {
				DMLog.logD(this, "mSNRService.destoryEngine();");
				// The engine is destroyed before the tree file is rewritten.
				mSNRService.destoryEngine();
				DMLog.logD(this, "DMUtils.createDMTreeFile(this, tree_res);");
				// If this throws IOException, setCurrentTree and the resets below are skipped, so
				// the stored tree id stays as it was.
				DMUtils.createDMTreeFile(this, tree_res);
				mRegMgr.setCurrentTree(tree_kind);
				Toast.makeText(this, "Tree has been update, please reboot!",Toast.LENGTH_LONG).show();
				// Resuming downloads, the retry count, the download-session flag, the client state
				// and the update-file flag are all reset so that nothing pending carries over to
				// the new tree.
				mRegMgr.setDLResume(false);
				mRegMgr.setRetryCount(0);
				mRegMgr.setStartDMDLSession(false);
				mRegMgr.setState(DMClientState.IDLE);
				mRegMgr.setHasUpdateFile(false);
				finish();
			} catch (IOException e) {
				Toast.makeText(this, "Tree Update Fail!",Toast.LENGTH_LONG).show();
				e.printStackTrace();
			} catch (RemoteException e) {
				Toast.makeText(this, "Tree Update Fail!",Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}
		}else {
			Toast.makeText(this, "Don't Need Update.",Toast.LENGTH_LONG).show();
			return false;
		}

		// Every path returns false, including a successful switch.
		return false;
	}
	private void initUI()
	{
		ButtonListener bl = new ButtonListener();
		// The layout must be set before findViewById, otherwise every lookup below returns null.
		setContentView(R.layout.main);
		mDMButton = (Button) findViewById(R.id.dmButton);
		mDMButton.setText("start DM Session");
		mDMButton.setEnabled(true);
		mDMButton.setOnClickListener(bl);

		mDMCancel = (Button) findViewById(R.id.dmCancel);
		mDMCancel.setText("cancel DM Session");
		// Cancel starts disabled; only a STARTED session state enables it.
		mDMCancel.setEnabled(false);
		mDMCancel.setOnClickListener(bl);

		mC2DMRegBut = (Button) findViewById(R.id.btn_c2dm_reg);
		mC2DMRegBut.setText("register C2DM");
		mC2DMRegBut.setOnClickListener(bl);

		mC2DMUnregBut = (Button) findViewById(R.id.btn_c2dm_unreg);
		mC2DMUnregBut.setText("unregister C2DM");
		mC2DMUnregBut.setOnClickListener(bl);

		mCopySDBut = (Button) findViewById(R.id.btn_copy_sdcard);
		mCopySDBut.setText("Copy To SDcard");
		mCopySDBut.setOnClickListener(bl);

		mModifyUIBut = (Button) findViewById(R.id.modify_ui_dialog);
		mModifyUIBut.setText("Modify UI");
		mModifyUIBut.setOnClickListener(bl);

		mPollingTV = (TextView) findViewById(R.id.tv_polling_time);
	}
	private void initService() {
		DMLog.logD(this, "bind IDMService");
		// Services are bound by implicit intent using the AIDL interface name. A failed bind is
		// only logged, which leaves mService or mSNRService null; the click and menu handlers
		// check for that.
		if(!bindService(new Intent(IDMService.class.getName()),mConnection, Context.BIND_AUTO_CREATE))
		{
			DMLog.logE(getClass().getSimpleName(), "onCreate(), bind service fail!");
		}
		else // Only bind IStatusNotifyRegister after bind DMService is successful
		{
			DMLog.logD(this, "bind IStatusNotifyRegister");
			if(!bindService(new Intent(IStatusNotifyRegister.class.getName()),mSNRConnection, Context.BIND_AUTO_CREATE))
			{
				DMLog.logE(getClass().getSimpleName(), "onCreate(), bind service fail!");

			}
		}
	}

	/**
	 * Appends a line and never clears the existing text.
	 */
	private void updateSessionStatusMessage(String status)
    {
        TextView tv = (TextView)findViewById(R.id.status);
        tv.setText(tv.getText() + "\n" + status);
    }

    /**
     * Maps ordinal ints back to session type and state. An unknown type gives no prefix, and an
     * unknown state adds no word and leaves the buttons untouched. For example, a DM type with
     * STARTED clears the view and shows "DM Session Started", while a DL start appends its line
     * without clearing.
     */
    private void updateSessionStatusMessage(int type, int state)
    {
        StringBuffer str = new StringBuffer();
        if(type == SessionStateObserver.SessionType.DM.ordinal())
            str.append("DM Session ");
        else if(type == SessionStateObserver.SessionType.DL.ordinal())
            str.append("DL Session ");

        if(state == SessionStateObserver.SessionState.STARTED.ordinal()) {
            str.append("Started");
            mDMButton.setEnabled(false);
            mDMCancel.setEnabled(true);
            mDMSessionRunning = true;
            refreshPollingTime();
		}
        else if(state == SessionStateObserver.SessionState.COMPLETE.ordinal()) {
            str.append("Completed");
            mDMButton.setEnabled(true);
            mDMCancel.setEnabled(false);
            mDMSessionRunning = false;
		}
        else if(state == SessionStateObserver.SessionState.ABORTED.ordinal()) {
            str.append("Aborted");
            mDMButton.setEnabled(true);
            mDMCancel.setEnabled(false);
            mDMSessionRunning = false;
		}
        TextView tv = (TextView)findViewById(R.id.status);
        // Only the start of a DM session clears the status view, so the lines of a following DL
        // session stay together with it.
        if((type == SessionStateObserver.SessionType.DM.ordinal()) && (state == SessionStateObserver.SessionState.STARTED.ordinal())) {
        	tv.setText("");
		}
        tv.setText(tv.getText() + "\n" + str.toString());
    }

    @Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// Only the key-down of Back is consumed while a session runs. Every other key, and every
		// key when no session runs, goes to the default dispatch.
		if (mDMSessionRunning == true)
		{
			if (event.getAction() == KeyEvent.ACTION_DOWN)
			{
	        	switch (event.getKeyCode())
	        	{
	            	case KeyEvent.KEYCODE_BACK:
	            		DMLog.logD(this, "KEYCODE_BACK down");
	                    TextView tv = (TextView)findViewById(R.id.status);
	        	        tv.setText(tv.getText() + "\nPlease wait");
	            		return true;
	        	}
			}
		}
    	return super.dispatchKeyEvent(event);
    }

    private void registerC2DM() {
		Log.d("DMClient", "===== registerC2DM");
		// Starts C2DM registration through the library helper with this app's sender account.
		C2DMessaging.register(this, "push.sender@mail.example");
	}

	private void unregisterC2DM() {
		Log.d("DMClient", "===== unregisterC2DM");

		Intent intent = new Intent("com.google.android.c2dm.intent.UNREGISTER");
		// The "app" extra carries a PendingIntent, which identifies this package to the C2DM
		// service.
		intent.putExtra("app", PendingIntent.getBroadcast(this, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
		startService(intent);
	}

	private void copyToSDcard() {

		FileInputStream in = null;
		FileOutputStream out = null;


		// When external storage is not mounted, the method does nothing and shows no message.
		if(Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
		{
			File sdFile = new File("/sdcard/conn_error_record.txt");
			try
			{
				in = VdmEngine.getStorage().openInputStream(PLStorage.ItemType.CONN_ERROR);
				out = new FileOutputStream(sdFile);

				byte[] bt = new byte[1024 * 4];
				int count;
				// The file is copied in 4 KB chunks, and the loop ends when read returns 0 or -1.
				while((count = in.read(bt)) > 0)
				{
					out.write(bt, 0, count);
				}
			}
			catch(FileNotFoundException fnfe)
			{
				Toast.makeText(this, "Not find Error connection file!!",Toast.LENGTH_LONG).show();
				return;
			}
			catch(IOException IOE)
			{
				Toast.makeText(this, "Error!!",Toast.LENGTH_LONG).show();
				return;
			}
	        finally
	        {
	            // Both streams are closed whichever way the copy ended. The success toast is
	            // reached only when the copy and both closes finish without error, because every
	            // failure path returns early with its own toast.
	            try {
					if(in != null)
							in.close();
					if(out != null)
						out.close();
				} catch (IOException e) {
					Toast.makeText(this, "close Error!!",Toast.LENGTH_LONG).show();
					return;
				}

	        }

			Toast.makeText(this, "copy to SD card successfully!!",Toast.LENGTH_LONG).show();
		}
	}

	private void refreshPollingTime()
	{
		// The next poll is shown as the last poll time plus the interval; for example, a last poll
		// at 1,000,000 ms with an interval of 3,600,000 ms shows the date at 4,600,000 ms.
		// Long.MAX_VALUE as the interval prints "none".
		long lastPollingTime = mRegMgr.getLastFotaPollingTime();
		StringBuilder sb = new StringBuilder();
		sb.append("Last Polling Time: ");
		sb.append(new Date(lastPollingTime).toString()).append("\n");
		sb.append("Next Polling Time: ");
		if (mRegMgr.getFotaPollingInterval() != Long.MAX_VALUE)
			sb.append(new Date(mRegMgr.getFotaPollingInterval() + lastPollingTime).toString());
		else
			sb.append("none");
		this.mPollingTV.setText(sb.toString());
	}

}
