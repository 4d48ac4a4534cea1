/*
 * Decides at boot whether DMService has work to do, and keeps the FOTA polling alarm chain going
 * through its own alarm broadcasts. onReceive first waits for the device to be ready, re-sending
 * itself as a delayed broadcast up to five times. It then stores the context and registry manager
 * in fields that receiveBootComplete, checkPollingTime and setAlarmService read.
 * receiveBootComplete gathers pending work into one service intent: a ready package, an upgrade
 * result, a partition change, unfinished sessions and a due poll. It starts the service only if
 * some check set the flag. Polling intervals grow with build age: ten days, then thirty after six
 * months, then no polling after eighteen months.
 */
package com.teltario.dm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.SystemProperties;
import android.os.UserHandle;

import com.teltario.dm.c2dm.C2DMReceiver;
import com.teltario.dm.c2dm.C2DMessaging;
import com.teltario.dm.util.DMLog;
import com.teltario.dm.util.DMUtils;
import com.teltario.dm.util.UniqueId;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class BootCompletedReceiver extends BroadcastReceiver {

    /**
     * Set in onReceive before receiveBootComplete runs; receiveBootComplete, checkPollingTime and
     * setAlarmService read these instead of taking parameters.
     */
    private Context mContext;
    private DMCRegistryManager mRegMgr;

    /**
     * Delay in milliseconds for re-sent boot broadcasts, used both while waiting for the device to
     * be ready and after checkPollingTime resets the polling time.
     */
    private int mDelayBootCompletedPeriod = 30000; // delay 30 secs

    /**
     * Build date and the dates six and eighteen months after it. They are static and filled lazily
     * by getNextPollingInterval, so they are computed once per process and shared by every
     * instance.
     */
    private static Calendar mCal;
    private static Calendar mCal_after6M;
    private static Calendar mCal_after18M;

    /**
     * Returns true when DMService was started. Each check below only ever sets the flag to true.
     * The one early return, for a ready package that is not forced, returns false and also skips
     * polling scheduling and the alarm service.
     */
    private boolean receiveBootComplete() {
        
    	boolean bDMServiceStartFlag = false;
    	// retry the GCM registration if the registration id has not been sent yet
    	if(!C2DMessaging.getC2dmSendRegIdStatus(mContext)){
    		// The registration id has not been sent, so C2DMReceiver is sent an accounts-changed
    		// action to make it retry the registration.
    		Intent C2DMReceiverIntent = new Intent(mContext, C2DMReceiver.class);
    		C2DMReceiverIntent.setAction("android.accounts.LOGIN_ACCOUNTS_CHANGED");
    		mContext.sendBroadcast(C2DMReceiverIntent);
    	}
        
        if (mRegMgr.getHasUpdateFile()) {
            DMNotification.createNotification(mContext, false);// create update notification when the update package is ready
            // A ready package starts the service on boot only when its priority is "force"; any
            // other priority returns here with just the notification shown.
            if("force".equals(mRegMgr.getPackagePriority())){
            	bDMServiceStartFlag = true;
            }else{
            	return bDMServiceStartFlag;
            }
        } else {
            // With no package and no download to resume, any leftover delta file is deleted; with
            // a pending resume the partial file is kept.
            if (!mRegMgr.getDLResume()) {
                File file = new File(DMStorage.getDeltaFullName());
                if (file.exists())
                    file.delete();
            }
        }

        Intent i = new Intent(mContext, DMService.class);
        // The extras tell DMService why it was started; the action stays unset unless a partition
        // change or a due poll sets it below.
        i.putExtra("com.asud.dm.fromBootComplete", true);
        DMLog.logD(this, "check fota update status.");
        // An upgrade status other than -1 wins and clears the resume flag, since the upgrade
        // result supersedes the download. Otherwise the stored FOTA result, if any, is reported
        // instead.
        int upgradeStatus = DMUtils.readFotaUpgradeStatus(mRegMgr);
        if (upgradeStatus != -1) {
            DMLog.logD(this.getClass().getSimpleName(), "checkFotaUpgradeStatus1: " + upgradeStatus);
            mRegMgr.setDLResume(false); // set DL not resume state.
            i.putExtra("com.teltario.dm.fota.upgradestatus", upgradeStatus);
            bDMServiceStartFlag = true;
        } else {
            if (mRegMgr.getFotaResult() != -1) {
                upgradeStatus = mRegMgr.getFotaResult();
                DMLog.logD(this.getClass().getSimpleName(), "checkFotaUpgradeStatus2: " + upgradeStatus);
                i.putExtra("com.teltario.dm.fota.upgradestatus", upgradeStatus);
                bDMServiceStartFlag = true;
            }
        }

        // A nonzero partition value that differs from the stored one is saved and triggers a poll:
        // stored 1 and property 2 stores 2 and sets the polling action. A property of 0 is
        // ignored.
        int newPartValue = SystemProperties.getInt("sys.asus.ota.partition", 0);
        if (newPartValue != 0) {
            int oldPartValue = mRegMgr.getPartitionStatus();
            if (newPartValue != oldPartValue) {
                DMLog.logD(this, "part value changed: o:" + oldPartValue + ", n:" + newPartValue);
                mRegMgr.setPartitionStatus(newPartValue);
                i.setAction("com.teltario.dm.DMService.doFotaPolling");
                bDMServiceStartFlag = true;
            }
        }

        if (mRegMgr.getState() == DMClient.DMClientState.CONFIRM_ENLARGE_DIALOG) {
            DMLog.logD(this, "show split notification");
            bDMServiceStartFlag = true;
        }

        DMLog.logD(this, "check unfinished dm session.");
        if (mRegMgr.getStartDMDLSession()) {
            //resume download and move to last state if user had started dm download session before;
            bDMServiceStartFlag = true;
        }

        DMLog.logD(this, "check is need resume DL.");
        if (mRegMgr.getDLResume()) {
            // resume previous download
            bDMServiceStartFlag = true;
        }

        // fota polling
        if(!DMConfig.isAllowFotaPolling()){
            DMLog.logD(this, "===== no allow fota polling", true);
        } else {
        // A stored interval of Long.MAX_VALUE means the build was over 18 months old when the
        // interval was last computed; checkPollingTime recomputes it in case the clock has moved
        // back.
        if (mRegMgr.getFotaPollingInterval() == Long.MAX_VALUE) {
            // over 18 month, no polling @receiveBootComplete().
            DMLog.logD(this, "===== over 18 month, no fota polling @receiveBootComplete()", true);
            checkPollingTime();
        } else {
            long currentTime = System.currentTimeMillis();
            long lastFotaPollingTime = mRegMgr.getLastFotaPollingTime();
            // No poll has ever been recorded, so the time is set to now; isFotaPollingTimeUp then
            // sees equal times and polls at once.
            if (lastFotaPollingTime == -1) {
                updateLastPollingTime(currentTime);
                lastFotaPollingTime = currentTime;
            }
            // On a due poll the last poll time becomes now and the next alarm is set one interval
            // ahead, for example now plus ten days for a build under six months old.
            if (isFotaPollingTimeUp(currentTime, lastFotaPollingTime)) {
                DMLog.logD(this, "===== FotaPollingTimeUp", true);
                mRegMgr.setLastFotaPollingTime(currentTime);
                scheduleNextPolling(mContext, currentTime + getPollingInterval());
                i.setAction("com.teltario.dm.DMService.doFotaPolling");
                bDMServiceStartFlag = true;
            } else {
                // last polling time lies more than 5 days in the future
                if (lastFotaPollingTime - currentTime > 5 * 24 * 60 * 60 * 1000 && mRegMgr.getFotaPollingInterval() != Long.MAX_VALUE) {
                    // time changed...
                    currentTime = System.currentTimeMillis();
                    // Reached when the last poll time lies more than five days (432,000,000 ms)
                    // ahead of now, as a clock moved backwards leaves it. The time is reset to now
                    // and a poll starts, rather than waiting until that future time plus an
                    // interval.
                    DMLog.logD(this, "===== time changed: set lastpollingtime: " + getTimeString(currentTime), true);
                    mRegMgr.setLastFotaPollingTime(currentTime);
                    scheduleNextPolling(mContext, currentTime + getPollingInterval());
                    i.setAction("com.teltario.dm.DMService.doFotaPolling");
                    bDMServiceStartFlag = true;
                } else {
                    // Not due and not far ahead, so the chain continues one interval after the
                    // last poll: a poll three days ago with a 10-day interval gives an alarm in
                    // seven days.
                    scheduleNextPolling(mContext, lastFotaPollingTime + getPollingInterval());
                }
            }
        }
        }

        if (bDMServiceStartFlag) {
            DMLog.logD(this.getClass().getSimpleName(), "Start DM Service");
            mContext.startService(i);
        } else {
            DMLog.logD(this.getClass().getSimpleName(), "**NOT** Start DM Service");
        }
        // Checked after the service start and regardless of the flag, so a stored update
        // confirmation state always gets its DMService alarm re-armed.
        if (mRegMgr.getState() == DMClient.DMClientState.CONFIRM_UPDATE_DIALOG) {
            setAlarmService(mContext);// schedule the pending alarm service
        }

        return bDMServiceStartFlag;

    }

    /**
     * Receives the boot_completed broadcast.
     *
     * @param ctx Application-specific context.
     * @param bootIntent The Intent being received.
     */
    @Override
    public void onReceive(Context ctx, Intent bootIntent) {

        // only handle the broadcast for the primary user
        if (UserHandle.myUserId() != UserHandle.USER_OWNER){
            // Secondary users return here, so boot work runs only for the owner user.
            return;
        }

        DMLog.logD(this.getClass().getSimpleName(), "===== BCReceiver: " + bootIntent);

        // When the device is not ready this also schedules a retry. The retry arrives as a
        // delayBootCompleted broadcast even when the incoming broadcast was a polling alarm.
        if (!isPhoneReadyToUse(ctx, bootIntent)) {
            return;
        }

        // Must be set before receiveBootComplete or checkPollingTime run, since both read these
        // fields.
        mRegMgr = DMCRegistryManager.getInstance(ctx);
        mContext = ctx;

        //show push notice notification
        if ( mRegMgr.getPushNoticeExist() ) {
            Intent i = new Intent(ctx, DMService.class);
            i.setAction("com.teltario.dm.DMService.showpushnotice");
            ctx.startService(i);
        }

        if (bootIntent != null) {
            String action = bootIntent.getAction();
            // The boot broadcast and its delayed re-sends take the same path.
            if (Intent.ACTION_BOOT_COMPLETED.equals(action) || "com.teltario.dm.DMService.delayBootCompleted".equals(action)) {

                try {
                    if(receiveBootComplete())
                        DMLog.logD(this, "start service");
                } catch (Exception e) {
                    // Any exception is logged and swallowed, so onReceive still returns normally.
                    DMLog.logE(this, "ReceiveBootComplete error:" + e.getMessage());
                }

                DMLog.logD(this, "exit onReceive");
            } else if ("com.teltario.dm.DMService.doFotaPolling".equals(action)) {
                DMLog.logD(this, "===== intent=" + bootIntent + ", action=" + action, true);
                if(!DMConfig.isAllowFotaPolling()){
                    DMLog.logD(this, "===== no allow fota polling", true);
                } else {
                if (mRegMgr.getFotaPollingInterval() == Long.MAX_VALUE) {
                    // over 18 month, no polling
                    DMLog.logD(this, "===== over 18 month, no fota polling @onReceive()", true);
                    checkPollingTime();
                } else {
                    // An alarm-driven poll starts the service. The last poll time moves forward,
                    // the next alarm is set one interval from now and the poll counter grows by
                    // one.
                    Intent i = new Intent(ctx, DMService.class);
                    i.setAction("com.teltario.dm.DMService.doFotaPolling");
                    ctx.startService(i);
                    long currentTime = System.currentTimeMillis();
                    updateLastPollingTime(currentTime);
                    scheduleNextPolling(ctx, currentTime + getPollingInterval());
                    updatePollingCount();
                }
                }
            }
        }
    }

    /**
     * Enqueue the alarm service.
     *
     * @param context The context to start the service in.
     */
    private void setAlarmService(Context context) {
        // Any earlier alarm for the same service PendingIntent is cancelled first, so only one
        // stays pending. A future next post time is used as is. A past one fires 30 seconds from
        // now instead: a time an hour ago gives now plus 30000 ms.
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent service = new Intent(context.getApplicationContext(), DMService.class);
        PendingIntent intent = PendingIntent.getService(context.getApplicationContext(), 0, service, 0);
        alarmManager.cancel(intent);
        long nextPostTime = mRegMgr.getNextPostTime();
        assert (nextPostTime != -1);
        if (nextPostTime > System.currentTimeMillis()) {
            mRegMgr.setNextPostTime(nextPostTime);
            alarmManager.set(AlarmManager.RTC, nextPostTime, intent);
            DMLog.logD(this, "nextPostTime > System.currentTimeMillis()", true);
        } else {
            alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + 30000, intent);
            DMLog.logD(this, "nextPostTime < System.currentTimeMillis()", true);
        }
    }

    /**
     * Called when the stored interval is Long.MAX_VALUE. If the build is again within 18 months,
     * the last poll time is set one interval into the past and a boot broadcast is re-sent 30
     * seconds later. getPollingInterval also replaces the stored MAX_VALUE, so on that re-run
     * receiveBootComplete finds the poll due.
     */
    private void checkPollingTime(){
        if (getNextPollingInterval() < Long.MAX_VALUE ) {
            long currentTime = System.currentTimeMillis() - getPollingInterval();
            DMLog.logD(this, "===== time changed: set lastpollingtime: " + getTimeString(currentTime), true);
            mRegMgr.setLastFotaPollingTime(currentTime);
            delayBootCompleted(mContext, System.currentTimeMillis()+mDelayBootCompletedPeriod);
        }
    }

    /**
     * Only moves the recorded time forward; an older or equal time is ignored.
     */
    private void updateLastPollingTime(long time) {
        long oldTime = mRegMgr.getLastFotaPollingTime();
        if (time > oldTime) {
            DMLog.logD(this, "===== updateLastPollingTime, time=" + getTimeString(time), true);
            mRegMgr.setLastFotaPollingTime(time);
        }
    }

    private void updatePollingCount() {
        long count = mRegMgr.getFotaPollingCount();
        mRegMgr.setFotaPollingCount(++count);
    }

    /**
     * A poll is due when both times are equal, as right after first-boot initialisation, or when
     * at least one interval has passed. A last time in the future gives a negative difference, so
     * the poll is not due.
     */
    private boolean isFotaPollingTimeUp(long currentTime, long lastFotaPollingTime) {
        return currentTime == lastFotaPollingTime
                || (currentTime - lastFotaPollingTime) >= getPollingInterval();
    }

    private String getTimeString(long currentTimeMillis) {
        return (new Date(currentTimeMillis)).toString();
    }

    /**
     * Picks the interval from Build.TIME. A build on 15 January checked on 1 August of the same
     * year is past 15 July but not the 18-month mark, so it gets 30 days. Before six months the
     * interval is 10 days (864,000,000 ms).
     */
    private long getNextPollingInterval() {
        Calendar currCal = Calendar.getInstance();
        long interval = 10*24*60*60*1000;

        if (mCal == null) {
            long buildTime = Build.TIME;
            Date buildDay = new Date(buildTime);
            mCal = new GregorianCalendar(buildDay.getYear() + 1900, buildDay.getMonth(),
                    buildDay.getDate(), buildDay.getHours(), buildDay.getMinutes(), buildDay.getSeconds());
        }
        if (mCal_after6M == null) {
            mCal_after6M = (Calendar) mCal.clone();
            mCal_after6M.add(Calendar.MONTH, 6);
        }
        if (mCal_after18M == null) {
            mCal_after18M = (Calendar) mCal.clone();
            mCal_after18M.add(Calendar.MONTH, 18);
        }

        if (currCal.after(mCal_after18M)) {
            interval = Long.MAX_VALUE;
            DMLog.logD(this, "NextPollingInterval: Long.MAX_VALUE");
        } else if (currCal.after(mCal_after6M)) {
            // The L suffix keeps this in long arithmetic, since 2,592,000,000 exceeds the int
            // range; the 10-day and 7-day values fit in int.
            interval = 30L*24*60*60*1000;
            DMLog.logD(this, "NextPollingInterval: 2592000000L");
        } else {
            DMLog.logD(this, "NextPollingInterval: 864000000");
        }
        return interval;
    }

    /**
     * Any stored value of seven days or more is recomputed and saved on each call, so the interval
     * follows build age. That covers every value getNextPollingInterval returns. Otherwise only -1
     * triggers a recompute; a stored value under seven days is returned unchanged.
     */
    private long getPollingInterval() {
        long defaultInterval = mRegMgr.getFotaPollingInterval();
        if (defaultInterval == -1) {
            defaultInterval = getNextPollingInterval();
            mRegMgr.setFotaPollingInterval(defaultInterval);
        }else if(defaultInterval >= 7*24*60*60*1000){
            defaultInterval = getNextPollingInterval();
            mRegMgr.setFotaPollingInterval(defaultInterval);
        }
        return defaultInterval;
    }

    /**
     * Takes an absolute wall-clock time. The polling action and request code 0 make each call
     * replace the earlier polling alarm rather than add another.
     */
    private void scheduleNextPolling(Context context, long elapseTime) {
        if (context == null || elapseTime < 0) {
            DMLog.logD(this, "context == null || (elapseTime " + elapseTime + " < 0) --> return");
            return;
        }

        DMLog.logD(this, "===== scheduleNextPolling, time=" + getTimeString(elapseTime), true);

        Intent intent = new Intent(context, BootCompletedReceiver.class);
        intent.setAction("com.teltario.dm.DMService.doFotaPolling");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmMgr.cancel(pendingIntent);
        alarmMgr.set(AlarmManager.RTC, elapseTime, pendingIntent);
    }

    private boolean isPhoneReadyToUse(Context context, Intent intent) {

        UniqueId uId = UniqueId.getInstances(context);

        boolean allowed = uId.isReadyToUse();
        if (!allowed && intent != null) {
            // The count starts at 0 when the extra is absent. Counts 0 to 4 schedule another try,
            // so at most five re-sends follow one broadcast.
            int cnt = intent.getIntExtra("com.asud.dm.extra.delayCount", 0);
            DMLog.logD(this, "isPhoneReadyToUse --> not ready, delayCnt = " + cnt);
            if (cnt < 5) {
                long time = System.currentTimeMillis() + mDelayBootCompletedPeriod;
                delayBootCompleted(context, time, ++cnt);
            }
        }
        return allowed;
    }

    private void delayBootCompleted(Context context, long delayTime) {
        delayBootCompleted(context, delayTime, 0);
    }

    private void delayBootCompleted(Context context, long delayTime, int count) {
        DMLog.logD(this, "===== delayBootComplete to " + getTimeString(delayTime), true);
        Intent intent = new Intent(context, BootCompletedReceiver.class);
        intent.setAction("com.teltario.dm.DMService.delayBootCompleted");
        intent.putExtra("com.asud.dm.extra.delayCount", count);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so the
        // new count is delivered; setting an alarm for an equal PendingIntent replaces the old
        // alarm.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager alarmMgr = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmMgr.set(AlarmManager.RTC, delayTime, pendingIntent);

    }
}
