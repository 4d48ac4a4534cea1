/*
 * Runs OMA DM sessions on one HandlerThread and tells registered SessionStateObservers about them.
 * Client-initiated triggers build a DMSession and queue it through runSession. A server
 * notification is parsed and held in mPendingNia until notifyNIASessionProceed queues it. post
 * counts the queued jobs for isIdle, and mRunning lets cancelSession reach the job in progress.
 * The factories and the engine are kept in static fields, so the static getters work only after a
 * VdmEngine has been constructed.
 */
package com.teltario.dmlib.vdm;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import com.teltario.dmlib.syncml.dm.message.description.Item;
import com.teltario.dmlib.syncml.dm.message.description.Meta;
import com.teltario.dmlib.syncml.message.common.Source;
import com.teltario.dmlib.tree.DMTree;
import com.teltario.dmlib.util.DMLog;
import com.teltario.dmlib.vdm.SessionStateObserver.SessionErrCode;
import com.teltario.dmlib.vdm.SessionStateObserver.SessionState;
import com.teltario.dmlib.vdm.SessionStateObserver.SessionType;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The OMA DM engine. Sessions and downloads run one at a time on the engine's own thread; the
 * observers are told there of every start and end.
 */
public class VdmEngine {
	private static final String TAG = "VdmEngine";
	/**
	 * The constructor sets this and the two factories, so the most recently built engine serves
	 * every static getter.
	 */
	private static VdmEngine mEngine;
	private static PLFactory mPLFactory;
	private static MmiFactory mMmiFactory;

	final Context mContext;
	private HandlerThread mThread;
	private Handler mHandler;
	/**
	 * Copy-on-write lets observers register or unregister while notifyObservers is iterating on
	 * the engine thread.
	 */
	private final CopyOnWriteArrayList<SessionStateObserver> mObservers = new CopyOnWriteArrayList<SessionStateObserver>();
	/**
	 * Counts jobs that are queued or running; isIdle reads it from other threads.
	 */
	private final AtomicInteger mJobs = new AtomicInteger();
	private DMSession mPendingNia;
	private volatile Cancellable mRunning;
	private volatile String mCurrentAccount;
	private int mSessionCount;

	/** A job on the engine thread that cancelSession stops. */
	interface Cancellable {
		void cancel();
	}

	public VdmEngine(Context pContext, MmiFactory pMmiFactory, PLFactory pPLFactory) {
		mContext = pContext;
		mMmiFactory = pMmiFactory;
		mPLFactory = pPLFactory;
		mEngine = this;
	}

	static VdmEngine getEngine() {
		return mEngine;
	}

	public static PLStorage getStorage() {
		return mPLFactory.getStorage();
	}

	public static PLRegistry getRegistry() {
		return mPLFactory.getRegistry();
	}

	public static MmiFactory getMmiFactory() {
		return mMmiFactory;
	}

	/**
	 * Must run before any trigger, because post uses mHandler, which stays null until this sets
	 * it.
	 */
	public void start() {
		mThread = new HandlerThread("VdmEngine");
		mThread.start();
		mHandler = new Handler(mThread.getLooper());
	}

	/** Stops the engine thread and drops the in-memory tree, so the tree file is read afresh. */
	public void destroy() {
		if (mThread != null)
			mThread.quitSafely();
		DMTree tree = DMTree.getDMTree();
		if (tree != null)
			tree.destory();
	}

	public boolean isIdle() {
		// A notification waiting for notifyNIASessionProceed also counts as busy.
		return mJobs.get() == 0 && mPendingNia == null;
	}

	public void setDefaultLogLevel(VdmLogLevel pLevel) {
		DMLog.setLevel(pLevel);
	}

	public void registerSessionStateObserver(SessionStateObserver pObserver) {
		mObservers.add(pObserver);
	}

	public void unregisterSessionStateObserver(SessionStateObserver pObserver) {
		mObservers.remove(pObserver);
	}

	void notifyObservers(SessionType pType, SessionState pState, SessionErrCode pErr, SessionInitiator pInit) {
		for (SessionStateObserver observer : mObservers) {
			observer.notify(pType, pState, pErr, pInit);
		}
	}

	/** Runs a job on the engine thread; isIdle is false until it ends. */
	void post(final Runnable pJob) {
		// The counter is raised before the post so isIdle turns false at once, not only when the
		// job starts.
		mJobs.incrementAndGet();
		mHandler.post(new Runnable() {
			public void run() {
				try {
					pJob.run();
				} catch (RuntimeException e) {
					DMLog.logException(e);
				} finally {
					mJobs.decrementAndGet();
				}
			}
		});
	}

	void setRunning(Cancellable pJob) {
		mRunning = pJob;
	}

	private void runSession(final DMSession pSession) {
		post(new Runnable() {
			public void run() {
				// The account and the running job are set when the job starts on the engine
				// thread, not when it is queued, so a queued session does not replace the one that
				// is running.
				mCurrentAccount = pSession.mServerId;
				setRunning(pSession);
				try {
					pSession.run();
				} finally {
					// Cleared in finally so that cancelSession never cancels a session that has
					// already ended.
					setRunning(null);
				}
			}
		});
	}

	String nextSessionId() {
		// Ids are the running count in upper-case hex: the 10th session gets "A" and the 26th
		// "1A".
		return Integer.toHexString(++mSessionCount).toUpperCase();
	}

	/**
	 * Starts a client-initiated session (Alert 1201) with the account of pServerId, the default
	 * account when null. A generic alert (1226) with pCorrelator and pGenericAlert is sent along
	 * when pGenericAlert is given.
	 */
	public void triggerDMSession(String pServerId, String pCorrelator, Item pGenericAlert, SessionInitiator pInit)
			throws VdmException {
		runSession(new DMSession(this, pServerId, DMSession.ALERT_CLIENT_INITIATED, nextSessionId(), pCorrelator,
				pGenericAlert, pInit));
	}

	/** A session that sends the C2DM registration id of an application to the server. */
	public void triggerC2dmIDSession(String pId, String pAppName, SessionInitiator pInit) {
		runSession(new DMSession(this, null, DMSession.ALERT_CLIENT_INITIATED, nextSessionId(), null,
				genericAlert(pAppName, "com.teltario.dm.c2dm.RegistrationId", pId), pInit));
	}

	/** A session that sends the device's CPU id for unlocking to the server. */
	public void triggerC2dmIDSession(String pCpuId, SessionInitiator pInit) {
		runSession(new DMSession(this, null, DMSession.ALERT_CLIENT_INITIATED, nextSessionId(), null,
				genericAlert(null, "com.teltario.dm.unlock.CpuId", pCpuId), pInit));
	}

	/**
	 * Format is always chr; a Source is added only when pSource is given.
	 */
	static Item genericAlert(String pSource, String pType, String pData) {
		Item item = new Item();
		if (pSource != null)
			item.setSource(new Source(pSource));
		item.setMeta(new Meta().set("Format", "chr").set("Type", pType));
		item.setData(pData);
		return item;
	}

	/**
	 * Reads a DM 1.2 notification (pkg#0) and tells pHandler of it; the session starts with
	 * notifyNIASessionProceed. A notification that cannot be read or names an unknown server
	 * starts nothing.
	 */
	public void triggerNIADmSession(byte[] pMsg, NIAMsgHandler pHandler, SessionInitiator pInit)
			throws VdmException {
		// The fixed part is 24 bytes and byte 23 gives the length of the server id that follows;
		// with byte 23 = 5 the message needs at least 29 bytes.
		if (pMsg == null || pMsg.length < 24 || pMsg.length < 24 + (pMsg[23] & 0xFF))
			throw new VdmException("bad notification");
		// The UI mode is bits 4 and 5 of byte 17, so it is always 0 to 3 and indexes
		// NIAMsgHandler.UIMode.
		int uiMode = (pMsg[17] >> 4) & 0x3;
		// Bytes 21 and 22 form the session id, high byte first; 0x01 and 0x2C give 300, which
		// becomes the id "12C".
		int sessionId = ((pMsg[21] & 0xFF) << 8) | (pMsg[22] & 0xFF);
		// Decoded with the platform default charset.
		String serverId = new String(pMsg, 24, pMsg[23] & 0xFF);
		if (DMSession.findAccount(DMTree.getDMTree(), serverId) == null)
			throw new VdmException(404, "unknown server " + serverId);
		// A newer notification replaces an earlier one that has not been proceeded yet.
		mPendingNia = new DMSession(this, serverId, DMSession.ALERT_SERVER_INITIATED,
				Integer.toHexString(sessionId).toUpperCase(), null, null, pInit);
		mCurrentAccount = serverId;
		DMLog.logI(TAG, "notification from " + serverId + ", ui mode " + uiMode);
		pHandler.notify(NIAMsgHandler.UIMode.values()[uiMode], (short) 0, pMsg, pInit);
	}

	/** Starts the session of the notification last received. */
	public void notifyNIASessionProceed() throws VdmException {
		DMSession session = mPendingNia;
		// Cleared before the session is queued, so a second call throws instead of running the
		// session twice.
		mPendingNia = null;
		if (session == null)
			throw new VdmException("no notification waits");
		runSession(session);
	}

	/** The server id of the session in progress or waiting, null for the default account. */
	public String getCurrentAccount() {
		return mCurrentAccount;
	}

	/** Stops the running session or download; a waiting notification is dropped. */
	public void cancelSession() throws VdmException {
		mPendingNia = null;
		// mRunning is read once into a local, so it cannot turn null between the check and the
		// cancel.
		Cancellable job = mRunning;
		if (job != null)
			job.cancel();
	}
}
