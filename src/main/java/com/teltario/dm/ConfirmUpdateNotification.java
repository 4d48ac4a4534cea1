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
    	// Binding runs on a new thread; onCreate does not return until onServiceConnected has set
    	// mService.
    	new Thread(){
    		public void run(){
            	Intent intent = new Intent();
    	        intent.setClass(getApplicationContext(), DMService.class);
    	        bindService(intent, mConnection, Context.BIND_AUTO_CREATE);
    		}
    	}.start();

        //wait for bindService() completed
        while (true) {
            if (mService != null) {
                break;
            }
            try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
        }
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
		// Only this action opens the confirm-update dialog. The activity finishes in every case
		// and shows nothing itself.
		if ( "cm.asus.dm.fumo.notification".equals(this.getIntent().getAction()) ){
			try {
    			mService.showConfirmUpdateDialog(true);
    		} catch (RemoteException e) {
    			e.printStackTrace();
    		}
		}
		finish();
	}
	
	@Override
    protected void onStop() {
        // Pairs with the bind made in onCreate.
        unBindDMService();
    	super.onStop();

    }
}
