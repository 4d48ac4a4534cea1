/*
 * Wraps the push-registration request and the persisted registration state. A static register call
 * asks the platform push service for an id. Getters and setters read and write the id, two retry
 * counters and a sent flag through the DMCRegistryManager singleton. C2DMReceiver and
 * RegC2dmIdInitiator share this state only through these accessors. Each accessor fetches the
 * manager anew for the given context.
 */
package com.teltario.dm.c2dm;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.teltario.dm.DMCRegistryManager;

public class C2DMessaging {
    /**
     * Initiate c2d messaging registration for the current application
     */
    public static void register(Context context, String senderId) {
        // The app extra carries a PendingIntent that identifies the calling package. The id or an
        // error comes back later as a REGISTRATION broadcast.
        Intent registrationIntent = new Intent("com.google.android.c2dm.intent.REGISTER");
        registrationIntent.putExtra("app",
                PendingIntent.getBroadcast(context, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
        registrationIntent.putExtra("sender", senderId);
        context.startService(registrationIntent);
    }

    /**
     * Counts scheduled attempts to register again; C2DMReceiver uses it as an index into its delay
     * table.
     */
    public static int getRegisterRetryCount(final Context context){
        DMCRegistryManager regMgr = DMCRegistryManager.getInstance(context);
        return regMgr.getC2dmRegisterRetryCount();
    }
    
    public static void setRegisterRetryCount(final Context context, final int retryCount){
        DMCRegistryManager regMgr = DMCRegistryManager.getInstance(context);
        regMgr.setC2dmRegisterRetryCount(retryCount);
    }
    
    
    
    /**
     * Counts attempts to resend the id to the server; RegC2dmIdInitiator uses it as an index into
     * its own delay table.
     */
    public static int getResendIdCount(final Context context){
       DMCRegistryManager regMgr = DMCRegistryManager.getInstance(context);

       return regMgr.getC2dmSendRegIdRetryCount();
    }
    
    public static void setResendIdCount(final Context context, int value){
        DMCRegistryManager regMgr = DMCRegistryManager.getInstance(context);

        regMgr.setC2dmSendRegIdRetryCount(value);
    }
    
    /**
     * Overwrites the stored id; called on unregistration and on every registration error.
     */
    public static void clearRegistrationId(final Context pContext) {

        DMCRegistryManager regMgr = DMCRegistryManager.getInstance(pContext);
        regMgr.setC2DMRegId("");
    }

    public static void setRegistrationId(final Context pContext, final String pRegId) {

        DMCRegistryManager regMgr = DMCRegistryManager.getInstance(pContext);
        regMgr.setC2DMRegId(pRegId);

    }

    public static String getRegistrationId(final Context pContext) {

        DMCRegistryManager regMgr = DMCRegistryManager.getInstance(pContext);
        return regMgr.getC2DMRegId();
    }

    /**
     * The stored flag is set true when a send session completes. It is set false on a retryable
     * registration error and on an aborted send.
     */
    public static boolean getC2dmSendRegIdStatus(final Context context){
        DMCRegistryManager regMgr = DMCRegistryManager.getInstance(context);
        return regMgr.getIsReadyToRcvMsg();
    }
    
    public static void setC2dmSendRegIdStatus(final Context context, boolean status){
        DMCRegistryManager regMgr = DMCRegistryManager.getInstance(context);
        regMgr.setIsReadyToRcvMsg(status);
    }
    
    
}
