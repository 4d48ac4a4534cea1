/*
 * Reacts to the state of the session DMService runs to send the registration id, and schedules
 * resends when that session aborts. notify keeps the service in a static field and calls
 * waitAndStopService when the session starts. On completion it resets the resend count and marks
 * the id sent. On abort it marks the id unsent and sets an alarm whose delay comes from the resend
 * count. The nested receiver, registered on the application context, then unregisters itself,
 * clears the stored service and starts DMService again with the stored id, which leads to another
 * notify cycle.
 */
package com.teltario.dm.c2dm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.teltario.dm.DMService;
import com.teltario.dm.util.DMLog;
import com.teltario.dmlib.vdm.SessionInitiator;
import com.teltario.dmlib.vdm.SessionStateObserver;

/** used as SessionNotifyEvent to notify DMServ to send reg_id to server. */
public class RegC2dmIdInitiator implements SessionInitiator {

    /**
     * Set through setRegCpuId; the completion and abort handling below runs only while it still
     * holds its initial value.
     */
    private String mRegCpuId ="";
    /**
     * Static so the alarm receiver can clear it; every notify call overwrites it.
     */
    private static DMService mDMServ;
    /**
     * One shared instance, so the object registered on abort is the same one unregistered when the
     * alarm fires.
     */
    private static RetryBroadcastReceiver mRetryReceiver = new RetryBroadcastReceiver();
    
    public RegC2dmIdInitiator() {
       
    }

    @Override
    public String getId() {
        return getClass().getName();
    }
    
    public void setRegCpuId(String RegCpuId){
        mRegCpuId = RegCpuId;
    }

    public void notify(final DMService dmServ, final SessionStateObserver.SessionType pSessionType,
            final SessionStateObserver.SessionState pSessionState,
            SessionStateObserver.SessionErrCode lastError) {

        RegC2dmIdInitiator.mDMServ = dmServ;

        // States are matched by enum name.
        if(SessionStateObserver.SessionState.STARTED.name().equals(pSessionState.name())){
            RegC2dmIdInitiator.mDMServ.waitAndStopService();
        }
        else if (SessionStateObserver.SessionState.COMPLETE.name().equals(pSessionState.name())
                && mRegCpuId == "") {
            // Server has received our reg_id.

            // Clear the number of retries.
            C2DMessaging.setResendIdCount(RegC2dmIdInitiator.mDMServ, 0);
            // Mark the registration id as sent.
            C2DMessaging.setC2dmSendRegIdStatus(RegC2dmIdInitiator.mDMServ, true);
        }
        else if (SessionStateObserver.SessionState.ABORTED.name().equals(pSessionState.name())
                && mRegCpuId == "") {

            int retry_count  = C2DMessaging.getResendIdCount(RegC2dmIdInitiator.mDMServ);
            
            DMLog.logD("RegC2dmIdInitiator", "Scheduling registration retry, retry_count = "
                            + retry_count);
            
            // The id is marked unsent before the count check, so the flag stays false even once
            // retries run out.
            C2DMessaging.setC2dmSendRegIdStatus(RegC2dmIdInitiator.mDMServ, false);
            
            // Once the count reaches the table length, no further alarm is set.
            if (retry_count < RetryBroadcastReceiver.RETRY_INTERVAL.length) {
                // Schedule a timeout to re-send registration id. The receiver is kept by the
                // application, as the service may stop before the alarm fires.
                RegC2dmIdInitiator.mDMServ.getApplicationContext().registerReceiver(
                        RegC2dmIdInitiator.mRetryReceiver,
                        new IntentFilter("com.teltario.dm.c2dm.intent.RETRY_SEND_REG_ID"));
                
                // Example: a count of 1 sets the alarm for now + 30000 ms and stores 2, so the
                // next abort waits 60000 ms.
                mRetryReceiver.triggerRetryAlarm(dmServ, retry_count);
                C2DMessaging.setResendIdCount(RegC2dmIdInitiator.mDMServ,
                        (retry_count + 1));
            }

        }
        
    }

    static class RetryBroadcastReceiver extends BroadcastReceiver {

        /**
         * Millisecond delays indexed by the resend count, with the same values as the table in
         * C2DMReceiver.
         */
        private static final long RETRY_INTERVAL[] = {30000, 30000,60000, 120000, 240000, 3600000, 18000000, 36000000, 72000000};

        @Override
        public void onReceive(Context context, Intent intent) {

            // Each registration serves a single delivery: the alarm is cancelled, the receiver
            // removed, and the next abort registers it again.
            cancelRetryAlarm(context);
            context.getApplicationContext().unregisterReceiver(RegC2dmIdInitiator.mRetryReceiver);
            //clear for new coming..
            RegC2dmIdInitiator.mDMServ = null;

            Intent retry_intent = new Intent(context, DMService.class);
            // Resends the id C2DMReceiver stored, through the same action DMService receives for a
            // first send.
            retry_intent.putExtra("registration_id", C2DMessaging.getRegistrationId(context));
            retry_intent.putExtra("registration_app_name",
                    context.getApplicationInfo().className);
            retry_intent.setAction("com.teltario.dm.DMService.sendRegID");
            context.startService(retry_intent);

        }

        /**
         * Builds an intent equal to the one in triggerRetryAlarm, with the same action and request
         * code 0, so it matches and cancels that alarm. C2DMReceiver calls it when a new id
         * arrives.
         */
        public static void cancelRetryAlarm(final Context pContext) {
            Intent intent = new Intent("com.teltario.dm.c2dm.intent.RETRY_SEND_REG_ID");
            PendingIntent operation = PendingIntent.getBroadcast(pContext, 0, intent, 0);
            AlarmManager am = (AlarmManager) pContext.getSystemService(Context.ALARM_SERVICE);
            am.cancel(operation);
        }

        private void triggerRetryAlarm(final Context context, final int retry_count) {
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            Intent retryIntent = new Intent("com.teltario.dm.c2dm.intent.RETRY_SEND_REG_ID");
            PendingIntent retryPIntent = PendingIntent.getBroadcast(context, 0, retryIntent, 0);

            // Cancelling first leaves at most one pending resend alarm.
            am.cancel(retryPIntent);
            long backoff = System.currentTimeMillis() + RETRY_INTERVAL[retry_count];
            am.set(AlarmManager.RTC, backoff, retryPIntent);
        }
    }
}
