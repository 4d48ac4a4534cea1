package com.teltario.dm;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.teltario.dm.util.DMLog;

public class ConfirmUpdateNotification extends Activity {
	private static final String TAG = "ConfirmUpdateNotification";
	
	private IDMService mService = null;
	
	/**
     * Bind to the DMService, so we can communicate with it through AIDL.
     */
    private void bindDMService() {
    	// The connection arrives on this (main) thread after onCreate returns, so nothing waits
    	// for it here; onServiceConnected carries on. DMService answers a bind only for its AIDL
    	// action.
    	Intent intent = new Intent(IDMService.class.getName());
    	intent.setClass(getApplicationContext(), DMService.class);
    	bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Unbind from the DMService.
     */
    private void unBindDMService() {
        unbindService(mConnection);
    }
    
    private ServiceConnection mConnection = new ServiceConnection() {
    	public void onServiceConnected(ComponentName className, IBinder service) {
    		DMLog.logD("DMClient", "onServiceConnected() starts..........");
    		mService = IDMService.Stub.asInterface(service);
    		if (mService == null) {
    			DMLog.logE(this.getClass().getSimpleName(), "onServiceConnected(), mService is null!");
    		}
    		// Only this action opens the confirm-update dialog. The activity finishes in every case
    		// and shows nothing itself.
    		if ("cm.asus.dm.fumo.notification".equals(getIntent().getAction())) {
    			try {
    				mService.showConfirmUpdateDialog(true);
    			} catch (RemoteException e) {
    				e.printStackTrace();
    			}
    		}
    		finish();
    	}

    	public void onServiceDisconnected(ComponentName className) {
    		// mService is cleared when the service process goes away.
    		mService = null;
    	}
    };
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
    	Log.i(TAG, "===================== onCreate =======================");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		
		bindDMService();
	}
	
	@Override
	protected void onResume(){
		Log.i(TAG, "===================== onResume =======================");
		super.onResume();
	}
	
	@Override
    protected void onStop() {
        // Pairs with the bind made in onCreate.
        unBindDMService();
    	super.onStop();

    }
}
