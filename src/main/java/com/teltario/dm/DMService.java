/*
 * Runs the device-management client as an Android service, for the owner user only. It starts a
 * VdmEngine and a VdmFumo object, then takes work from start intents, three binder interfaces and
 * engine callbacks. It turns engine session events into state kept in DMCRegistryManager, into
 * retry alarms and into dialogs. Most requests end in doDMSession, which registers the tree
 * handlers, reports any stored firmware-update result, and otherwise triggers a new session.
 * Dialog and notification work goes through mHandler on the main looper, while download resumes
 * run on a background HandlerThread. A partial wake lock is taken at start and released by each
 * branch that finishes its work.
 */
package com.teltario.dm;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.os.SystemProperties;
import android.os.UserHandle;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.dm.DMClient.DMClientState;
import com.teltario.dm.c2dm.RegC2dmIdInitiator;
import com.teltario.dm.exception.DMInvalidException;
import com.teltario.dm.fota.GoogleUnpack;
import com.teltario.dm.fota.UnPack;
import com.teltario.dm.fumoHandler.DefaultFumoHandler;
import com.teltario.dm.mmi.DMInfoMesg;
import com.teltario.dm.mmi.DMMMIFactory;
import com.teltario.dm.mmi.dialog.DMDialog;
import com.teltario.dm.mmi.dialog.DialogFactory;
import com.teltario.dm.util.DMHandlerHelper;
import com.teltario.dm.util.DMHandlerHelperAsus;
import com.teltario.dm.util.DMHandlerHelperTMO;
import com.teltario.dm.util.DMHandlerHelperTelUs;
import com.teltario.dm.util.DMLog;
import com.teltario.dm.util.DMUtils;
import com.teltario.dm.util.RecoveryCommand;
import com.teltario.dm.util.UniqueId;
import com.teltario.dm.util.WipeStoper;
import com.teltario.dmlib.fumo.MultiTransParser;
import com.teltario.dmlib.syncml.dm.DMMmiObserver;
import com.teltario.dmlib.tree.DMTree;
import com.teltario.dmlib.vdm.MmiConfirmation;
import com.teltario.dmlib.vdm.MmiInfoMsg;
import com.teltario.dmlib.vdm.MmiObserver;
import com.teltario.dmlib.vdm.MmiViewContext;
import com.teltario.dmlib.vdm.NIAMsgHandler;
import com.teltario.dmlib.vdm.SessionInitiator;
import com.teltario.dmlib.vdm.SessionStateObserver;
import com.teltario.dmlib.vdm.VdmConfig;
import com.teltario.dmlib.vdm.VdmEngine;
import com.teltario.dmlib.vdm.VdmException;
import com.teltario.dmlib.vdm.VdmLogLevel;
import com.teltario.dmlib.vdm.VdmTree;
import com.teltario.dmlib.vdm.fumo.FumoState;
import com.teltario.dmlib.vdm.fumo.VdmFumo;
import com.teltario.dmlib.vdm.fumo.VdmFumoUpdateResult;
import com.teltario.dmlib.vdm.fumo.VdmFumoUpdateResult.ResultCode;
import com.teltario.provisioning.IDmPersister;
import com.teltario.provisioning.oma.Application;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

import org.xmlpull.v1.XmlPullParserException;

/**
 * Acts as the engine's NIA message handler, as a session initiator with a fixed id, and as the
 * session state observer that startEngine registers, so both notify overloads below are engine
 * callbacks.
 */
public class DMService extends Service implements NIAMsgHandler, SessionInitiator, SessionStateObserver {

	/**
	 * Dialog types
	 */
	public enum DialogId {
		/**
		 * Ordinals travel as Message.arg1 in SHOW_DIALOG messages, so reordering these constants
		 * changes which dialog a queued message opens. CONFIRM_DOWNLOAD and CONFIRM_UPDATE are the
		 * two that mHandler opens without passing an observer.
		 */
		CONFIRM_DOWNLOAD, CONFIRM_UPDATE, UI_ALERT_DISPLAY, UI_ALERT_CONFIRM, UI_ALERT_SINGLE_CHOICE, 
		UI_ALERT_MULTIPLE_CHOICE, UI_ALERT_INPUT,  UI_ALERT_TIME_INPUT, UI_ALERT_DATE_INPUT, UI_ALERT_FIRMWARE_UPGRADE_FAIL, 
		UI_ALERT_BATTERY_NOT_ENOUGH, UI_ALERT_FIRMWARE_UPGRADE_SUCCESS, UI_ALERT_FOTA_ERROR_REPORT, CONFIRM_ENLARGE;
	}

	public enum UIAlertResult {
		/**
		 * notifyUIAlertDialogResult indexes values() with the event number sent by the dialog
		 * callback, so these ordinals are part of the remote contract, and a number outside 0 to 5
		 * throws ArrayIndexOutOfBoundsException.
		 */
		CHOICE_LIST_SELECTION, CANCEL, CONFIRMATION, DISPLAY_MSG_CLOSE, INPUT, TIMOUT;
	}

	private boolean mIsNeedEnablePost = true;
	/**
	 * Set by showDMDialog for the confirm-update dialog to three minus the stored postpone count,
	 * so after one postpone it holds 2.
	 */
	private int mPostQuota = 0;
	/**
	 * Holds the text of the next alert dialog. The show*AlertDialog methods set it before posting
	 * SHOW_DIALOG, and the dialog reads it back through MmiCallBackService, so only the most
	 * recent descriptor is kept.
	 */
	private UIAlertParaDescriptor mUIAlertParaDescriptor;
	private final DMSystemService mBinder = new DMSystemService();
	private final SNRegister mSNBinder = new SNRegister();
	private final DmPersister mDmPersisterBinder = new DmPersister();
	/**
	 * The engine, tree and FUMO objects are created in startEngine; when it fails they stay unset
	 * and stopSelf is requested.
	 */
	private VdmEngine mEngine;
	private VdmTree mTree;
	private DMMMIFactory mMMIFactory;
	private RBDownloadDescriptor mDownDescriptor;
	private MmiObserver mMmiObserver;
	private MmiConfirmation.ConfirmCommand mDefaultConfirmResult;
	private VdmFumo mFumo;
	DefaultFumoHandler mFumoHandler;
	private PowerManager.WakeLock mWakelock;
	private final MmiCallBackService mMmiCallBackBinder = new MmiCallBackService();
	/**
	 * Ordinals of the last SessionType and SessionState passed to notify, or -1 before any event.
	 * They are static, so they outlive one service instance within the process; doDMSession
	 * compares the state with STARTED so that a second session is not triggered.
	 */
	private static int mCurrentSessionType = -1;
	private static int mCurrentSessionState = -1;
	/**
	 * Created in startEngine; listeners that register before that are ignored because the list is
	 * still null.
	 */
	private List<IDMServiceStateCallback> mStateCbList;
	/**
	 * Battery level in percent. The initial value is replaced by the first reading, and
	 * showBatteryNotEnoughUI treats it as "no reading yet" and posts a notification instead of a
	 * dialog.
	 */
	private int mBatteryState = -53430;
	private int mACPowerState;
	/**
	 * True while an update waits for more charge. It is mirrored in the registry so onStartCommand
	 * can restore it. While it is set, the battery receiver re-offers the update once the level
	 * reaches 15, and waitAndStopService does not stop the service.
	 */
	private boolean mbBatteryNotEnough = false;
	private Notification dmSSNotify;
	private NotificationManager notifyMgr;
	/**
	 * Marker carried in Message.arg2. showDMDialog turns an arg2 equal to it into the
	 * save-instance flag of createDMDialog; any other value, including the 0 of messages that
	 * never set arg2, gives false.
	 */
	private final int SAVE_DIALOG_INSTANCE = 0x920;
	DMDownloadProgress mDLProgress;
	/**
	 * Written into VdmConfig by startEngine, but only when the config holds a different value.
	 */
	private static int MAX_MSG_SIZE = 3000;
	
	private DMCRegistryManager mRegMgr;
	private DialogFactory mDialFactory;
	/**
	 * Built with no looper argument, so it runs on the thread that creates the service, the main
	 * thread. Every SHOW_DIALOG, progress and wait message posted through sendMessage is handled
	 * here in order.
	 */
	private Handler mHandler = new Handler() {
		public void handleMessage(Message pMsg) {
			super.handleMessage(pMsg);
			switch (pMsg.what) {
			case UPDATE_PROGRESS:
				mDLProgress.execDownloadProgressCallback(pMsg.arg1, pMsg.arg2);
				break;
			case SHOW_NI_DMDL_DIALOG:
				showNIDMDLCDialog();
				break;
			case SHOW_DIALOG:
				DMLog.logD(DMService.this.getClass().getSimpleName(), "case SHOW_DIALOG of hanldMessage()");
				// The confirm dialogs pass a null observer so that showDMDialog keeps the current
				// mMmiObserver; other dialogs pass mMmiObserver, which showDMDialog then stores
				// back unchanged.
				if(pMsg.arg1 == DialogId.CONFIRM_DOWNLOAD.ordinal()||pMsg.arg1 == DialogId.CONFIRM_UPDATE.ordinal()){
					showDMDialog(pMsg.arg1, null,pMsg.arg2);
				}else{
					showDMDialog(pMsg.arg1, mMmiObserver,pMsg.arg2);
				}
				break;
			case WAIT_STOP_SERVICE:
				waitAndStopService();
				break;
			case HANDLER_WAITFORCALL:
				waitforcall();
				break;
			}
		}
	};
	/**
	 * Message codes for mHandler. The background resume handler uses its own codes,
	 * DM_DL_RESUME_SESSION and COREDUMP_WIPE_STOPER.
	 */
	public static final int UPDATE_PROGRESS = 3;
	private static final int SHOW_NI_DMDL_DIALOG = 6;
	public static final int SHOW_DIALOG = 5;
	public static final int WAIT_STOP_SERVICE = 7;
	public static final int HANDLER_WAITFORCALL = 9;
	private BroadcastReceiver mBatteryInfoReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Keeps mBatteryState current from the system battery broadcast, and releases an
			// update that was held back for low charge.
			String action = intent.getAction();
			if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
				int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
				int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
				mACPowerState = intent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_UNKNOWN);
				// A debug.dm.battery system property other than -1 overrides the real level. For
				// example, setting it to 10 makes isBatteryEnough false whatever the charge. A
				// value that is not a number makes parseInt throw NumberFormatException.
				mBatteryState = Integer.parseInt(SystemProperties.get("debug.dm.battery", "-1"));
				if (mBatteryState == -1) {
					// Scales the raw level to percent: level 45 on a scale of 50 gives 90.
					mBatteryState = level * 100 / scale;
				}
				// Only when an update is waiting for charge: the first broadcast at 15 percent or
				// more clears the flag in memory and in the registry, then shows the
				// confirm-update flow again.
				if (mbBatteryNotEnough) {
					if (isBatteryEnough()) {
						DMLog.logD(DMService.this, "mBatteryInfoReceiver battery >= 15% show update UI");
						mbBatteryNotEnough = false;
						mRegMgr.setBatteryNotEnoughFlag(mbBatteryNotEnough);
						showConfirmUpdateUI();
					} else {
						DMLog.logD(DMService.this, "mBatteryInfoReceiver battery" + mBatteryState + "% < 15% check fail");
					}
				}
			}
		}
	};
	private RetryBroadcastReceiver mRetryReceiver = new RetryBroadcastReceiver();
	
	/**
	 * Set by the resume thread before resumeDLSession and cleared by notify on DL COMPLETE or
	 * ABORTED, or on DM ABORTED during a resume. A later DM_DL_RESUME_SESSION message sleeps in
	 * 100 ms steps until it clears.
	 */
	private boolean mIsDLResuming = false;
	private Handler mResumeHandler;
	public static final int DM_DL_RESUME_SESSION = 1000;
	public static final int COREDUMP_WIPE_STOPER = 1001;

	private Looper mResumeLooper;
    /**
     * False until the first SCREEN_ON broadcast after the receiver is registered; returned by
     * getIsScreenOn.
     */
    private boolean isScreenOn = false;

	private BroadcastReceiver mScreenOnReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			// Any screen change first cancels both pending execute alarms, so turning the screen
			// on before they fire stops a forced update or enlarge.
			cancelAlarm(context, "com.teltario.dm.DMService.executeupdate");
			cancelAlarm(context, "com.teltario.dm.DMService.executeenlarge");
			if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                DMLog.logD("DMService", "SCREEN ON");
                isScreenOn = true;
				// An update confirmation deferred to the next screen-on is shown once. The flag is
				// cleared first so that a later screen-on does not repeat it.
				if (mRegMgr.getShowConfirmUPNextScreenOn()) {
					mRegMgr.setShowConfirmUPNextScreenOn(false);
					showConfirmUpdateUI();
					
					DMLog.logD("DMService", "SCREEN ON Show Confirm Update Dialog. s:"+mRegMgr.getShowConfirmUPNextScreenOn() );
				}
			} else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                DMLog.logD("DMService", "SCREEN OFF");
                isScreenOn = false;
				// With the screen off and a confirm dialog still pending, a wake-up alarm is armed
				// that later starts this service with the executeupdate or executeenlarge action;
				// onStartCommand acts on those only for force-priority packages.
				if (mRegMgr.getState() == DMClientState.CONFIRM_UPDATE_DIALOG) {
					setAlarm(context, "com.teltario.dm.DMService.executeupdate");
				} else if (mRegMgr.getState() == DMClientState.CONFIRM_ENLARGE_DIALOG) {
					setAlarm(context, "com.teltario.dm.DMService.executeenlarge");
				}
			}
		}
		
		// Builds the same action-only PendingIntent with request code 0 that setAlarm uses.
		// PendingIntent matching compares the intent action, so cancel finds the alarm that was
		// set earlier.
		private void cancelAlarm(Context context, String action) {
			AlarmManager alarm = (AlarmManager) context.getSystemService(ALARM_SERVICE);
			Intent postIntent = new Intent(action);
			PendingIntent pendIntent = PendingIntent.getService(context, 0, postIntent, 0);
			alarm.cancel(pendIntent);
		}

		private void setAlarm(Context context, String action) {
			AlarmManager alarm = (AlarmManager) context.getSystemService(ALARM_SERVICE);
			Intent postIntent = new Intent(action);
			PendingIntent pendIntent = PendingIntent.getService(context, 0, postIntent, 0);
			// 10800000 ms is three hours. The same time is saved as the next post time in the
			// registry, and RTC_WAKEUP wakes the device when it is reached.
			long nextPostTime = System.currentTimeMillis() + 10800000L;
			mRegMgr.setNextPostTime(nextPostTime);
			alarm.set(AlarmManager.RTC_WAKEUP, nextPostTime, pendIntent);
		}
	};

	/**
	 * Binder for the provisioning client. It echoes the provisioned Application and writes it into
	 * the DM tree, then starts a DM session through the same path as a remote doDMSession call.
	 */
	class DmPersister extends IDmPersister.Stub {

		public void setDMProvisioning(Application app) {
			ProvisioningDM provDM = new ProvisioningDM(DMService.this, mTree,
					mRegMgr);
			try {
				provDM.EchoApplication(app);
				provDM.writeToTree(app);
				// Runs on the calling binder thread, so the caller is blocked for eight seconds
				// between writing the tree and triggering the session.
				Thread.sleep(8000);
				mBinder.doDMSession();

			} catch (Exception e) {
				e.printStackTrace();
				// the provisioning client is told that no account was written or no session started
				throw new IllegalStateException(e);
			}
		}
		
	}

	class SNRegister extends IStatusNotifyRegister.Stub {
		
		@Override
		public void registerStateCallback(IDMServiceStateCallback cb) {
			// A null callback, or a call made before startEngine created the list, is ignored.
			if (cb != null) {
				DMLog.logD("DMService", "registerStateCallback(IDMServiceStateCallback cb)");
				if (mStateCbList != null) {
					mStateCbList.add(cb);
					// A new listener at once receives the last known type and state with error 0;
					// before any session event both are -1.
					execStateCallback(mCurrentSessionType, mCurrentSessionState, 0);
				}
			}
		}
		
		@Override
		public void unregisterStateCallback(IDMServiceStateCallback cb) {
			// When the last listener leaves, the service stops only if no DM or DL session is
			// marked as running and the client state is IDLE; otherwise it stays up for the
			// pending work.
			if (cb != null && mStateCbList != null) {
				mStateCbList.remove(cb);
				if (mStateCbList.size() == 0) {
					if (!mRegMgr.getStartDMDLSession() && mRegMgr.getState() == DMClientState.IDLE) {
						DMLog.logD("DMService", "list == 0,  stopSelf!!!");
						stopSelf();
					}
				}
			}
		}
		
		@Override
		public void cancelDMSession() {
			// Treated like a user cancel of the download: stores 401 and reports
			// DOWNLOAD_CANCELED.
			doCancelDMSession(ResultCode.DOWNLOAD_CANCELED);
		}

		@Override
		public void destoryEngine() throws RemoteException {
			// Polls every three seconds on the binder thread until the engine is idle, so the
			// caller is blocked for the rest of any running session. Then it cancels the retry
			// alarm, destroys the engine and stops the service. Nothing happens when no engine
			// exists.
			DMLog.logD(this, "destoryEngine() in");
			if(mEngine != null){
				while (!mEngine.isIdle()) {
					try {
						Thread.sleep(3000);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				mRetryReceiver.cancelRetryAlarm();
				DMService.this.destoryEngine();
				stopSelf();
			}
			DMLog.logD(this, "destoryEngine() out");
		}

	}

	/**
	 * Main control binder. The service also calls it directly, from start intents, the retry
	 * receiver and session callbacks, so its methods run on several threads.
	 */
	class DMSystemService extends IDMService.Stub {

		@Override
		public void doUserReqDMSession() throws RemoteException {
			// User-requested variant: the triggered session carries an initiator with its own id.
			doDMSession(true);
		}

		@Override
		public void doDMSession() throws RemoteException {
			doDMSession(false);
		}

		private void doDMSession(boolean requestFromUser) throws RemoteException {
			// Any explicit session request clears the boot-delay flag, which onStartCommand sets
			// when it postponed a session after boot.
			mRegMgr.setBootCompletedDelay(false);
			// A pending confirmation is shown again instead of starting a session. The update
			// confirmation goes straight to SHOW_DIALOG and skips the battery and call checks of
			// showConfirmUpdateUI.
			if (mRegMgr.getState() == DMClientState.CONFIRM_UPDATE_DIALOG) {
				Message msg = new Message();
				msg.what = SHOW_DIALOG;
				msg.arg1 = DialogId.CONFIRM_UPDATE.ordinal();
				sendMessage(msg);
			} else if (mRegMgr.getState() == DMClientState.CONFIRM_DOWNLOAD_DIALOG) {
				showConfirmDownloadUI();
			} else {
				DMLog.logD(this.getClass().getSimpleName(),
						"triggerDMSession().......");
				// A pending download resume is handed to the background resume thread, which waits
				// for the engine to go idle before resuming.
				if (mFumoHandler.getDLResume()) {
					DMLog.logD("DMService", "do Downalod resume.");
					mResumeHandler.sendEmptyMessage(DM_DL_RESUME_SESSION);
				} else if (mCurrentSessionState != SessionState.STARTED.ordinal()) {
					mRetryReceiver.cancelRetryAlarm();
					try {
						// prepareDMSession returns true when it has already started a report
						// session for a stored firmware result; in that case no further session is
						// triggered.
						if (!prepareDMSession()) {
							SessionInitiator si = null;
							if (requestFromUser) {
								// User requests get an initiator with a fixed id, which notify
								// then logs in place of null; other requests pass a null
								// initiator.
								si = new SessionInitiator() {
									@Override
									public String getId() {
										return "com.teltario.dm.RequestFromUser";
									}
								};
							}
							mEngine.triggerDMSession(null, null, null, si);
						}
					} catch (VdmException ex) {
						ex.printStackTrace();
					} catch (NullPointerException e) {
						e.printStackTrace();
						DMLog.logE("DMService",
								"doDMSession() gets a NullPointerException!!");
					}catch(Exception e) {
						DMLog.logE("DMService",
								"doDMSession() gets an Exception!!");
					}
				}else{
					DMLog.logD(this, "lib is processing another job");
				}
			}
		}

		@Override
		public void doCIDMSession() throws RemoteException {
			DMLog.logD(this.getClass().getSimpleName(),
					"trigger User-Initiated DMSession().......");
			// Throws RemoteException to the caller when DMConfig forbids client-initiated
			// sessions. Otherwise it triggers a FUMO session of client type USER without going
			// through prepareDMSession, and does nothing while a session is STARTED.
			if (!DMConfig.isAllowCIDMSession()) {
				DMLog.logE(this, "Not Allow User Initiate DM Session");
				throw new RemoteException();
			}
			if (mCurrentSessionState != SessionState.STARTED.ordinal()) {
				try {
					mRetryReceiver.cancelRetryAlarm();
					mFumo.triggerSession(null, VdmFumo.ClientType.USER);
				} catch (VdmException ex) {
					DMLog.logE(this.getClass().getSimpleName(),
							String.valueOf(ex.getError()));
				}
			}
		}

		public void doC2dmIDSession(String id, String cpuId, String appName, SessionInitiator initiator) {
			// Handlers are registered first. With no cpuId the registration id and app name are
			// sent; otherwise only the cpuId is sent. onStartCommand always passes exactly one of
			// the two.
			prepareDMSession();

			if (cpuId == null) {
				mEngine.triggerC2dmIDSession(id, appName, initiator);
			} else {
				mEngine.triggerC2dmIDSession(cpuId, initiator);
			}
		}

		@Override
		public void doProvision(byte[] mProfile) throws RemoteException {
		}

		public void doNIDMSession(byte[] msg) throws RemoteException {
            // The network-initiated message goes to the engine with this service as both message
            // handler and initiator, so the engine later calls notify(UIMode, ...) here.
            mRetryReceiver.cancelRetryAlarm();
			try {
				prepareDMSession();
				mEngine.triggerNIADmSession(msg, DMService.this, DMService.this);
			} catch (VdmException e) {
				e.printStackTrace();
			}

		}

		@Override
		public void showConfirmUpdateDialog(boolean clearNotification) throws RemoteException {
			// The optional flag clears the download progress notification before the battery and
			// call checks lead to the dialog.
			if(clearNotification){
				DMLog.logD(this, "clear notify");
				mDLProgress.cancelProgressNotification();
			}
			showConfirmUpdateUI();
		}

		@Override
		public void setDMEngineDebugable(boolean isdebug){
			// Saved in the registry so that startEngine applies DEBUG again on the next start.
			// False selects INFO here, while a freshly started engine uses ERROR.
			mRegMgr.setDMDebugable(isdebug);
            if (isdebug) {
            	mEngine.setDefaultLogLevel(VdmLogLevel.DEBUG);
            } else {
            	mEngine.setDefaultLogLevel(VdmLogLevel.INFO);
            }
		}

	}

	@Override
	public void onCreate() {
		// Secondary users stop at once and leave mRegMgr null, which onDestroy checks. After the
		// tree check it reads the battery, registers three receivers, starts the engine and the
		// resume thread, and arms a restart alarm when a session was running.
		if(UserHandle.myUserId() != UserHandle.USER_OWNER) {
			this.stopSelf();
			return;
		}
		DMLog.logD(this, "=================== " + getClass().getSimpleName() + " onCreate() ===================");
		mRegMgr = DMCRegistryManager.getInstance(this);
		DMLog.logD(this, "check current tree");
		// -1 means no tree file exists yet. A tree can only be created when a unique id is
		// available; otherwise the service stops before it registers any receiver.
		if (mRegMgr.getCurrentTree() == -1) {
			if( UniqueId.getInstances(this).getId() != null){
				DMLog.logD(this, "create tree");
				DMUtils.createDMTreeFile(this);
				
			}else{
				DMLog.logE(this, "id is null return @ onCreate()");
				stopSelf();
				return;
			}
		}
		// Reads the sticky battery intent at once, so isBatteryEnough has a value before the first
		// broadcast arrives.
		getBatteryStatus();
		registerReceiver(mBatteryInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		registerReceiver(mRetryReceiver, new IntentFilter(RetryBroadcastReceiver.ACTION_RETRY));
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		registerReceiver(mScreenOnReceiver, filter);
		
		startEngine();
		
		// Background thread for work that sleeps: waiting for the engine and resuming downloads
		// must not block the main looper that shows dialogs.
		HandlerThread resumeHandler = new HandlerThread("vDMResumeHandler", android.os.Process.THREAD_PRIORITY_BACKGROUND);
		resumeHandler.start();

		mResumeLooper = resumeHandler.getLooper();
		mResumeHandler = new Handler(mResumeLooper) {

			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {

				// The first loop waits for a resume still in progress, the second polls every
				// three seconds until the engine is idle. The resume flag is then checked again
				// because it may have been cleared while waiting. Only then is the total size and
				// package priority reloaded from the registry and resumeDLSession called.
				case DM_DL_RESUME_SESSION:

					while (mIsDLResuming) {
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					while (! mEngine.isIdle()) {
						try {
							Thread.sleep(3000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}

					if (mFumoHandler.getDLResume()) {
						mIsDLResuming = true;
						mFumoHandler.readDLTotalSizefromReg();
						
						mFumoHandler.readPackagePriorityfromReg();
						try {
							mFumo.resumeDLSession();
						} catch (VdmException e) {
							e.printStackTrace();
						}
					} else {
						// No resume is pending, so further queued resume requests are dropped.
						mResumeHandler.removeMessages(DM_DL_RESUME_SESSION);
					}
					
					break;
				case COREDUMP_WIPE_STOPER:
					WipeStoper.trySetWipeStoper(mRegMgr);
					break;
				}
			}
		};
		// The running-session flag is set on DM or DL STARTED and cleared on COMPLETE or ABORTED,
		// so finding it here means the last process stopped during a session. The alarm restarts
		// this service in five seconds, and onStartCommand then sees the same flag and starts the
		// session again.
		if (mRegMgr.getStartDMDLSession()) {
			final AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
			Intent intent = new Intent(getApplicationContext(), DMService.class);
			// This explicit-component PendingIntent equals the one that onStartCommand and
			// cancelAlarmService cancel, so any start that arrives before the alarm removes it.
			PendingIntent pi = PendingIntent.getService(getApplicationContext(), 0, intent, 0);
			am.cancel(pi);
			long triggerAtTime = System.currentTimeMillis() + 5000;
	
			// 5000ms later
			DMLog.logD(DMService.this, "===== Coredump setAlarmService " + (triggerAtTime));
			am.set(AlarmManager.RTC, triggerAtTime, pi);
		}
		// Runs on the background thread after the handler is created.
		mResumeHandler.sendEmptyMessage(COREDUMP_WIPE_STOPER);
	}

	/**
	 * registerReceiver with a null receiver only returns the sticky battery intent. Unlike the
	 * receiver, this reading ignores the debug.dm.battery override.
	 */
	private void getBatteryStatus() {
		Intent batteryStatus = this.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		if (batteryStatus != null) {
			int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
			int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
			mBatteryState = level * 100 / scale;
			DMLog.logD(this, "mBatteryState = "+mBatteryState);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Dispatches on the intent action in a fixed order: special actions first, then the
		// pending confirm states, then session starts. Branches that end without starting a
		// session release the wake lock. Branches that start one keep it, and waitAndStopService
		// releases it once the engine is idle.
		if(UserHandle.myUserId() != UserHandle.USER_OWNER) {
			this.stopSelf();
			return START_NOT_STICKY;
		}
		DMLog.logD(this, "=================== " + getClass().getSimpleName() + " onStartCommand() ===================");
		// This test action opens the confirm-download dialog before the tree check and without
		// taking a wake lock.
		if (intent != null && "com.teltario.dm.modifyui.test".equals(intent.getAction())) {
			Message message = new Message();
			message.what = SHOW_DIALOG;
			message.arg1 = DialogId.CONFIRM_DOWNLOAD.ordinal();
			message.arg2 = SAVE_DIALOG_INSTANCE;
			sendMessage(message);
			return START_STICKY;
		}
		// Checked again because onCreate continues without a tree when it is already marked, and a
		// start intent can arrive after a failed creation.
		if (mRegMgr.getCurrentTree() == -1) {
			DMLog.logE(this, "no tree file return @ onStartCommand()");
			stopSelf();
			return START_NOT_STICKY;
		}
		final AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		Intent intent3 = new Intent(getApplicationContext(), DMService.class);
		PendingIntent pi = PendingIntent.getService(getApplicationContext(), 0, intent3, 0);
		// Removes the five-second restart alarm that onCreate may have set, since the service is
		// now running.
		am.cancel(pi);
        try {
            // A stored firmware result means the update has ended, so a FUMO state still marked
            // UPDATE_PROGRESSING is moved back to IDLE.
            if (mRegMgr.getFotaResult() > 0) {
                if (mFumo.getState() == FumoState.UPDATE_PROGRESSING) {
                    mFumo.setFumoState(FumoState.IDLE);
                }
            }
		} catch (VdmException e) {
			//there is no result yet, do nothing.
		}
        
		PowerManager pManager = (PowerManager) this.getSystemService(POWER_SERVICE);
		
		// Partial wake lock without reference counting, created only when none is held, so
		// repeated starts do not stack locks. releaseWakelock clears the field, so the next start
		// can create a new lock.
		if (mWakelock == null) {
			mWakelock = pManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DMService");
			mWakelock.setReferenceCounted(false);
			mWakelock.acquire();
			DMLog.logD(this, "===== acquire wake_lock");
		}

		if (intent != null) {
			if ("com.teltario.dm.DMService.sendRegID".equals(intent.getAction())) {
				DMLog.logD(this.getClass().getSimpleName(), "===== doC2dmIDSession =====");
				String c2dmRegId = intent.getStringExtra("registration_id");
				String regAppName = intent.getStringExtra("registration_app_name");
				// Without a registration id there is no session to wait for, so the lock is
				// released at once.
				if (c2dmRegId != null) {
					mBinder.doC2dmIDSession(c2dmRegId, null, regAppName, new RegC2dmIdInitiator());
				} else {
					releaseWakelock();
				}
				return START_STICKY;
			} else if ("com.teltario.dm.DMService.sendRegCpuID".equals(intent.getAction())) {
				DMLog.logD(this.getClass().getSimpleName(), "===== doC2dmIDSession =====");
				String c2dmRegCpuId = intent.getStringExtra("registration_cpu_id");
				RegC2dmIdInitiator si = new RegC2dmIdInitiator();
				si.setRegCpuId(c2dmRegCpuId);
				if (c2dmRegCpuId != null) {
					mBinder.doC2dmIDSession(null, c2dmRegCpuId, null, si);
				} else {
					releaseWakelock();
				}
				return START_STICKY;
			} else if ("com.teltario.dm.DMService.showpushdialog".equals(intent.getAction())) {

				// The text comes from the registry when it holds content; otherwise it comes from
				// the localized pushnotice_content.xml in the app files, where each #BR# becomes a
				// CRLF line break. The display time is read only in the file case, so registry
				// text gets a dismiss time of 0. Any read or parse failure only logs and shows
				// nothing.
				String Title = "";
				String Content = "";
				int Dismiss_time = 0;
				try {

					if (mRegMgr.getPushNoticeContent().equals("")) {
						HashMap<String, String> notifyMap = MultiTransParser.parse(openFileInput("pushnotice_content.xml"), Locale.getDefault().toString());

						if (notifyMap.containsKey("title"))
							Title = notifyMap.get("title");

						if (notifyMap.containsKey("content"))
							Content = notifyMap.get("content").replaceAll("#BR#", "\r\n");

						Dismiss_time = mRegMgr.getPushNoticeDisplayTime();
					} else {
						Title = mRegMgr.getPushNoticeTitle();
						Content = mRegMgr.getPushNoticeContent();
					}

					DMInfoMesg dia = (DMInfoMesg) VdmEngine
							.getMmiFactory().createInfoMsgDlg(
									new DMMmiObserver(null));
					MmiViewContext ctx = new MmiViewContext(Content, Title,
							Dismiss_time, 0);
					dia.displayFromNotice(ctx,
							MmiInfoMsg.InfoType.GENERIC);
				} catch (FileNotFoundException e) {
					DMLog.logD(this, "dlg no pn msg file");
				} catch (IOException e) {
					DMLog.logD(this, "dlg ioex pn msg file");
				} catch (XmlPullParserException e) {
					DMLog.logD(this, "dlg xmlex pn msg");
				} catch (Exception ex) {
					DMLog.logD(this, "dlg ex pn msg");
				}

				releaseWakelock();
				return START_STICKY;

			} else if ("com.teltario.dm.DMService.showpushnotice".equals(intent.getAction())) {

				String Title = "";
				String Content = "";

				try {

					if (mRegMgr.getPushNoticeContent().equals("")) {
						HashMap<String, String> notifyMap = MultiTransParser.parse(
								openFileInput("pushnotice_content.xml"), Locale
										.getDefault().toString());

						if (notifyMap.containsKey("title"))
							Title = notifyMap.get("title");

						if (notifyMap.containsKey("content"))
							Content = notifyMap.get("content").replaceAll(
									"#BR#", "\r\n");
					} else {
						Title = mRegMgr.getPushNoticeTitle();
						Content = mRegMgr.getPushNoticeContent();
					}

					NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					Intent intent2 = new Intent(
							"com.teltario.dm.DMService");
					// Tapping the notification starts this service with the showpushdialog action,
					// which shows the full text in a dialog.
					intent2.setAction("com.teltario.dm.DMService.showpushdialog");
					PendingIntent pUpdate = PendingIntent.getService(this, 0,
							intent2, 0);
					Notification pNotice = new Notification.Builder(this)
							.setContentIntent(pUpdate).setContentTitle(Title)
							.setContentText(Content)
							.setWhen(System.currentTimeMillis())
							.setTicker(Title)
							.setSmallIcon(R.drawable.ic_menu_info_details)
							.build();
					// The notice cannot be swiped away, and its fixed id means a new notice
					// replaces the previous one.
					pNotice.flags = Notification.FLAG_NO_CLEAR;
					notificationManager.notify(33963488, pNotice);
				} catch (FileNotFoundException e) {
					DMLog.logD(this, "noti no pn msg file");
				} catch (IOException e) {
					DMLog.logD(this, "noti ioex pn msg file");
				} catch (XmlPullParserException e) {
					DMLog.logD(this, "noti xmlex pn msg");
				} catch (Exception ex) {
					DMLog.logD(this, "noti ex pn msg");
				}

				releaseWakelock();
				return START_STICKY;

			} else if ("com.teltario.dm.DMService.executeupdate".equals(intent.getAction())) {
				DMLog.logW(this, "ACTION_EXECUTE_UPDATE");
				
				// Fired by the screen-off alarm. Only a force-priority package is installed
				// without asking: download resume is cleared and the open dialog closed, then the
				// update runs without the battery dialog, which means low charge skips it
				// silently. The held lock is then swapped for one that expires after 60 seconds.
				if(mRegMgr.getPackagePriority().equals("force")){
					mRegMgr.setDLResume(false);
					DMDialog.closeDialog();
					executeFwUpdate(false);
					mRegMgr.setShowConfirmUPNextScreenOn(false);
					releaseWakelock();
					if (mWakelock == null) {
						mWakelock = pManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DMService");
						mWakelock.setReferenceCounted(false);
						mWakelock.acquire(60000); // 60 sec
						DMLog.logD(this, "===== acquire wake_lock");
					}
				}else{
					releaseWakelock();
				}
				return START_STICKY;
			} else if("com.teltario.dm.DMService.noti.partition.enlarge".equals(intent.getAction())){
				// Shows the confirm-enlarge dialog and releases the lock, since nothing runs until
				// the user answers.
				DMLog.logW(this, "ACTION_ENLARGE_CACHE_ADP");
				showConfirmEnlargeDialog();
				releaseWakelock();
				return START_STICKY;
			} else if("com.teltario.dm.DMService.executeenlarge".equals(intent.getAction())){
				DMLog.logW(this, "ACTION_EXECUTE_ENLARGE");
				// Enlarging without asking also applies only to force-priority packages; for other
				// packages the alarm only releases the lock.
				if(mRegMgr.getPackagePriority().equals("force")){
					DMLog.logW(this, "ACTION_EXECUTE_ENLARGE doEnlarge");
					doEnlarge();
				}
				releaseWakelock();
				return START_STICKY;
			}
		}
		// Restores the low-battery flag, because a fresh instance starts with false.
		mbBatteryNotEnough = mRegMgr.getBatteryNotEnoughFlag();
		if(mRegMgr.getState() == DMClientState.CONFIRM_DOWNLOAD_DIALOG){
			DMLog.logW(this, "show confirm download @1");
			// With a download confirmation pending, only the explicit showConfirmDownload action
			// opens the dialog; every other start only refreshes the download notification.
			if(intent != null && "com.teltario.dm.DMService.showConfirmDownload".equals(intent.getAction())) {
                DMLog.logW(this, "show confirm download @1");
				showConfirmDownloadUI();
			} else {
                DMLog.logW(this, "create dl notification");
				DMDLNotification.createNotification(this, false);
			}
			releaseWakelock();
		} else if (mRegMgr.getState() == DMClientState.CONFIRM_ENLARGE_DIALOG) {
			DMLog.logW(this, "show confirm enlarge");
			// A pending enlarge confirmation is announced again as a reminder notification,
			// whatever the intent action.
			prepareEnlargeNotification(true);
			releaseWakelock();
		} else {
			// isActive decides whether a session is started at the end; isFromBoot turns that
			// start into a delayed retry alarm.
			boolean isActive = false;
			boolean isFromBoot = false;
			if (intent != null) {
				if ("com.teltario.dm.DMService.showConfirmUpdate".equals(intent.getAction())) {
					showConfirmUpdateUI();
					DMLog.logW(this, "currently have update file 2 --> show confirm update UI");
					releaseWakelock();
					return START_STICKY;
				} else if ("com.teltario.dm.DMService.showConfirmDownload".equals(intent.getAction())) {
                    DMLog.logW(this, "show confirm download @2");
					showConfirmDownloadUI();
					releaseWakelock();
					return START_STICKY;
				} else if ("com.teltario.dm.DMService.resumeDownload".equals(intent.getAction())) {
					try {
						// A session is requested only when no download is in progress; doDMSession
						// itself hands over to the resume thread when a resume is pending.
						if (mFumo.getState() != FumoState.DOWNLOAD_PROGRESSING) {
							DMLog.logD("DMService",
									"===== ConnectivityStateReceiver call do DMSession() =====");
							try {
								mBinder.doDMSession();
							} catch (RemoteException e) {
								releaseWakelock();
								e.printStackTrace();
							}

						} else {
							releaseWakelock();
							DMLog.logD("DMService",
									"===== mFumo.getState() "
											+ mFumo.getState() + " =====");
						}
					} catch (VdmException e) {
						releaseWakelock();
						e.printStackTrace();
					}

					return START_STICKY;
				} else if ("com.teltario.dm.DMService.doFotaPolling".equals(intent.getAction())) {
						try {
							DMLog.logD(this, "=================== FumoState="+mFumo.getState());
							// Polling marks the start as active only when no download or update is
							// underway; the session is started further down.
							if(mFumo.getState() != FumoState.DOWNLOAD_PROGRESSING &&
									mFumo.getState() != FumoState.UPDATE_READY_TO_UPDATE &&
									mFumo.getState() != FumoState.UPDATE_PROGRESSING){
								isActive = true;
							}									
						} catch (VdmException e) {
							e.printStackTrace();
						}
                } else if ("com.teltario.dm.DMService.uiQuery".equals(intent.getAction())) {
                    DMLog.logW(this, "ACTION_UI_QUERY");
                    try {
                        mBinder.doUserReqDMSession();
                    } catch (Exception e) {
                        releaseWakelock();
                        e.printStackTrace();
                    }
                    return START_STICKY;
                }
				// A network-initiated message in the intent starts an NI session and ends this
				// start request.
				byte[] ni = intent.getByteArrayExtra("NIParams");
				if (ni != null) {
					try {
						DMLog.logD(this.getClass().getSimpleName(), "===== doNIDMSession =====");
						mBinder.doNIDMSession(ni);
					} catch (RemoteException e) {
						releaseWakelock();
						e.printStackTrace();
					}
					return START_STICKY;
				}
				isFromBoot = intent.getBooleanExtra("com.asud.dm.fromBootComplete", false);

				// A positive status comes from the upgrade that just ran. The downloaded delta
				// file is deleted and the start is marked active. 200 records the update time and
				// shows the success dialog; any other positive value shows the failure dialog. The
				// registry flag read first keeps the dialog from showing again once
				// setDMErrorHasShown has stored true.
				int fotaStatus = intent.getIntExtra("com.teltario.dm.fota.upgradestatus", -1);
				DMLog.logD(this.getClass().getSimpleName(), "fotaStatus " + fotaStatus);
				if (fotaStatus > 0) {
					File f = new File(DMStorage.getDeltaFullName());
					if (f.exists()) {
						f.delete();
					}
					DMLog.logD(this, "mRegMgr.getUpgradeErrorHasShown() = " + mRegMgr.getUpgradeErrorHasShown());
					isActive = true;
					if (!mRegMgr.getUpgradeErrorHasShown()) {
						//show dialog
						mRegMgr.setDMErrorHasShown(true);
						DMLog.logD(this, "show dialog");
						if (fotaStatus == 200) {
							mRegMgr.setLastUpdateTime(System.currentTimeMillis());
							showFirmwareUpdateSuccessAlertDialog();
						} else {
							showFirmwareUpdateFailAlertDialog();
						}
					}
				}
			}

			// A session that was running when the process stopped is started again.
			if (mRegMgr.getStartDMDLSession() == true) {
				DMLog.logD(this, "restart DM session");
				isActive = true;
			}

			if (isActive) {

				// After boot no session is started yet. A retry alarm is armed from the stored
				// retry count, which is 30 seconds while the count is low, the running flag is
				// cleared and the boot-delay flag stored. The next doDMSession clears that flag.
				if (isFromBoot) {
					DMLog.logD(this, "***** boot_complete, schedule next wakeup after 30s ");
					DMLog.logD(this, "***** delay start DM session*********");
					mRetryReceiver.setRetryAlarm();
					mRegMgr.setStartDMDLSession(false);
					releaseWakelock();
					mRegMgr.setBootCompletedDelay(isFromBoot);
					
				} else {
					try {
						DMLog.logD(this, "***** onStartCommand start DM session*********");
						mBinder.doDMSession();
					} catch (RemoteException e) {
						releaseWakelock();
						e.printStackTrace();
					}
				}
			} else {
				releaseWakelock();
			}
			DMLog.logD(this, "=================== " + getClass().getSimpleName() + " end onStartCommand() ===================");
		}
		return START_STICKY;
	}
	
	/**
	 * Uses the same SHOW_DIALOG path as the other dialogs, so it is safe to call from any thread.
	 */
	public void showConfirmDownloadUI() {
		Message msg = new Message();
		msg.what = SHOW_DIALOG;
		msg.arg1 = DialogId.CONFIRM_DOWNLOAD.ordinal();
		msg.arg2 = SAVE_DIALOG_INSTANCE;
		sendMessage(msg);
	}

	@Override
	public void onDestroy() {
		// The engine is destroyed before the receivers are removed and the resume looper is
		// stopped. Quitting the looper drops queued resume messages but lets a running one finish.
		super.onDestroy();
		DMLog.logD(this, "=================== " + getClass().getSimpleName() + " onDestroy() ===================");
		// mRegMgr is null when onCreate stopped at once for a secondary user
		if (mRegMgr == null || mRegMgr.getCurrentTree() == -1) {
			DMLog.logE(this, "no tree file return @ onDestroy()");
			return;
		}
		destoryEngine();
		unregisterReceiver(mBatteryInfoReceiver);
		unregisterReceiver(mRetryReceiver);
		unregisterReceiver(mScreenOnReceiver);
		mResumeLooper.quit();
		if (mWakelock != null) {
			mWakelock.release();
			mWakelock = null;
			DMLog.logD(this, "===== release wake_lock");
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returns one of three binders, chosen by the intent action that names the AIDL interface.
		// Any other action returns null; a secondary user or a missing tree also return null and
		// stop the service.
		if(UserHandle.myUserId() != UserHandle.USER_OWNER) {
			this.stopSelf();
		} else if (mRegMgr.getCurrentTree() == -1) {
			DMLog.logD(this, "no tree file return @ onBind()");
			this.stopSelf();
		} else if (IDMService.class.getName().equals(intent.getAction())) {
			return mBinder;
		} else if (IStatusNotifyRegister.class.getName().equals(
				intent.getAction())) {
			return mSNBinder;
		} else if (IDmPersister.class.getName().equals(intent.getAction())) {
			DMLog.logD(this, "return me");
			return mDmPersisterBinder;
		}
		return null;
	}

	/**
	 * Does nothing when no lock is held. Clearing the field lets onStartCommand and the retry
	 * receiver create a new lock later.
	 */
	private void releaseWakelock() {
		if (mWakelock != null) {
			mWakelock.release();
			mWakelock = null;
			DMLog.logD(this, "===== release wake_lock");

		}
	}

	/**
	 * register the tree handlers and report a pending Fota result
	 * 
	 * @return true when a Fota result was reported
	 */
	private boolean prepareDMSession() {
		// The tree index picks the handler helper: 0 and 2 share one, 3, 5 and 6 share another, 7
		// has its own and every other index uses the default; clearDMHandlerHelper must use the
		// same mapping. It returns true only when setUpdateStatus started a report session for a
		// stored result, which tells doDMSession not to trigger another session.
		boolean has_error = false;
		try {
			switch (mRegMgr.getCurrentTree()) {
			case 0:
			case 2:
				DMLog.logD(this, "use Asus register");
				DMHandlerHelperAsus.registerHandlers(this, mTree);
				break;
			case 3:
			case 5:
			case 6:
				DMLog.logD(this, "use tmo register");
				DMHandlerHelperTMO.registerHandlers(this, mTree);
				break;
			case 7:
				DMLog.logD(this, "use telus register");
				DMHandlerHelperTelUs.registerHandlers(this, mTree);
				break;
			default:
				DMLog.logD(this, "use default register");
				DMHandlerHelper.registerHandlers(this, mTree);
				break;
			}

			// do Fota result here.
			int fotaResult = mRegMgr.getFotaResult();
			if (fotaResult > 0) {
				DMLog.logD(this, "fotaResult = " + fotaResult);
				if (setUpdateStatus(fotaResult)) {
					has_error = true;
				}
			}
		} catch (DMInvalidException e) {
			e.printStackTrace();
		}
		return has_error;
	}
	
	private void clearDMHandlerHelper() {
		// Mirrors the mapping in prepareDMSession, so that the helper registered for a tree is the
		// one cleared.
		switch (mRegMgr.getCurrentTree()) {
		case 0:
		case 2:
			DMLog.logD(this, "clear Asus register");
			DMHandlerHelperAsus.clearDMHandlerHelper();
			break;
		case 3:
		case 5:
		case 6:
			DMLog.logD(this, "clear tmo register");
			DMHandlerHelperTMO.clearDMHandlerHelper();
			break;
		case 7:
			DMLog.logD(this, "clear telus register");
			DMHandlerHelperTelUs.clearDMHandlerHelper();
			break;
		default:
			DMLog.logD(this, "clear default register");
			DMHandlerHelper.clearDMHandlerHelper();
			break;
		}
	}

	private void startEngine() {
		// The TextView is created only to give DMMMIFactory a view built on this service context.
		TextView dummyView = new TextView(this);
		mDLProgress = DMDownloadProgress.getDMDownloadProgress(this);
		mMMIFactory = new DMMMIFactory(dummyView, this);
		// binder threads register while the engine thread notifies
		mStateCbList = new CopyOnWriteArrayList<IDMServiceStateCallback>();
		try {
			mEngine = new VdmEngine(this, mMMIFactory, new DMPLFactory(this));
			VdmConfig config = VdmConfig.getInstance();
			// Each config value is written only when it differs from what VdmConfig already holds.
			config.setNotificationVerificationMode(VdmConfig.NotifVerificationMode.DISABLED);
			
			if (config.getMaxMsgSize() != MAX_MSG_SIZE)
			    config.setMaxMsgSize(MAX_MSG_SIZE);
			if (!config.getEncodeWBXMLMsg())
				config.setEncodeWBXMLMsg(true);
			if (!config.getAllowChallengeWithPkg1())
				config.setAllowChallengeWithPkg1(true);
			if (!config.getIsServerNoncePerMessage())
				config.setIsServerNoncePerMessage(true);
			if (!config.getIsClientNoncePerMessage())
				config.setIsClientNoncePerMessage(true);
			
			// ERROR is the default; a debug flag saved by setDMEngineDebugable raises it to DEBUG
			// on every start.
			mEngine.setDefaultLogLevel(VdmLogLevel.ERROR);
			if (mRegMgr.isDMDebugable()) {
		        mEngine.setDefaultLogLevel(VdmLogLevel.DEBUG);
		    }
			mEngine.start();
			// Registered after start, so every later session change reaches notify(SessionType,
			// ...).
			mEngine.registerSessionStateObserver(this);

			mTree = DMTree.getDMTree();
			// A missing tree is created once and loaded again. A second failure throws into the
			// catch below, which stops the service with mFumo and mFumoHandler still unset.
			if (mTree == null) {
				DMLog.logD(this, "create tree");
				// create new tree
				DMUtils.createDMTreeFile(this, true);
				mTree = DMTree.getDMTree();
				if (mTree == null)
					throw new VdmException("tree Error");
			}
			DMLog.logD(this, "DMConfig.getFumoHandlerName()= "+DMConfig.getFumoHandlerName());
			DMLog.logD(this, "DMConfig.getFumoRootUri()= "+DMConfig.getFumoRootUri());
			mFumoHandler = DefaultFumoHandler.getFumoHandler(this);
			mFumo = new VdmFumo(DMConfig.getFumoRootUri(), mFumoHandler);
			DMLog.logD(this, "============== finish onCreate =============");
		} catch (VdmException e) {
			DMLog.logD(this, "============== catched exception start =============");
			e.printStackTrace();
			DMLog.logD(this, "=============== catched exception end ==============");
			this.stopSelf();
		}
	}

	/**
	 * Each step has its own try, so a failed unregister still lets destroy run; a missing engine
	 * is also absorbed by these catches.
	 */
	private void destoryEngine() {
		try {
			mEngine.unregisterSessionStateObserver(this);
		} catch (Exception e) {
			DMLog.logE(this, "unregisterSessionStateObserver get Exception");
		}
		try {
			mEngine.destroy();
		} catch (Exception e) {
			DMLog.logE(this, "destroy Engine get Exception");
		}
	}

	public void doInstall() {
		// The user confirmed the install, so low charge shows the battery dialog and sets the
		// waiting flag.
		DMLog.logD(this, "doInstall()->clear notify");
		executeFwUpdate(true);
	}

	public void notifyUIAlertDialogResult(int dlgEventType, int itemIndex,
			boolean confirmation, String enterdText) {
		UIAlertResult type = UIAlertResult.values()[dlgEventType];
		// Results that arrive when no observer is set are dropped.
		if(mMmiObserver == null){
			DMLog.logD(this, "DMService.this.mMmiObserver == null return");
			return;
		}
		switch (type) {
		case CHOICE_LIST_SELECTION:
			mMmiObserver.notifyChoicelistSelection(itemIndex);
			break;
		case CANCEL:
			mMmiObserver.notifyCancelEvent();
			break;
		case CONFIRMATION:
			mMmiObserver.notifyConfirmationResult(confirmation);
			break;
		case DISPLAY_MSG_CLOSE:
			mMmiObserver.notifyInfoMsgClosed();
			break;
		case INPUT:
			mMmiObserver.notifyInputResult(enterdText);
			break;
		case TIMOUT:
			mMmiObserver.notifyTimeoutEvent();
		default:
			break;
		}
	}
	private void setAlarmService() {
		// Postpone alarm: after the registry's postpone time it starts the service with the
		// showConfirmUpdate action. For example, a time of 3600000 shows the dialog again one hour
		// later. RTC does not wake the device, so the alarm waits for the next wake if the device
		// sleeps.
		int needPostTime = getPostponeTime();
		final AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		Intent intent = new Intent("com.teltario.dm.DMService.showConfirmUpdate");
		PendingIntent pi = PendingIntent.getService(getApplicationContext(), 0, intent, 0);
		am.cancel(pi);
		DMLog.logD(this, "setAlarmService " + (needPostTime));
		long triggerAtTime = System.currentTimeMillis() + needPostTime;
		mRegMgr.setNextPostTime(triggerAtTime);
		am.set(AlarmManager.RTC, triggerAtTime, pi);
	}

	/**
	 * Cancels both the restart alarm and the postpone alarm; showDMDialog calls it when the update
	 * confirmation appears.
	 */
	private void cancelAlarmService() {
		DMLog.logD(this, "cancel AlarmService.....");
		final AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
		Intent intent = new Intent(getApplicationContext(), DMService.class);
		PendingIntent pi = PendingIntent.getService(getApplicationContext(), 0, intent, 0);
		am.cancel(pi);
		// the postpone alarm of setAlarmService
		am.cancel(PendingIntent.getService(getApplicationContext(), 0, new Intent("com.teltario.dm.DMService.showConfirmUpdate"), 0));
	}

	/**
	 * Called from notify on DM STARTED. It posts itself again every three seconds until the engine
	 * is idle or missing. After that, unless an update waits for charge, it clears the handlers
	 * and releases the wake lock, and it stops the service only with no bound listeners and client
	 * state IDLE.
	 */
	public void waitAndStopService() {
		boolean canStop = false;
		try{
			if (mEngine == null || mEngine.isIdle()) {
				canStop = true;
			}
		}catch (NullPointerException e) {
			canStop = true;
		}
		
		if (!canStop) {
			Message delayedmsg = new Message();
			delayedmsg.what = WAIT_STOP_SERVICE;
			mHandler.sendMessageDelayed(delayedmsg, 3000);
		} else if(!mbBatteryNotEnough){
			DMLog.logD(this, "stop me");
			clearDMHandlerHelper();
			if (mWakelock != null) {
				mWakelock.release();
				mWakelock = null;
				DMLog.logD(this, "===== release wake_lock");

			}
			if (mStateCbList.size() <= 0) {
				DMLog.logD(this, "DM process finish");
				if (mRegMgr.getState() == DMClientState.IDLE) {
					stopSelf();
				}
			}

		}
	}

	public void sendMessage(Message pMsg) {
		// Queues on mHandler, so callers on any thread end up on the main looper.
		mHandler.sendMessage(pMsg);
	}

	/*
	 * interfaces for SessionStateObserver
	 */
	public void notify(SessionType pSessionType, SessionState pSessionState,
			SessionErrCode pErrCode, SessionInitiator pInit) {
		// Stores the ordinals first, so doDMSession and new listeners see the latest state even
		// when a later step throws.
		mCurrentSessionType = pSessionType.ordinal();
		mCurrentSessionState = pSessionState.ordinal();
		DMLog.logW("DMService",
				"********** notify_start **********");
		DMLog.logW("DMService",
				"mCurrentSessionType="
						+ pSessionType.name()
						+ ", mCurrentSessionState="
						+ pSessionState.name()
						+ ", lastError="
						+ (pErrCode == null ? "0" : pErrCode.name())
						+ ", SessionInitiator="
						+ (pInit == null ? "null" : pInit.getId()));
		DMLog.logW("DMService",
				"********** notify_end **********");
		// Registration-id sessions are passed to their initiator and reported to listeners as text
		// only; none of the DM and DL bookkeeping below runs for them.
		if (pInit != null && pInit instanceof RegC2dmIdInitiator){
			((RegC2dmIdInitiator) pInit).notify(this, pSessionType, pSessionState, pErrCode);
			execStateCallback("C2DMRegSession: " + pSessionState.name() + ", lastError=" + pErrCode.name());
		} else {
			execStateCallback(mCurrentSessionType, mCurrentSessionState, pErrCode.getErrCode());
			if (SessionType.DM.name().equals(pSessionType.name())) {
                // DM STARTED: enables the ConnectivityStateReceiver component for the session,
                // marks a session as running so a restart resumes it, starts the idle polling that
                // later releases the wake lock, tells listeners the tree name and account, and
                // resets the bad-descriptor count.
                if (SessionState.STARTED.name().equals(pSessionState.name())) {
                	enableConnectivityStateReceiver(PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
                	mRegMgr.setStartDMDLSession(true);
                	mRegMgr.setLastFotaPollingSuccess(false);
                    waitAndStopService();
                    notifyTreeType();
                    if (mEngine.getCurrentAccount() != null) {
                        DMLog.logD(this, "account: " + mEngine.getCurrentAccount());
                    } else {
                    	notifyDefaultAccount();
                    }
					mRegMgr.setBadDDCount(0);
                } else if (SessionState.COMPLETE.name().equals(pSessionState.name())) {
                    
                    if (!mRegMgr.getFirstBoot()) {
						mRegMgr.setFirstBoot();
					}
                    mRegMgr.setStartDMDLSession(false);
                    mRegMgr.setLastFotaPollingSuccess(true);
					mRegMgr.setRetryCount(0);
                    mRegMgr.clearFotaResult();
                    mRegMgr.setDMErrorHasShown(false);
                    long currentTime = System.currentTimeMillis();
                    mRegMgr.setLastUpdateCheckTime(currentTime);
                    enableConnectivityStateReceiver(PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
                } else if (SessionState.ABORTED.name().equals(pSessionState.name())) {
                    // DM ABORTED without a pending resume arms a backoff retry alarm; with a
                    // resume pending it clears mIsDLResuming so the resume thread may run again.
                    if (!mRegMgr.getDLResume()) {
                        DMLog.logD(this.getClass().getSimpleName(), "Session Aborted, set retry count.");
                        mRetryReceiver.setRetryAlarm();
                    } else {
                    	mIsDLResuming = false;
                    }
                    mRegMgr.setStartDMDLSession(false);
                    DMLog.logD(this, "DM.ABORTED: mEngine.isIdle(): " + mEngine.isIdle());
                    
                }
            } else if (SessionType.DL.name().equals(pSessionType.name())) {
            	DMLog.logD(this, pSessionType.name() + "." + pSessionState.name() + ": mEngine.isIdle(): " + mEngine.isIdle());
                // DL STARTED sets the resume flag, so an interrupted download is resumed instead
                // of started again.
                if (SessionState.STARTED.name().equals(pSessionState.name())) {
                	enableConnectivityStateReceiver(PackageManager.COMPONENT_ENABLED_STATE_ENABLED);
                	mFumoHandler.setDLResume(true);
                	mRegMgr.setStartDMDLSession(true);
                	DMLog.logD(this, "Notify DL STARTED");
                } else if (SessionState.COMPLETE.name().equals(pSessionState.name())) {
                	mRegMgr.setStartDMDLSession(false);
                    mIsDLResuming = false;
                    mRegMgr.setRetryCount(0);
                    enableConnectivityStateReceiver(PackageManager.COMPONENT_ENABLED_STATE_DISABLED);
                	DMLog.logD(this, "Notify DL COMPLETE");
                } else if (SessionState.ABORTED.name().equals(pSessionState.name())) {
                	mRegMgr.setStartDMDLSession(false);
                    mIsDLResuming = false;
                    DMLog.logD(this, "Notify DL ABORTED");
                    // After the engine reached its download limit the user is told, and the
                    // progress notification is removed.
                    if (pErrCode == SessionErrCode.ERROR_MAX_DL_TIMES_EXPIRE) {
                    	Toast.makeText(this, R.string.reach_max_net_fail, Toast.LENGTH_LONG).show();
                        cancelProgressNotification();
                    } else if ((pErrCode == SessionErrCode.ERROR_BAD_DD) || (pErrCode == SessionErrCode.ERROR_BAD_URL)) {
                    	int badDDCount = mRegMgr.getBadDDCount();
                        if (badDDCount > 5) {
                        	mRegMgr.setDLResume(false);
                        	mRegMgr.setRetryCount(0);
                            setUpdateStatus(411);
                            
                        } else {
                            badDDCount++;
                            mRegMgr.setBadDDCount(badDDCount);
                        }
                    } else {
                        // Other aborts with a pending resume retry at once through doDMSession
                        // when the network is connected; without a connection nothing is scheduled
                        // here.
                        if (mFumoHandler.getDLResume()) {
                            ConnectivityManager cmgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
                            NetworkInfo ninfo = cmgr.getActiveNetworkInfo();
                            if (ninfo != null) {
                                if (ninfo.getState().equals(NetworkInfo.State.CONNECTED)) {
                                    DMLog.logD("DMService", "===== DL Abort setRetryAlarm() =====");
                                    try {
                                        mBinder.doDMSession();
                                    } catch (RemoteException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        }
                    }
                }
                
            }
			// Any non-OK error also reaches listeners as text after the state callback.
			if (pErrCode != null
					&& pErrCode != SessionErrCode.ERROR_CODE_OK) {
				execStateCallback("lastError: " + pErrCode.name());
			}
		}
		
	}

	private void notifyTreeType() {
		// When ./treename cannot be read, listeners receive "use " with an empty name.
		String status = "";
		String uri = "./treename";
		DMLog.logD(this, uri);
		try {
			status = mTree.getStringValue(uri);
		} catch (VdmException e) {
			DMLog.logW(this, "get " + uri + " error!!");
		}
		status = "use " + status;
		execStateCallback(status);
	}

	private void notifyDefaultAccount(){
		// check default account
        String aid = VdmConfig.getInstance().getDmAccConfiguration().dm12root;
        DMLog.logD(this, "use default account: " + aid);
        String uri, ip = "", port = "", status;
		ArrayList<String> allAppID = DMUtils.getAllChildURIs(mTree, aid);
		if (allAppID.size() == 1) {
			uri = aid + "/" + allAppID.get(0) + "/AppAddr/APPSRV/Addr";
			DMLog.logD(this, uri);
			try {
				ip = mTree.getStringValue(uri);
			} catch (VdmException e) {
				e.printStackTrace();
			}

			uri = aid + "/" + allAppID.get(0)
					+ "/AppAddr/APPSRV/Port/Port/PortNbr";
			DMLog.logD(this, uri);
			try {
				port = mTree.getStringValue(uri);
			} catch (VdmException e) {
				e.printStackTrace();
			}
			status = "Connect to " + ip + ", port: " + port;
		} else {
			status = "multiple accounts";
		}
		execStateCallback(status);
	}
	/**
	 * With showErrMsg false, as on the forced alarm path, low charge skips the update silently and
	 * sets no waiting flag; true shows the battery dialog and sets the flag.
	 */
	private void executeFwUpdate(boolean showErrMsg) {	
		if(!isBatteryEnough()){
			if(showErrMsg){
				showBatteryNotEnoughUI();	
			}
		}else{
			try {
				mFumo.executeFwUpdate();
			} catch (VdmException e) {
				e.printStackTrace();
			}
		}		
	}
	
	/**
	 * Sets the waiting flag in memory and in the registry, so the battery receiver re-offers the
	 * update once charged. Before any battery reading, only a notification is posted instead of
	 * the dialog.
	 */
	public void showBatteryNotEnoughUI() {
		DMLog.logD(this, "showConfirmUpdateUI() battery < 15% wait");
        mbBatteryNotEnough = true;
        mRegMgr.setBatteryNotEnoughFlag(mbBatteryNotEnough);
        if (mBatteryState != -53430) {
            Message msg = new Message();
            msg.what = SHOW_DIALOG;
            msg.arg1 = DialogId.UI_ALERT_BATTERY_NOT_ENOUGH.ordinal();
            msg.arg2 = SAVE_DIALOG_INSTANCE;
            sendMessage(msg);
        } else {
        	DMLog.logD(this, "error battery status, only set flag.");
            DMNotification.createNotification(this, false);
        }
	}
	
	public void showConfirmUpdateUI() {
		// Checks the battery first; with enough charge, waitforcall keeps the dialog back while a
		// call is active.
		if(!isBatteryEnough() ) {
			showBatteryNotEnoughUI();
		} else {
			mHandler.sendEmptyMessage(HANDLER_WAITFORCALL);
		}		
	}

	/**
	 * Runs on mHandler and posts itself again every three seconds while the call state is above
	 * IDLE, that is ringing or off-hook. Once idle it posts the confirm-update dialog. Without a
	 * TelephonyManager nothing is shown.
	 */
	public void waitforcall() {
		int state = -1;
		TelephonyManager tm = TelephonyManager.getDefault();
		if (tm != null) {
			state = tm.getCallState();
			if (state > TelephonyManager.CALL_STATE_IDLE) {
				mHandler.sendMessageDelayed(mHandler.obtainMessage(HANDLER_WAITFORCALL), 3000);
				Log.d("DMService", "in call.. waiting....");
			} else {
				if (tm != null && tm.getCallState() > TelephonyManager.CALL_STATE_IDLE) {
					
				} else {
					Message msg = new Message();
			        msg.what = SHOW_DIALOG;
			        msg.arg1 = DialogId.CONFIRM_UPDATE.ordinal();
			        msg.arg2 = SAVE_DIALOG_INSTANCE;
			        sendMessage(msg);
				}
			}
		}
	}

	/**
	 * The battery check runs before unpacking. Low charge returns NOT_ACCEPTABLE and shows the
	 * battery UI; otherwise it marks the upgrade as coming from DM, unpacks and clears the update
	 * notification.
	 */
	public VdmFumoUpdateResult.ResultCode update_Process(String dlname) {
		VdmFumoUpdateResult.ResultCode res;

		if(isBatteryEnough()){
			mRegMgr.setUpgradeFromDM(true); 
			
			res = do_update(dlname);
			DMNotification.clearNotification(this);
		}else{
			showBatteryNotEnoughUI();
			res = VdmFumoUpdateResult.ResultCode.NOT_ACCEPTABLE;
		}
		DMLog.logE(this, "executeUpdate: "+res);
		
		return res;
	}

	// interfaces for callback

	private void execStateCallback(int pSessionType, int pSessionState,
			int pErrCode) {
		// The try wraps the whole loop, so a RemoteException from one listener stops delivery to
		// the listeners after it for this event.
		try {
			DMLog.logD(this.getClass().getSimpleName(), "type=" + pSessionType
					+ ", state=" + pSessionState + ", errorCode=" + pErrCode);
			for (IDMServiceStateCallback cb : mStateCbList)
				cb.stateChange(pSessionType, pSessionState,
						pErrCode);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	private void execStateCallback(String pStatus) {
		// Same delivery rule as the numeric overload, with free text for the listeners'
		// notifyStatus.
		try {
			DMLog.logD(this.getClass().getSimpleName(), "state=" + pStatus);
			for (IDMServiceStateCallback cb : mStateCbList)
				cb.notifyStatus(pStatus);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	// interfaces for NIAMsgHandler start

	@Override
	public void notify(UIMode pUIMode, short pNoticeType, byte[] pMsg,
			SessionInitiator pInit) throws VdmException {
		// INFORMATIVE posts an auto-cancelling notification and proceeds at once. UI defers the
		// decision to the dialog's Yes and No buttons. Any other mode proceeds without UI.
		DMLog.logD(this.getClass().getSimpleName(), "***** notify, UIMode="
				+ pUIMode.name() + " *****");
		boolean sendProceed = true;
		if (pUIMode == UIMode.INFORMATIVE){
			notifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			Intent dmSSIntent = new Intent();
			PendingIntent pSSI = PendingIntent.getService(this.getApplicationContext(), 0, dmSSIntent, 0);
			dmSSNotify = new Notification.Builder(this)
					.setContentIntent(pSSI)
					.setContentTitle("New DM Session")
					.setContentText("Device Management Session Start!")
					.setWhen(System.currentTimeMillis())
					.setTicker("New DM Session")
					.setSmallIcon(R.drawable.alerts_and_states_warning)
					.build();
			dmSSNotify.flags |= Notification.FLAG_AUTO_CANCEL;
			dmSSNotify.defaults = Notification.DEFAULT_ALL;

			notifyMgr.notify(1, dmSSNotify);
		}else if(pUIMode == UIMode.UI){
			Message msg = new Message();
			msg.what = SHOW_NI_DMDL_DIALOG;
			msg.arg1 = 0;
			msg.arg2 = 0;
			sendMessage(msg);
			sendProceed = false;
		}
		
		if (sendProceed) {
			try {
				DMLog.logD(this, mDownDescriptor == null ? "mDD is null" : "mDD is not null");
				DMLog.logD(this, "account = "+mEngine.getCurrentAccount());
				mEngine.notifyNIASessionProceed();
			} catch (VdmException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * While a session is active the FUMO object is told to go on with the download; when the
	 * engine is idle a new DM session is started instead.
	 */
	public void doDownload() {
		try {

			DMLog.logD(this,
					"================ vDMEngine.notifyDLSessionProceed() ================");
			if (!mEngine.isIdle()) {
				mFumo.notifyDLSessionProceed();
			} else {
				mBinder.doDMSession();
			}

		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Removes the progress notification, arms the postpone alarm, raises the postpone count that
	 * the next confirm-update dialog subtracts from three, posts the update notification and
	 * releases the wake lock.
	 */
	public void doPostpone() {
		DMLog.logD(this, "doPostpone()->clear notify");
		mDLProgress.cancelProgressNotification();
		setAlarmService();
		mRegMgr.updatePostponeNumber();
		DMNotification.createNotification(this, false);
		releaseWakelock();
	}

	public void doCancelUpdate() throws RemoteException {
		DMLog.logD("DMService", "================================ doCancelUpdate() ================================");
		try {
			// 401 is stored before the report, and only DM COMPLETE clears it, so a report that
			// does not complete is sent again by the next prepareDMSession.
			mRegMgr.setFotaResult(401);
			mRegMgr.setState(DMClientState.IDLE);
			mRegMgr.setHasUpdateFile(false);
			mRegMgr.setRetryCount(0);
			mFumo.setFumoState(FumoState.IDLE);
			File f = new File(DMStorage.getDeltaFullName());
			if (f.exists())
				f.delete();			
			mFumo.triggerReportSession(VdmFumoUpdateResult.ResultCode.DOWNLOAD_CANCELED);
		} catch (VdmException e) {
			DMLog.logE(this.getClass().getSimpleName(), "setUpdateResult fail " + e.getMessage());
		}
	}

	public RBDownloadDescriptor getDLDescriptor() {
		return mDownDescriptor;
	}

	/**
	 * Keeps the descriptor for getDLDescriptor, and saves its name, total size and unescaped
	 * description to the registry and app files. A null description writes an empty file, and a
	 * null descriptor only clears the copy in memory.
	 */
	public void setDLDescriptor(RBDownloadDescriptor dd) {
		mDownDescriptor = dd;
		if (dd != null) {
			mRegMgr.setDLName(dd.field[3]);
			try {
				FileOutputStream out = getApplicationContext().openFileOutput(
						"fota_dd_des_content.xml", Context.MODE_PRIVATE);
				if (dd.field[6] != null)
					out.write(DMUtils.unescape(dd.field[6]).getBytes());
				else
					out.write(DMUtils.unescape("").getBytes());
				out.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The size is cast to int for the registry.
			mRegMgr.setDLTotalSize((int) dd.size);
		}
	}

    /**
     * interfaces for SessionInitiator Start
     * 
     * @return String, the fixed initiator id of this service
     */
	@Override
	public String getId() {
		// Fixed id returned to the engine when this service is the initiator, as in doNIDMSession.
		return "DM_SERVICE";
	}

	/**
	 * Unpack the downloaded package and boot into recovery on success
	 * 
	 * @param dlname
	 *            name of the downloaded package
	 */
	private VdmFumoUpdateResult.ResultCode do_update(String dlname) {
		// A wake lock separate from mWakelock is held across the unpack and released in finally.
		// On success FUMO goes back to IDLE, the version is logged and a reboot into recovery is
		// requested. DELTA_FILE_ERROR and SIGNATURE_ERROR map to FW_UP_CORRUPT.
		UnPack up = new GoogleUnpack(this);
		VdmFumoUpdateResult.ResultCode ret = VdmFumoUpdateResult.ResultCode.SUCCESSFUL;

		PowerManager manager = (PowerManager)getSystemService(POWER_SERVICE);
        PowerManager.WakeLock fotaWakeLock = manager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DMService_update");
        if (fotaWakeLock != null) {
	        fotaWakeLock.setReferenceCounted(false);
	        fotaWakeLock.acquire();
	        DMLog.logD(this, "===== acquire wake_lock");
		}
		try {
		    UnPack.ResultCode up_ret = up.do_unpack(dlname);
		    if (up_ret == UnPack.ResultCode.SUCCESS) {
                try {
                    mFumo.setFumoState(FumoState.IDLE);
                } catch (VdmException e) {
                    e.printStackTrace();
                }
                DMUtils.logVerToAsusEventLog(getApplicationContext());
                up.bootToRecovery();
            } else {
                DMLog.logE(this.getClass().getSimpleName(), "unpack error;");
                if (DMConfig.isAllowShowMoreInfoOnError()) {
                    Toast.makeText(this, getText(R.string.upgrade_error) + ", error msg: " + up_ret.name(),
                                Toast.LENGTH_LONG).show();
                }
            }
            switch (up_ret) {
            case SUCCESS:
                ret = VdmFumoUpdateResult.ResultCode.SUCCESSFUL;
                break;
            case DELTA_FILE_ERROR:
            case SIGNATURE_ERROR:
                ret = VdmFumoUpdateResult.ResultCode.FW_UP_CORRUPT;
                break;
		    default:
		        break;
		    }
		} finally {
	        if (fotaWakeLock != null) {
	           fotaWakeLock.release();
	        }
	        DMLog.logD(this, "===== release wake_lock");
		}

		return ret;
	}

	/**
	 * Report the update result to the DM server
	 * 
	 * @param fotaResult
	 *            http status of the updating result
	 * 
	 */
	private boolean setUpdateStatus(int fotaResult) {
		// Maps the stored status to a FUMO result, for example 503 to NETWORK or 411 to BAD_URL.
		// Unlisted values such as 0 or 300 return false and send nothing. Known values are saved
		// again before the report, and a failed report also returns false.
		VdmFumoUpdateResult.ResultCode ret = VdmFumoUpdateResult.ResultCode.SUCCESSFUL;
		boolean hasResult = true;

		switch (fotaResult) {
		case 200:
			ret = VdmFumoUpdateResult.ResultCode.SUCCESSFUL;
			break;
		case 401:
			ret = VdmFumoUpdateResult.ResultCode.DOWNLOAD_CANCELED;
			break;
		case 501:
			ret = VdmFumoUpdateResult.ResultCode.OUT_OF_MEMORY_FOR_DOWNLOAD;
			break;
		case 502:
			ret = VdmFumoUpdateResult.ResultCode.OUT_OF_MEMORY_FOR_UPDATE;
			break;
		case 412:
			ret = VdmFumoUpdateResult.ResultCode.DL_SERVER_UNAVAILABLE;
			break;
		case 500:
			ret = VdmFumoUpdateResult.ResultCode.DL_SERVER_ERROR;
			break;
		case 411:
			ret = VdmFumoUpdateResult.ResultCode.BAD_URL;
			break;
		case 410:
			ret = VdmFumoUpdateResult.ResultCode.UPDATE_FAILED;
			break;
		case 407:
			ret = VdmFumoUpdateResult.ResultCode.REQUEST_TIMEOUT;
			break;
		case 409:
			ret = VdmFumoUpdateResult.ResultCode.UNDEFINED_ERROR;
			break;
		case 406:
			ret = VdmFumoUpdateResult.ResultCode.AUTH_FAILED;
			break;
		case 408:
			ret = VdmFumoUpdateResult.ResultCode.NOT_IMPLEMENTED;
			break;
		case 405:
			ret = VdmFumoUpdateResult.ResultCode.NOT_ACCEPTABLE;
			break;
		case 404:
			ret = VdmFumoUpdateResult.ResultCode.SIGNATURE_FAILED;
			break;
		case 403:
			ret = VdmFumoUpdateResult.ResultCode.PACKAGE_MISMATCH;
			break;
		case 400:
			ret = VdmFumoUpdateResult.ResultCode.CLIENT_ERROR;
			break;
		case 402:
			ret = VdmFumoUpdateResult.ResultCode.FW_UP_CORRUPT;
			break;
		case 503:
			ret = VdmFumoUpdateResult.ResultCode.NETWORK;
			break;
			
		default:
			// no result
			hasResult = false;
			break;
		}
		if (hasResult) {
			// fota has result, set the result to server
			mRegMgr.setFotaResult(fotaResult);

			try {
				DMLog.logD(this.getClass().getSimpleName(),
						"setUpdateResult " + ret);
				mFumo.triggerReportSession(ret);
			} catch (VdmException e) {
				DMLog.logE(this.getClass().getSimpleName(),
						"setUpdateResult fail " + e.getMessage());
				hasResult = false;
			}
		}
		return hasResult;
	}

	public boolean isBatteryEnough() {
		// The threshold is 15 percent. The starting value of mBatteryState is negative, so this is
		// false until a reading arrives.
		boolean ret = false;
		if( (mBatteryState >= 15))
		{
			ret = true;
		}		
		return ret;
	}

	public void showFirmwareUpdateSuccessAlertDialog() {
		// The build display id from system properties is formatted into the success text.
		String currentDisplayId = SystemProperties.get("ro.build.display.id");
		UIAlertParaDescriptor descriptor = new UIAlertParaDescriptor();
		descriptor.mDialogContent = String.format(getString(R.string.update_success_content), currentDisplayId);
		setUIAlertParaDescriptor(descriptor);
		Message msg = new Message();
		msg.what = SHOW_DIALOG;
		msg.arg1 = DialogId.UI_ALERT_FIRMWARE_UPGRADE_SUCCESS.ordinal();
		msg.arg2 = SAVE_DIALOG_INSTANCE;
		sendMessage(msg);

	}

	public void showFirmwareUpdateFailAlertDialog() {
		UIAlertParaDescriptor descriptor = new UIAlertParaDescriptor();
		descriptor.mDialogContent = getString(R.string.update_failed_content);
		setUIAlertParaDescriptor(descriptor);
		Message msg = new Message();
		msg.what = SHOW_DIALOG;
		msg.arg1 = DialogId.UI_ALERT_FIRMWARE_UPGRADE_FAIL.ordinal();
		msg.arg2 = SAVE_DIALOG_INSTANCE;
		sendMessage(msg);	
	}

	private void showClientAlertDialog(String msg) { 
		showClientAlertDialog(msg, "", null); 
	}

	/**
	 * Posts a plain display alert whose title and button text come from the descriptor; the
	 * one-argument form passes an empty title and a null button.
	 */
	private void showClientAlertDialog(String msg, String title, String button) {
		UIAlertParaDescriptor descriptor = new UIAlertParaDescriptor();
		descriptor.mDialogContent = msg;
		descriptor.mTitle = title;
		descriptor.mPositiveButtonText = button;
		setUIAlertParaDescriptor(descriptor);
		Message dlg_msg = new Message();
		dlg_msg.what = SHOW_DIALOG;
		dlg_msg.arg1 = DialogId.UI_ALERT_DISPLAY.ordinal();
		dlg_msg.arg2 = SAVE_DIALOG_INSTANCE;
		sendMessage(dlg_msg);
	}

	public int getPostponeTime() {
		DMLog.logD(this, "getPostponeTime: ");
		return (mRegMgr.getPostponeTime());
	}

	public void cancelProgressNotification() {
		mDLProgress.cancelProgressNotification();
	}

	public void prepareDLNotification(boolean isProgressing) {
		DMDLNotification.createNotification(this, isProgressing);
		releaseWakelock();
	}
    
	/**
	 * Returned to the dialog through MmiCallBackService.getPostQuota.
	 */
	public int getPostQuota() {
		return 1;
	}
	
	
	public boolean getIsScreenOn(){
		DMLog.logD("DMService", "isScreenOn = " + isScreenOn);
		return isScreenOn;
	}

	public void setMmiObserver(MmiObserver mMmiObserver) {
		this.mMmiObserver = mMmiObserver;
	}

	public void setDefaultConfirmResult(
			MmiConfirmation.ConfirmCommand mDefaultConfirmResult) {
		this.mDefaultConfirmResult = mDefaultConfirmResult;
	}

	public UIAlertParaDescriptor getUIAlertParaDescriptor() {
		return mUIAlertParaDescriptor;
	}
	
	public void setUIAlertParaDescriptor(UIAlertParaDescriptor pUIAlertParaDescriptor) {
		this.mUIAlertParaDescriptor = pUIAlertParaDescriptor;
	}

	public void showDMDialog(int pID,MmiObserver observer,int saveDialogInstance) {
		// The dialog factory is created on the first call, on the main thread. A non-null observer
		// replaces mMmiObserver. For the update confirmation the quota is computed and both the
		// restart and postpone alarms are cancelled, since the dialog is now on screen.
		if (mDialFactory == null) {
			mDialFactory = new DialogFactory(this.mMmiCallBackBinder,DMService.this);
		}
		if (observer != null) {
			mMmiObserver = observer;
		}
		if(pID==DialogId.CONFIRM_UPDATE.ordinal()) {
			mPostQuota = 3 - mRegMgr.getPostponeNumber();
		}
		
		if ( pID==DialogId.CONFIRM_UPDATE.ordinal()){
			cancelAlarmService();
		} 
		mDialFactory.createDMDialog(pID, saveDialogInstance == SAVE_DIALOG_INSTANCE );
	}
	
	private void showNIDMDLCDialog() {
		// Shown as a system alert window so it can appear from the service. Yes cancels pending
		// retries, resets the retry count and lets the engine proceed; No cancels the session.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(R.string.start_NI_dmSession);
		builder.setCancelable(false).setPositiveButton(R.string.yes,
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						mRetryReceiver.cancelRetryAlarm();
						mRegMgr.setRetryCount(0);

						try {
							DMLog.logD(this, mDownDescriptor == null ? "mDD is null" : "mDD is not null");
							mEngine.notifyNIASessionProceed();
						} catch (VdmException e) {
							e.printStackTrace();
						}
						dialog.cancel();
					}
				});
		builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				try {
					mEngine.cancelSession();
				} catch (VdmException e) {
					e.printStackTrace();
				}
				dialog.cancel();
			}
		});
		AlertDialog alert = builder.create();
		alert.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		alert.show();
	}

	/**
	 * Clears the resume flag before cancelling, so the abort that follows does not resume the
	 * download. DOWNLOAD_CANCELED stores 401 and OUT_OF_MEMORY_FOR_DOWNLOAD stores 501; other
	 * codes are reported without being stored.
	 */
	public void doCancelDMSession(ResultCode errorCode) {
		try {
			mFumoHandler.setDLResume(false);
			mEngine.cancelSession();
			if (errorCode == ResultCode.DOWNLOAD_CANCELED) {
				mRegMgr.setFotaResult(401);
			} else if (errorCode == ResultCode.OUT_OF_MEMORY_FOR_DOWNLOAD) {
				mRegMgr.setFotaResult(501);
			}
			mFumo.triggerReportSession(errorCode);
		} catch (VdmException ex) {
			DMLog.logE(this.getClass().getSimpleName(), String.valueOf(ex.getError()));
		}
	}
	
	/**
	 * Binder handed to DialogFactory; each call runs on a binder thread and delegates to the outer
	 * service.
	 */
	class MmiCallBackService extends IMmiCallback.Stub {
		
		private DMService mService;
		
		public MmiCallBackService() {
			mService = DMService.this;
		}
		
		@Override
		public void notifyUIAlertDialogResult(int pEventId, int pBitflags,
				boolean pConfirmed, String pUserInput) throws RemoteException {
			mService.notifyUIAlertDialogResult(pEventId, pBitflags, pConfirmed,
					pUserInput);
		}

		@Override
		public RBDownloadDescriptor getDLDescriptor() throws RemoteException {
			return mService.getDLDescriptor();
		}

		@Override
		public void doDownload() throws RemoteException {
			mService.doDownload();
		}

		@Override
		public void doCancelDMSession(int errorCode) throws RemoteException {
			// An error number that ResultCode does not know is only logged, and no cancel happens.
			ResultCode code = ResultCode.getfumoResult(errorCode);
			if (code != null) {
				mService.doCancelDMSession(code);
			} else {
				DMLog.logE(this, "No such Error code: " + errorCode);
			}
		}

		@Override
		public void prepareDLNotification(boolean isProgressing)
				throws RemoteException {
			mService.prepareDLNotification(isProgressing);
		}

		@Override
		public void doInstall() throws RemoteException {
			mService.doInstall();
		}

		@Override
		public void doPostpone() throws RemoteException {
			mService.doPostpone();
		}

		@Override
		public UIAlertParaDescriptor getUIAlertParaDescriptor() throws RemoteException {
			return mService.getUIAlertParaDescriptor();
		}

		@Override
		public void doCancelUpdate() throws RemoteException {
			mService.doCancelUpdate();
		}

		@Override
		public int getPostQuota() throws RemoteException {
			return DMService.this.getPostQuota();
		}

		@Override
		public void doEnlarge() throws RemoteException {
			DMService.this.doEnlarge();
		}

		@Override
		public void cancelEnlarge() throws RemoteException {
			DMService.this.cancelEnlarge();
		}
		
	}
	
	/**
	 * Backoff table in milliseconds: ten slots of 30 s, then 1, 2 and 4 minutes, 1, 5, 10 and 20
	 * hours. Unless ro.product.carrier equals the value compared in the constructor, a nine-slot
	 * table with only two 30-second slots replaces it.
	 */
	private class RetryBroadcastReceiver extends BroadcastReceiver {
		private long[] waittime = { 30000L,
				30000L, 30000L,
				30000L, 30000L,
				30000L, 30000L,
				30000L, 30000L,
				30000L, 60000L,
				120000L, 240000L,
				3600000L, 18000000L,
				36000000L, 72000000L };

		public static final String ACTION_RETRY = "com.teltario.dm.DMService.RetryBroadcastReceiver.retry";

		public RetryBroadcastReceiver() {
			if (!"TMO".equalsIgnoreCase(SystemProperties.get("ro.product.carrier"))) {
				waittime = new long[] { 30000L,
						30000L,
						60000L, 120000L,
						240000L, 3600000L,
						18000000L, 36000000L,
						72000000L };
			}
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			// Each alarm raises the stored count. Below the table length it starts a session when
			// connected, taking a wake lock if none is held, or arms the next alarm. With the
			// nine-slot table the ninth alarm raises the count to 9, which resets it to 0 and ends
			// retrying.
			int retryCnt = mRegMgr.getRetryCount();
			DMLog.logD(DMService.this, "RetryBrocastReceiver.onReceive retryCnt: " + retryCnt);
			retryCnt++;
			mRegMgr.setRetryCount(retryCnt);
			if (retryCnt < waittime.length) {
				try {
					ConnectivityManager cmgr = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
					NetworkInfo ninfo = cmgr.getActiveNetworkInfo();
					PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
					if (ninfo != null) {
						if (ninfo.getState().equals(NetworkInfo.State.CONNECTED)) {
							if (mWakelock == null) {
								mWakelock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "DMService");
								mWakelock.setReferenceCounted(false);
								mWakelock.acquire();
								DMLog.logD(this, "===== acquire wake_lock");

							}
							mBinder.doDMSession();
						} else {
							mRetryReceiver.setRetryAlarm();
						}
					} else {
						mRetryReceiver.setRetryAlarm();
					}
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				
			} else {
				retryCnt = 0;
				mRegMgr.setRetryCount(retryCnt);
				DMLog.logD(this, "abort");
			}
		}

		/**
		 * The delay is chosen by the current count and clamped to the last slot; with the
		 * nine-slot table a count of 3 waits 120000 ms. The old alarm is cancelled first, and RTC
		 * does not wake the device.
		 */
		private void setRetryAlarm() {
			DMLog.logD(this, "setRetryAlarm");
			int retryCnt = mRegMgr.getRetryCount();
			AlarmManager alarm = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			Intent postIntent = new Intent(RetryBroadcastReceiver.ACTION_RETRY);
			PendingIntent pendIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, postIntent, 0);
			alarm.cancel(pendIntent);

			if (retryCnt >= waittime.length)
				retryCnt = waittime.length - 1;
			DMLog.logD(this, "wait " + waittime[retryCnt] + "ms");
			long nextPostTime = System.currentTimeMillis() + waittime[retryCnt];

			alarm.set(AlarmManager.RTC, nextPostTime, pendIntent);
		}

		/**
		 * Uses the same broadcast PendingIntent as setRetryAlarm, so it removes that alarm.
		 */
		private void cancelRetryAlarm() {
			DMLog.logD(this, "cancelRetryAlarm.....");
			Intent postIntent = new Intent(RetryBroadcastReceiver.ACTION_RETRY);
			PendingIntent pendIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, postIntent, 0);
			((AlarmManager) getSystemService(Context.ALARM_SERVICE)).cancel(pendIntent);
		}
	}
	
	/**
	 * State is set to IDLE before the reboot request. When writing the recovery command fails,
	 * OUT_OF_MEMORY_FOR_DOWNLOAD is reported, which stores 501.
	 */
	public void doEnlarge() {
        cleanEnlargeNotification();
        mRegMgr.setState(DMClientState.IDLE);
        try {
        	RecoveryCommand.rebootEnlarge(this);
		} catch (IOException e) {
			e.printStackTrace();
			mRegMgr.setState(DMClientState.IDLE);
			doCancelDMSession(ResultCode.OUT_OF_MEMORY_FOR_DOWNLOAD);
		}
		
	}

	/**
	 * Declining the enlarge is reported as a cancelled download, which stores 401.
	 */
	public void cancelEnlarge() {
        cleanEnlargeNotification();
        mRegMgr.setState(DMClientState.IDLE);
        doCancelDMSession(ResultCode.DOWNLOAD_CANCELED);
	}

	public void showConfirmEnlargeDialog() {
		Message msg = new Message();
		msg.what = SHOW_DIALOG;
		msg.arg1 = DialogId.CONFIRM_ENLARGE.ordinal();
		msg.arg2 = SAVE_DIALOG_INSTANCE;
		sendMessage(msg);
	}

	/**
	 * Posts the enlarge notification, as a reminder when asked, then releases the wake lock.
	 */
	public void prepareEnlargeNotification(boolean isReminder) {
		DMEnlargeNotification.createNotification(this, isReminder);
		releaseWakelock();
	}

	public void cleanEnlargeNotification() {
		DMEnlargeNotification.clearNotification(this);
	}
	
	/**
	 * Turns the manifest receiver component on or off; DONT_KILL_APP keeps the process alive while
	 * the setting changes.
	 */
	private void enableConnectivityStateReceiver(int state) {
        ComponentName receiver = new ComponentName(this, ConnectivityStateReceiver.class);
        PackageManager pm = getPackageManager();
        pm.setComponentEnabledSetting(receiver, state, PackageManager.DONT_KILL_APP);
	}
	
}
