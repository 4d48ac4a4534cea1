/*
 * Receives push-registration results, incoming push messages and account-change broadcasts, and
 * routes each to handling that stores state through C2DMessaging and hands work to DMService. A
 * successful registration stores the id and passes it to DMService. On a retryable error it
 * schedules an alarm that re-delivers an account-change intent to this receiver, which then
 * registers again; the persisted retry count indexes a table of growing delays. Incoming messages
 * are dropped if expired or already processed; otherwise a pack0 payload is checked for a
 * signature, decoded from hex into bytes and sent to DMService. On a non-owner user, only intents
 * carrying registration_cpu_id are handled.
 */
package com.teltario.dm.c2dm;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.UserHandle;
import android.widget.Toast;

import com.teltario.dm.DMCRegistryManager;
import com.teltario.dm.DMService;
import com.teltario.dm.R;
import com.teltario.dm.util.DMLog;
import com.teltario.dm.util.DMUtils;

import java.util.ArrayList;

/**
 * Handles C2DM registration, push message and account change broadcasts.
 */
public class C2DMReceiver extends BroadcastReceiver {
    private final static String TAG = "C2DMReceiver";
    
    /**
     * Millisecond delays added to the current time, indexed by the stored registration retry
     * count. With nine entries, at most nine retries are scheduled before the count stops growing.
     * Example: a count of 2 gives now + 60000.
     */
    private static final long retry_interval[] = {30000, 30000,60000, 120000, 240000, 3600000, 18000000, 36000000, 72000000};
    
    @Override
    public void onReceive(Context context, Intent intent) {
        
        DMLog.logD(TAG, "=========== User ID: " + UserHandle.myUserId() );

        String registrationCpuId = intent.getStringExtra("registration_cpu_id");
        
        // Non-owner users get through only when the intent carries registration_cpu_id. Such
        // intents still go through the action dispatch below, and the cpu-id branch of
        // handleRegistration then refuses them.
        if (UserHandle.myUserId() != UserHandle.USER_OWNER && registrationCpuId == null) {

            DMLog.logD(TAG, "unlock session cannot start because you are not owner");

        } else {

            DMLog.logD(TAG, "context: " + context + ", intent: " + intent);

            // The platform push actions and this app's own actions lead to the same handlers.
            if (intent.getAction().equals("com.google.android.c2dm.intent.REGISTRATION")
                    || intent.getAction().equals("com.teltario.unlock.intent.REGISTRATION")) {

                handleRegistration(context, intent);

            } else if (intent.getAction().equals("com.google.android.c2dm.intent.RECEIVE")
                    || intent.getAction().equals("com.teltario.dm.push.intent.RECEIVE")) {

                handleMessage(context, intent);

            } else if (intent.getAction().equals("android.accounts.LOGIN_ACCOUNTS_CHANGED")) {

                DMLog.logD(TAG, "=========== LOGIN_ACCOUNTS_CHANGED_ACTION ============");

                // If there is no google account, do not register.
                if (getGoogleAccounts(context).length != 0) {
                    // A real account change and a scheduled retry both reset the send-id retry
                    // count before registering.
                    C2DMessaging.setResendIdCount(context, 0);
                    // a scheduled registration retry keeps its count, so the backoff grows
                    if (!intent.getBooleanExtra("com.asud.dm.extra.registerRetry", false))
                        C2DMessaging.setRegisterRetryCount(context, 0);
                    // The result arrives later as a REGISTRATION broadcast, which
                    // handleRegistration processes.
                    C2DMessaging.register(context, "sender@push.example");
                }
            }
        }
    }
    
    /**
     * Extras are checked in a fixed priority. An unregistration notice wins over an error, and an
     * error wins over a new registration id. A cpu id is considered only when all three are
     * absent.
     */
    private void handleRegistration(final Context context, Intent intent) {
        String registrationId = intent.getStringExtra("registration_id");
        String error = intent.getStringExtra("error");
        String removed = intent.getStringExtra("unregistered");
        String registrationCpuId = intent.getStringExtra("registration_cpu_id");
        
        DMLog.logD(TAG, "dmControl: registrationId = " + registrationId + ", error = " +
                error + ", removed = " + removed);

        if (removed != null) {
            // Remember we are unregistered
            C2DMessaging.clearRegistrationId(context);
            onUnregistered(context);

        } else if (error != null) {
            // Registration failed
            C2DMessaging.clearRegistrationId(context);
            DMLog.logE(TAG, "C2DM Registration error " + error);
            onError(context, error);
            
            // Only these two errors count as transient. The other codes below leave the id cleared
            // and schedule nothing.
            if (error.equals("SERVICE_NOT_AVAILABLE")
                    || error.equals("PHONE_REGISTRATION_ERROR")) {
                // Fail but need re-register.
                DMLog.logD(TAG, "Register fail and schedule retrying.");

                int register_retry_count = C2DMessaging.getRegisterRetryCount(context);
                C2DMessaging.setC2dmSendRegIdStatus(context, false);

                if (register_retry_count < retry_interval.length) {

                    // Example: a stored count of 0 fires at now + 30000 ms. Each scheduled retry
                    // increments the count, so the next failure waits for the next table entry.
                    Long backoff = System.currentTimeMillis() + retry_interval[register_retry_count];

                    DMLog.logD(TAG, "Scheduling registration retry, backoff = " + backoff );

                    Intent retry_intent = new Intent(context, C2DMReceiver.class);
                    // The retry reuses the account-change action so onReceive registers again. The
                    // extra tells it to keep the retry count instead of resetting it.
                    retry_intent.setAction("android.accounts.LOGIN_ACCOUNTS_CHANGED");
                    retry_intent.putExtra("com.asud.dm.extra.registerRetry", true);
                    // Request code 0 with an equal intent gives the same PendingIntent each time,
                    // so a new alarm replaces a pending one rather than stacking.
                    PendingIntent retry_operation = PendingIntent.getBroadcast(context, 0,
                            retry_intent, 0);
                    AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                    // An RTC alarm does not wake the device; if the device is asleep at that time,
                    // the broadcast arrives when it next wakes.
                    am.set(AlarmManager.RTC, backoff, retry_operation);

                    register_retry_count++;
                    C2DMessaging.setRegisterRetryCount(context, register_retry_count);

                }

            } else if (error.equals("ACCOUNT_MISSING")) {
                // No retry.

            } else if (error.equals("AUTHENTICATION_FAILED")) {
                // No retry.

            } else if (error.equals("INVALID_SENDER")) {
                // No retry.

            } else if (error.equals("TOO_MANY_REGISTRATIONS")) {
                // No retry.
            }
        } else if (registrationId != null) {
            // we are registered !
            C2DMessaging.setResendIdCount(context, 0);
            // Success resets both retry counters and cancels any pending resend alarm of
            // RegC2dmIdInitiator before passing the id on.
            C2DMessaging.setRegisterRetryCount(context, 0);
            RegC2dmIdInitiator.RetryBroadcastReceiver.cancelRetryAlarm(context);
            sendRegIdToServer(context, registrationId);
            DMLog.logD(TAG, "Registered ID: " + registrationId);
        } else if (registrationCpuId != null) {
            
            // A cpu id on a non-owner user is refused. The user sees a toast, and a broadcast
            // reports the failure to whatever listens for the retry action.
            if (!checkIsOwner(context)) {
                Toast.makeText(context, 
                        context.getString(R.string.unlock_device_owner, 
                                context.getString(R.string.unlock_app_name)),
                        Toast.LENGTH_LONG).show();
                notifyUnlockFail(context);
                DMLog.logD(TAG, "unlock session cannot start because you are not owner");
                return;
            }
            sendRegCpuIdToServer(context, registrationCpuId);
            DMLog.logD(TAG, "unlock session ready to start");
        } else {
            // invalid case
            DMLog.logE(TAG,
                    "WARNING!!!  there should be not here !!! no any condition happen !!!");
        }
    }
    
    private void notifyUnlockFail(final Context context) {
        Intent intent = new Intent("com.teltario.unlock.intent.RETRY_SEND_CRED_CPU_ID");
        intent.putExtra("unlock_info", "unlock fail;;" + 0);
        context.sendBroadcast(intent);
        DMLog.logD(TAG, "===================== Notify UnLock fail due to not owner =============== ");
    }

    
    /**
     * True only for the owner user, the same test onReceive applies.
     */
    private boolean checkIsOwner(Context context) {
        int userId = UserHandle.myUserId();
        DMLog.logD(TAG, "============= my user ID: "+ userId+ "=======================");
        if (userId == UserHandle.USER_OWNER)
            return true;
        return false;
    }
    
    private void handleMessage(Context context, Intent intent) {

        // A missing intent or missing extras is treated as nothing to do.
        if (intent == null || intent.getExtras() == null) {
            DMLog.logE(TAG, "Intent or extras is null return. ");
            return;
        }

        DMCRegistryManager regMgr = DMCRegistryManager.getInstance(context);

        // check whether the pack has expired or processed or not
        if (DMUtils.hasExpired(intent)) {
            DMLog.logD(TAG, "pack has expired ==> discard");
            return;
        } else if (DMUtils.hasProcessed(intent, regMgr)) {
            DMLog.logD(TAG, "pack has handled ==> discard");
            return;
        }

        // ------------------------------------------------------------------- //

        // It's the PACK0 case.
        Bundle intentExtras = intent.getExtras();
        // Only the pack0 extra is acted on; a message without it ends here with no effect.
        String pack0 = intentExtras.getString("pack0");
        if (pack0 != null) {
            DMLog.logD(TAG, "pack0: " + pack0);

            // filter the special token
            final byte[] NIParams = decodeC2DMPkg0(pack0);

            // A payload that fails the checks in decodeC2DMPkg0 yields null and is dropped without
            // notice.
            if (NIParams != null) {

                // send the command to DM Service
                Intent doMdmIntent = new Intent(context, DMService.class);
                doMdmIntent.putExtra("NIParams", NIParams);
                context.startService(doMdmIntent);

            } else {
                return;
            }
        }
    }

    

    /**
     * Called when the device has been unregistered.
     */
    private void onUnregistered(Context context) {

    }

    /**
     *  Broadcasts a UI update request.
     *  context Current application context.
     *  errorId Error message from C2DM
     */
    private void onError(Context context, String errorId) {

        // Every registration error, retryable or not, sends this UI update broadcast; errorId is
        // not attached.
        Intent update_ui_intent = new Intent("com.google.ctp.UPDATE_UI");
        context.sendBroadcast(update_ui_intent);

    }

    /**
     * Passes the registration ID to DMService and stores it.
     */
    private void sendRegIdToServer(Context context, String registrationId) {

        // DMService gets the id and the application class name under the sendRegID action. The id
        // is also stored locally, so RetryBroadcastReceiver can resend the same id later.
        Intent intent = new Intent(context, DMService.class);
        intent.putExtra("registration_id", registrationId);
        intent.putExtra("registration_app_name", context.getApplicationInfo().className);
        intent.setAction("com.teltario.dm.DMService.sendRegID");
        context.startService(intent);

        C2DMessaging.setRegistrationId(context, registrationId);
    }
    
    /**
     * Unlike sendRegIdToServer, the cpu id only goes to DMService and is not stored.
     */
    private void sendRegCpuIdToServer(final Context pContext, final String pCpuId) {
        Intent intent = new Intent(pContext, DMService.class);
        intent.putExtra("registration_cpu_id", pCpuId);
        intent.setAction("com.teltario.dm.DMService.sendRegCpuID");
        pContext.startService(intent);
    }

    /**
     * Collects the names of accounts of type com.google; the only caller just checks whether the
     * result is empty.
     */
    private String[] getGoogleAccounts(Context context) {
        ArrayList<String> result = new ArrayList<String>();
        AccountManager accMgr = AccountManager.get(context);
        Account[] accounts = accMgr.getAccounts();
        for (Account account : accounts) {
            if (account.type.equals("com.google")) {
                result.add(account.name);
            }
        }
        String[] r = new String[result.size()];
        result.toArray(r);
        return r;
    }

    /**
     * Expects the signature, then two decimal digits giving the byte count, then two hex digits
     * per byte. Characters after the declared bytes are ignored. Example: the signature followed
     * by 020AFF gives count 2 and header length 9, needs 13 characters, and returns {0x0A,
     * (byte)0xFF}.
     */
    private byte[] decodeC2DMPkg0(final String pRcvMsg) {

        // 1. Filtering
        final String signature = "#D*M*C#";
        byte[] NIParams = null;

        // The length test makes sure both count digits exist before the substring below reads
        // them.
        if (!pRcvMsg.startsWith(signature) || pRcvMsg.length() < signature.length() + 2) {
            return null;
        }

        try {
            String tmp = pRcvMsg.substring(signature.length(), signature.length() + 2);

            // parse the length
            int pkgSize = Integer.parseInt(tmp);
            int headerLen = signature.length() + 2;

            // If the message is too short for the declared count, this logs and returns null
            // without throwing.
            if (headerLen + pkgSize * 2 > pRcvMsg.length()) {
                DMLog.logD(TAG, "DMIntializeOverSMS parse failed!! ");
            } else {
                NIParams = new byte[pkgSize];
                for (int i = 0; i < pkgSize; i++) {
                    // Each pair is parsed in base 16 and narrowed to a byte, so values above 0x7F
                    // become negative.
                    NIParams[i] =
                            (byte) Integer.parseInt(
                                    pRcvMsg.substring(headerLen + i * 2, headerLen + i * 2 + 2),
                                    16);
                }
            }

        } catch (RuntimeException exp) {
            // Non-numeric digits raise NumberFormatException, and a count such as -1 passes the
            // length test and then raises NegativeArraySizeException. Both end here as null.
            DMLog.logE(TAG, "Error DMIntializeOverSMS parse: ", exp);
            NIParams = null;
        }

        return NIParams;
    }
    
    
}
