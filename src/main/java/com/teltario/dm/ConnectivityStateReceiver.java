/*
 * Starts DMService work when connectivity changes. It resumes a pending download unless an update
 * confirmation is waiting. When no download is resuming, the boot delay flag is clear and the last
 * FOTA poll failed, it starts a poll on mobile or Wi-Fi. mDetailedState keeps the state seen by
 * this instance's previous broadcast, so a repeated state does not poll twice.
 */
package com.teltario.dm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.teltario.dm.util.DMLog;

public class ConnectivityStateReceiver extends BroadcastReceiver {
	private DMCRegistryManager mRegMgr;
	private NetworkInfo.DetailedState mDetailedState;

    @Override
    public void onReceive(Context ctx, Intent intent) {
        DMLog.logD(this, "ConnectivityStateReceiver:onReceive");
    	int type = -1;
    	boolean noConn = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
		// Losing connectivity resets the remembered state to IDLE, so the next connection differs
		// from it and can trigger a poll.
		if( noConn ){
			mDetailedState =  NetworkInfo.DetailedState.IDLE;
			return;
		}
		
		ConnectivityManager conMgr =  (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (conMgr == null) {
        	DMLog.logD(this, "===== ConnectivityManager is NULL");
        	mDetailedState =  NetworkInfo.DetailedState.IDLE;
        	return;
        }
        NetworkInfo netInfo = conMgr.getActiveNetworkInfo();
        // A missing active network returns without updating mDetailedState.
        if (netInfo == null) {
        	DMLog.logD(this, "===== ActiveNetworkInfo is NULL");
        	return;
        }
       
        if (mRegMgr == null) {
    		mRegMgr = DMCRegistryManager.getInstance(ctx);
    	}

		// Resume is skipped while the update confirmation dialog state is stored.
		if( !noConn && mRegMgr.getDLResume() && mRegMgr.getState() != DMClient.DMClientState.CONFIRM_UPDATE_DIALOG) {
			DMLog.logD("ConnectivityStateReceiver", "===== call mFumo.resumeDLSession() !!!! =====");
			Intent it = new Intent("com.teltario.dm.DMService.resumeDownload");
			it.setClass(ctx, DMService.class);
			ctx.startService(it);
		}

		boolean bDelay = mRegMgr.getBootCompletedDelay(); // avoid ConnectivityStateReceiver been triggered @BootCompleted.
    	if( bDelay ) {
    		DMLog.logD(this, "===== Bypassing bDelay(30s), do nothing =====");
    	} else if( !noConn && !mRegMgr.getDLResume() && mRegMgr.getState()!=DMClient.DMClientState.CONFIRM_DOWNLOAD_DIALOG) {
        	type = netInfo.getType();
        	boolean bFotapositivePollingStatus = mRegMgr.getLastFotaPollingSuccess();
        	DMLog.logD("ConnectivityStateReceiver", "===== Network type: " + type + ", state=" + netInfo.getDetailedState().name()
        	+ ",  LastFotaPollingSuccess: " + bFotapositivePollingStatus + " =====");
        	switch(type) {
        		case ConnectivityManager.TYPE_MOBILE:
	            case ConnectivityManager.TYPE_WIFI:
	            	if (!bFotapositivePollingStatus) {
	            		// The same detailed state as the previous broadcast means a repeat event,
	            		// so no second poll; a still-null remembered state counts as a change.
	            		if ( mDetailedState == netInfo.getDetailedState() ) {
			            	DMLog.logD(this, "===== mDetailedState the same?? " + mDetailedState.name() + " =====");
			            	break;
			            }
	            	
		                	Intent it = new Intent("com.teltario.dm.DMService.doFotaPolling");
		                    it.setClass(ctx, DMService.class);
		                    ctx.startService(it);
	            	}
	                
		            break;
			        default:
			            break;
        	}
        }
        // Recorded on every path that reaches here, including the boot delay and dialog cases.
        mDetailedState = netInfo.getDetailedState();
    }
}
