/*
 * Keeps the device-management client's persistent state in one private SharedPreferences file
 * named "dmc_stat", with typed getter and setter pairs for update state, postpone counters,
 * download details, polling and push-registration data, and push-notice content. Callers reach the
 * single instance through getInstance, whose first call opens the file and seeds four keys with
 * defaults. Each setter commits at once, so the value is on disk when the call returns, and each
 * getter supplies its own default when a key is absent. The push-time methods treat 100 numbered
 * keys as a ring buffer.
 */
package com.teltario.dm;

import android.content.Context;
import android.content.SharedPreferences;

public class DMCRegistryManager {
	/**
	 * Backing store used by every accessor; assigned once in the constructor and never replaced.
	 */
	private SharedPreferences mPref;
	/**
	 * Created lazily by getInstance and kept for the life of the process.
	 */
	private static DMCRegistryManager mInstance = null;
	
	private DMCRegistryManager (Context pContext) {
		mPref = pContext.getSharedPreferences("dmc_stat", Context.MODE_PRIVATE);
		// Seeding runs before the instance is handed out, so the four defaulted keys exist for any
		// caller.
		initRegistry (mPref);
	}
	
	/**
	 * Writes a default only where a key is absent, so values saved in an earlier run survive a
	 * restart: the state key gets IDLE's ordinal, the postpone count gets 0, and the
	 * download-resume and total-size keys each get the int -1.
	 */
	private void initRegistry (SharedPreferences pPref) {
		SharedPreferences.Editor regEditor;
		
		if (!pPref.contains("pref_key_state")) {
			regEditor = pPref.edit();
			regEditor.putInt("pref_key_state", DMClient.DMClientState.IDLE.ordinal());
			regEditor.commit();
		}
		
		if (!pPref.contains("pref_key_postpone_times")) {
			regEditor = pPref.edit();
			regEditor.putInt("pref_key_postpone_times",0);
			regEditor.commit();
		}
		
		if (!pPref.contains("pref_key_boolean_dl_resume")) {
			regEditor = pPref.edit();
			regEditor.putInt("pref_key_boolean_dl_resume", -1);
			regEditor.commit();
		}
		
		if (!pPref.contains("pref_key_dl_total_size")) {
			regEditor = pPref.edit();
			regEditor.putInt("pref_key_dl_total_size", -1);
			regEditor.commit();
		}
	}
	
	/**
	 * The Context of the first call decides which preferences file is opened; later calls return
	 * the same instance and do not use their argument.
	 */
	public static DMCRegistryManager getInstance(Context pContext) {
		if (mInstance == null) {
			mInstance = new DMCRegistryManager (pContext);
		}
		return mInstance;
	}

	
	/**
	 * To get current DMClientService state
	 * @return An enum DMClient.DMClientState
	 */
	public DMClient.DMClientState getState() {
		// The state is stored as an enum ordinal, so it depends on the declaration order of
		// DMClientState; reordering or removing constants would map stored numbers to other states
		// or to an index past the end of values().
		return DMClient.DMClientState.values()
				[mPref.getInt("pref_key_state", DMClient.DMClientState.IDLE.ordinal())];
	}

	/**
	 * To set current DMClientService state.
	 * @param pState: An enum DMClient.DMClientState
	 */
	public void setState(DMClient.DMClientState pState) {
		// commit writes synchronously and returns a success flag, which this and the other setters
		// discard.
		mPref.edit().putInt("pref_key_state", pState.ordinal()).commit();
	}


	/**
	 * To get update postpone number
	 * @return Number of update postpone times
	 */
	public int getPostponeNumber() {
		return mPref.getInt("pref_key_postpone_times", 0);
	}

	/**
	 * To update the postpone number by adding one.
	 */
	public void updatePostponeNumber() {
		// Reads the current count, which is 0 if absent, then commits that count plus one; for
		// example, 2 becomes 3.
		mPref.edit().putInt("pref_key_postpone_times", getPostponeNumber() + 1).commit();;
	}

	
	/**
	 * To clear the postpone number
	 */
	public void clearPostponeTimes() {
		mPref.edit().putInt("pref_key_postpone_times", 0).commit();;
	}
	
	/**
	 * Set next update time
	 * @param pTime: milliseconds form epoch time
	 */
	public void setNextPostTime(long pTime) {
		mPref.edit().putLong("pref_key_next_postpone_time", pTime).commit();
	}

	/**
	 * Get next update time
	 * @return milliseconds form epoch time
	 */
	public long getNextPostTime() {
		// -1 is returned when no time has been set.
		return mPref.getLong("pref_key_next_postpone_time", -1);
	}
	
	public void setDLResume(boolean isResume) {
		mPref.edit().putBoolean("pref_key_boolean_dl_resume", isResume).commit();
	}
	
	public boolean getDLResume () {
		boolean res = false;
		try {
			// getBoolean throws ClassCastException when the key holds another type, such as the
			// int -1 that initRegistry stores before setDLResume has run; the catch then leaves
			// res at false.
			res = mPref.getBoolean("pref_key_boolean_dl_resume", false);
		} catch (Exception ex) {
		}
		return res;
	}
	
	public void setDLTotalSize(int totalSize) {
		mPref.edit().putInt("pref_key_dl_total_size", totalSize).commit();
	}
	
	public int getDLTotalSize() {
		return mPref.getInt("pref_key_dl_total_size", -1);
	}
	
	public void setDLName(String ddName) {
		mPref.edit().putString("pref_key_dl_name", ddName).commit();
	}
	
	public String getDLName() {
		return mPref.getString("pref_key_dl_name", "");
	}
	
	public void setPackagePriority(String pPriority) {
		mPref.edit().putString("pref_key_package_priority", pPriority).commit();;
	}
	
	public String getPackagePriority() {
		return mPref.getString("pref_key_package_priority", "normal");
	}
	
	public void setFirstBoot() {
		// Only ever stores false, so getFirstBoot reports true until this has been called once and
		// false from then on.
		mPref.edit().putBoolean("pref_key_first_boot", false).commit();;
	}
	
	public boolean getFirstBoot() {
		return mPref.getBoolean("pref_key_first_boot", true);
	}
	
	public void setEstimatedInstallTime(int pTime) {
		// Zero or negative times are ignored, which leaves the earlier value or, if none was
		// stored, the default of 600 that getEstimatedInstallTime returns.
		if (pTime > 0) {
			mPref.edit().putInt("pref_key_install_time", pTime).commit();
		}
	}
	
	public int getEstimatedInstallTime() {
		return mPref.getInt("pref_key_install_time", 600);
	}
	
	public void setPostponeTime(int pTime) {
		mPref.edit().putInt("pref_key_postpone_time", pTime).commit();
	}
	
	public int getPostponeTime() {
		return mPref.getInt("pref_key_postpone_time", 30000);
	}
	
	public void setCurrentTree(int pTreeNo) {
		mPref.edit().putInt("pref_key_current_tree", pTreeNo).commit();
	}
	
	public int getCurrentTree() {
		return mPref.getInt("pref_key_current_tree", -1);
	}
	
	public void setBatteryNotEnoughFlag(boolean flag) {
		mPref.edit().putBoolean("pref_key_battery_not_enough", flag).commit();
	}
	
	public boolean getBatteryNotEnoughFlag() {
		return mPref.getBoolean("pref_key_battery_not_enough", false);
	}
	
	public void setStartDMDLSession(boolean bStart) {
		mPref.edit().putBoolean("pref_key_started_dm_session", bStart).commit();
	}
	
	public boolean getStartDMDLSession() {
		return mPref.getBoolean("pref_key_started_dm_session", false);
	}

	public void setHasUpdateFile(boolean bHas) {
		mPref.edit().putBoolean("pref_key_un_update_file", bHas).commit();
	}
	
	public boolean getHasUpdateFile() {
		return mPref.getBoolean("pref_key_un_update_file", false);
	}
	
	public void setDMErrorHasShown(boolean bHasShown) {
		mPref.edit().putBoolean("pref_key_dm_upgrade_error_has_show", bHasShown).commit();
	}
	
	public boolean getUpgradeErrorHasShown() {
		return mPref.getBoolean("pref_key_dm_upgrade_error_has_show", false);
	}
	
	public void setUpgradeFromDM(boolean isFromDm) {
		 mPref.edit().putBoolean("pref_key_upgrade_from_dm", isFromDm).commit();
	}
		
	public void setFotaResult(int resultCode) {
		 mPref.edit().putInt("pref_fota_update_result", resultCode).commit();
	}
	
	public void clearFotaResult() {
		 // -1 matches the default in getFotaResult, so a cleared result reads the same as one that
		 // was never set.
		 mPref.edit().putInt("pref_fota_update_result", -1).commit();
	}
	
	public int getFotaResult() {
		 return mPref.getInt("pref_fota_update_result", -1);
	}
		
	
	public void setRetryCount(int retryCnt) {
		mPref.edit().putInt("pref_key_retry_count",retryCnt).commit();
	}
	
	public int getRetryCount(){
		return  mPref.getInt("pref_key_retry_count",0);
	}

	public long getLastFotaPollingTime() {
		return mPref.getLong("pref_last_fota_polling_time", -1l);
	}
	
	public void setLastFotaPollingTime(long time) {
		mPref.edit().putLong("pref_last_fota_polling_time", time).commit();
	}
	
	public long getFotaPollingCount() {
		return mPref.getLong("pref_fota_polling_count", -1l);
	}
	
	public void setFotaPollingCount(long count) {
		mPref.edit().putLong("pref_fota_polling_count", count).commit();
	}
	
	public long getFotaPollingInterval() {
		return mPref.getLong("pref_fota_polling_interval", -1l);
	}
	
	public void setFotaPollingInterval(long interval) {
		mPref.edit().putLong("pref_fota_polling_interval", interval).commit();
	}
	
	public boolean getLastFotaPollingSuccess() {
		return mPref.getBoolean("pref_last_fota_polling_success", false);
	}
	
	public void setLastFotaPollingSuccess(boolean success) {
		mPref.edit().putBoolean("pref_last_fota_polling_success", success).commit();
	}
	
	public boolean getBootCompletedDelay() {
		return mPref.getBoolean("pref_boot_completed_delay", true);
	}
	
	public void setBootCompletedDelay(boolean bDelay) {
		mPref.edit().putBoolean("pref_boot_completed_delay", bDelay).commit();
	}
	
	public String getC2DMRegId() {
		return mPref.getString("pref_key_c2dm_register_id", "");
	}
	
	public void setC2DMRegId(String regId) {
		mPref.edit().putString("pref_key_c2dm_register_id", regId).commit();
	}
	
	public int getC2dmRegisterRetryCount() {
		return mPref.getInt("pref_key_c2dm_retry_regsiter_count", 0);
	}
	
	public void setC2dmRegisterRetryCount(int count) {
		mPref.edit().putInt("pref_key_c2dm_retry_regsiter_count", count).commit();
	}
	
	public int getC2dmSendRegIdRetryCount() {
		return mPref.getInt("pref_key_c2dm_send_reg_id_retry_count", 0);
	}
	
	public void setC2dmSendRegIdRetryCount(int count) {
		mPref.edit().putInt("pref_key_c2dm_send_reg_id_retry_count", count).commit();
	}	
	
	public boolean getIsReadyToRcvMsg() {
		return mPref.getBoolean("pref_key_c2dm_is_ready_to_receive_msg", true);
	}
	
	public void setIsReadyToRcvMsg(boolean status) {
		mPref.edit().putBoolean("pref_key_c2dm_is_ready_to_receive_msg", status).commit();
	}
	
	public void setUniqueId(String regId) {
		mPref.edit().putString("pref_device_unique_id", regId).commit();
	}
	
	public String getUniqueId() {
		// Unlike the other string getters, this defaults to null rather than "", so callers see
		// null when no id has been saved.
		return mPref.getString("pref_device_unique_id", null);
	}
	
	public boolean isDMDebugable() {
		return mPref.getBoolean("pref_dm_debug", false);
	}
	
	public void setDMDebugable(boolean status) {
		mPref.edit().putBoolean("pref_dm_debug", status).commit();
	}
	
	public long[] getPushTime() {
		// Returns all 100 slots in slot order rather than time order; a slot never written reads
		// as 0.
		long ret[] = new long [100];
		for (int i=0; i < 100; i++) {
			ret[i] = mPref.getLong("pref_push_time_" + i, 0);

		}
		return ret;
	}
	
	/**
	 * Stores the time in one of the keys pref_push_time_0 to pref_push_time_99, placing it after
	 * the newest entry so that, once all slots are full, the oldest entry is overwritten.
	 */
	public void setPushTime(long time) {
		// get the latest push time index
		int max_idx = -1;
		// Starting at 1 means a slot holding 0 or 1 never counts as newer, so such slots are
		// treated as empty.
		long max = 1;
		// Walks from slot 0 while each value is larger than the largest seen so far and stops at
		// the first that is not, so max_idx ends on the newest entry. For example, slots holding
		// 100, 200, 300, 0 give max_idx 2 and the new time goes to slot 3; with nothing stored,
		// max_idx stays -1 and slot 0 is used. Once all 100 slots have filled, max_idx is 99 and
		// the modulo wraps the write to slot 0; the next scan then stops at slot 1, which receives
		// the following write.
		for (int i=0; i < 100; i++) {
			long curr = mPref.getLong("pref_push_time_" + i, 0);
			if (max < curr) {
				max = curr;
				max_idx = i;
			}
			else
				break;
		}
		// set to the lastest time index+1
	    mPref.edit().putLong("pref_push_time_" + ((max_idx+1)%100), time).commit();

	}
	
	public void setBadDDCount(int cnt) {
	    mPref.edit().putInt("pref_bad_dd_cnt", cnt).commit();
	}
	
	public int  getBadDDCount() {
		return mPref.getInt("pref_bad_dd_cnt", 0);
	}
	
	public void setShowConfirmUPNextScreenOn(boolean show) {
		mPref.edit().putBoolean("pref_show_confirm_update_next_screen_on", show).commit();
	}
	
	public boolean getShowConfirmUPNextScreenOn() {
		return mPref.getBoolean("pref_show_confirm_update_next_screen_on", false);
	}
	
	public void setLastUpdateCheckTime(long time) {
		mPref.edit().putLong("last_update_time", time).commit();
	}
	
	public long getLastUpdateCheckTime() {
		return mPref.getLong("last_update_time", 0l);
	}
	
	public void setLastUpdateTime(long time) {
		mPref.edit().putLong("last_update_success_time", time).commit();
	}
	
	public long getLastUpdateTime() {
		return mPref.getLong("last_update_success_time", 0l);
	}
	
	public void setPushNoticeExist(boolean flag) {
		mPref.edit().putBoolean("pref_push_notify_exist", flag).commit();
	}
	
	public boolean getPushNoticeExist() {
		return mPref.getBoolean("pref_push_notify_exist", false);
	}
	
	public void setPushNoticeAutoLink(int type) {
		mPref.edit().putInt("pref_push_notify_autolink", type).commit();
	}
	
	public int getPushNoticeAutoLink() {
		return mPref.getInt("pref_push_notify_autolink", 0);
	}
	
	public void setClearStopWiperFlag(boolean isClear) {
		mPref.edit().putBoolean("pref_stop_wiper_flag", isClear).commit();
	}
	
	public boolean getClearStopWiperFlag() {
		return mPref.getBoolean("pref_stop_wiper_flag", false);
	}
	
	public void setPushNoticeDisplayTime(int time) {
		mPref.edit().putInt("pref_push_notify_disp_time", time).commit();
	}
	
	public int getPushNoticeDisplayTime() {
		return mPref.getInt("pref_push_notify_disp_time", 0);
	}
	
	public void setUIAlertLockScreen(boolean flag) {
		mPref.edit().putBoolean("pref_uialert_lock_screen", flag).commit();
	}
	
	public boolean getUIAlertLockScreen() {
		return mPref.getBoolean("pref_uialert_lock_screen", false);
	}
	
	public void setPushNoticeTitle(String title) {
		mPref.edit().putString("pref_push_notify_title", title).commit();
	}
	
	public String getPushNoticeTitle() {
		return mPref.getString("pref_push_notify_title", "");
	}
	
	public void setPushNoticeContent(String content) {
		mPref.edit().putString("pref_push_notify_content", content).commit();
	}
	
	public String getPushNoticeContent() {
		return mPref.getString("pref_push_notify_content", "");
	}
	
	public void clearPushNotice() {
		// Each key is committed in its own edit, so the three keys are written one after another
		// rather than together; the autolink value returns to 0, the same as its getter's default.
		mPref.edit().putString("pref_push_notify_content", "").commit();
		mPref.edit().putString("pref_push_notify_title", "").commit();
		mPref.edit().putInt("pref_push_notify_autolink", 0).commit();
	}
	
	public void setWifiAutoDL(boolean flag) {
		mPref.edit().putBoolean("pref_fota_auto_download_over_wifi", flag).commit();
	}
	
	public boolean getWifiAutoDL() {
		// Defaults to true, so automatic download over Wi-Fi is on until it is explicitly set to
		// false.
		return mPref.getBoolean("pref_fota_auto_download_over_wifi", true);
	}
	
	public void setAutoDLByUser(boolean flag) {
		mPref.edit().putBoolean("pref_fota_auto_download_set_by_user", flag).commit();
	}
	
	public boolean getAutoDLByUser() {
		return mPref.getBoolean("pref_fota_auto_download_set_by_user", false);
	}
	
	public int getPartitionStatus() {
		return mPref.getInt("pref_parition_status", 0);
	}
	
	public void setPartitionStatus(int status) {
		mPref.edit().putInt("pref_parition_status", status).commit();
	}
	
}
