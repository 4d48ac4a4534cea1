/*
 * Runs a firmware update in FumoJobs jobs. An Exec from the server stores its correlator and
 * queues download. The download step parses the descriptor, records what to fetch in DLRESUME,
 * waits for confirmDownload or notifyDLSessionProceed, then calls fetchPackage. After a successful
 * fetch, confirmUpdate is asked on the main thread before executeFwUpdate, and
 * triggerReportSession sends the result alert. The State node follows each step and is saved on
 * every change.
 */
package com.teltario.dmlib.vdm.fumo;

import android.os.Handler;
import android.os.Looper;
import android.util.Xml;

import com.teltario.dmlib.syncml.dm.message.description.Item;
import com.teltario.dmlib.tree.DMTree;
import com.teltario.dmlib.util.DMLog;
import com.teltario.dmlib.vdm.DownloadDescriptor;
import com.teltario.dmlib.vdm.FumoJobs;
import com.teltario.dmlib.vdm.NodeExecuteHandler;
import com.teltario.dmlib.vdm.PLRegistry;
import com.teltario.dmlib.vdm.PLStorage;
import com.teltario.dmlib.vdm.SessionStateObserver.SessionErrCode;
import com.teltario.dmlib.vdm.VdmEngine;
import com.teltario.dmlib.vdm.VdmException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Firmware update management object (FUMO) at a root such as ./FwUpdate/Flash: the server's
 * Exec on DownloadAndUpdate fetches the download descriptor, downloads the package into
 * PLStorage FUMODELTA (resumable), lets the FumoHandler confirm and install it, and reports the
 * result in a generic alert.
 */
public class VdmFumo implements NodeExecuteHandler {
	private static final String TAG = "VdmFumo";
	private static final String KEY_CORRELATOR = "fumo_correlator";
	private static final String KEY_DL_FAILURES = "fumo_dl_failures";
	/**
	 * The sixth failed fetch in a row is reported as ERROR_MAX_DL_TIMES_EXPIRE.
	 */
	private static final int MAX_DL_FAILURES = 5;

	public enum ClientType {
		USER
	}

	/** The download descriptor's tags, in the order of DownloadDescriptor.field. */
	private static final String[] TAGS = { "objectURI", "type", "DDVersion", "name", "vendor", "infoURL",
			"description", "installNotifyURI", "nextURL", "iconURI", "size", "installParam" };

	private final String mRoot;
	private final FumoHandler mHandler;
	private final Object mProceed = new Object();
	/**
	 * Guarded by mProceed; set by notifyDLSessionProceed and read by the waiting download job.
	 */
	private boolean mProceeded;

	public VdmFumo(String pRoot, FumoHandler pHandler) throws VdmException {
		mRoot = pRoot;
		mHandler = pHandler;
		DMTree tree = DMTree.getDMTree();
		// The tree then routes the server's Exec on DownloadAndUpdate to execute.
		tree.registerExecute(mRoot + "/DownloadAndUpdate", this);
	}

	/** Exec from the server: the work starts after the session, the server gets 202 at once. */
	public int execute(String pUri, String pData, String pCorrelator) throws VdmException {
		PLRegistry registry = VdmEngine.getRegistry();
		// Kept in the registry so that triggerReportSession can put it in the result alert long
		// after this session.
		registry.setStringValue(KEY_CORRELATOR, pCorrelator);
		// The descriptor URL is read now, while the session is running; the download job only
		// receives the string.
		final String ddUrl = DMTree.getDMTree().getStringValue(pUri + "/PkgURL");
		FumoJobs.post(new FumoJobs.Job() {
			public void run() throws VdmException {
				download(ddUrl);
			}
		});
		// 202 tells the server the Exec was accepted and that its result will follow.
		return 202;
	}

	private void download(String pDdUrl) throws VdmException {
		FumoJobs.started();
		DownloadDescriptor dd;
		try {
			dd = parseDescriptor(FumoJobs.get(pDdUrl));
		} catch (IOException e) {
			FumoJobs.aborted(SessionErrCode.ERROR_BAD_URL, e.toString());
			return;
		} catch (XmlPullParserException | NumberFormatException e) {
			FumoJobs.aborted(SessionErrCode.ERROR_BAD_DD, e.toString());
			return;
		}
		if (dd == null) {
			FumoJobs.aborted(SessionErrCode.ERROR_BAD_DD, "no objectURI or size");
			return;
		}
		try {
			// FUMODELTA is opened for writing and closed at once, before DLRESUME names the new
			// package.
			VdmEngine.getStorage().openOutputStream(PLStorage.ItemType.FUMODELTA, PLStorage.AccessMode.WRITE).close();
		} catch (IOException e) {
			throw new VdmException(e.toString());
		}
		writeResume(dd.field[0], dd.size);
		synchronized (mProceed) {
			// Reset before confirmDownload, because the application may call
			// notifyDLSessionProceed from inside it or right after it; a stale true from an
			// earlier download must not count.
			mProceeded = false;
		}
		if (!mHandler.confirmDownload(dd, this)) {
			synchronized (mProceed) {
				while (!mProceeded && !FumoJobs.isCancelled()) {
					try {
						// The 500 ms timeout makes the loop check isCancelled twice a second even
						// when nothing calls notifyAll.
						mProceed.wait(500);
					} catch (InterruptedException e) {
						break;
					}
				}
			}
			// Reached after a cancel, an interrupt or a proceed; only a proceed goes on to the
			// fetch.
			if (!mProceeded) {
				FumoJobs.aborted(SessionErrCode.ERROR_CANCELLED, "download declined");
				return;
			}
		}
		fetchPackage();
	}

	/** The download descriptor, null when it lacks objectURI or size. */
	static DownloadDescriptor parseDescriptor(byte[] pXml) throws XmlPullParserException, IOException {
		String[] field = new String[TAGS.length];
		XmlPullParser parser = Xml.newPullParser();
		parser.setInput(new ByteArrayInputStream(pXml), null);
		for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
			if (event != XmlPullParser.START_TAG)
				continue;
			for (int i = 0; i < field.length; i++) {
				if (TAGS[i].equals(parser.getName()))
					field[i] = parser.nextText().trim();
			}
		}
		if (field[0] == null || field[10] == null)
			return null;
		return new DownloadDescriptor(Long.parseLong(field[10]), field);
	}

	/**
	 * DLRESUME holds two lines, the object URI and the total size, which fetchPackage splits on
	 * '\n'.
	 */
	private void writeResume(String pObjectUri, long pSize) throws VdmException {
		try {
			OutputStream out = VdmEngine.getStorage().openOutputStream(PLStorage.ItemType.DLRESUME,
					PLStorage.AccessMode.WRITE);
			out.write((pObjectUri + "\n" + pSize + "\n").getBytes());
			out.close();
		} catch (IOException e) {
			throw new VdmException(e.toString());
		}
	}

	/** Downloads the package named in DLRESUME from where the last attempt stopped. */
	private void fetchPackage() throws VdmException {
		String[] resume;
		PLStorage storage = VdmEngine.getStorage();
		try {
			// A missing DLRESUME means there is nothing to download, and it is reported as a bad
			// URL.
			resume = new String(FumoJobs.readAll(storage.openInputStream(PLStorage.ItemType.DLRESUME))).split("\n");
		} catch (IOException e) {
			FumoJobs.aborted(SessionErrCode.ERROR_BAD_URL, "nothing to resume");
			return;
		}
		long total = Long.parseLong(resume[1]);
		PLRegistry registry = VdmEngine.getRegistry();
		setFumoState(FumoState.DOWNLOAD_PROGRESSING);
		try {
			FumoJobs.fetch(resume[0], total);
		} catch (IOException e) {
			setFumoState(FumoState.IDLE);
			Integer failures = registry.getIntValue(KEY_DL_FAILURES);
			// The failure count builds up across attempts; with 5 stored, this attempt makes 6,
			// which is above MAX_DL_FAILURES.
			int count = failures == null ? 1 : failures + 1;
			registry.setIntValue(KEY_DL_FAILURES, count);
			FumoJobs.aborted(count > MAX_DL_FAILURES ? SessionErrCode.ERROR_MAX_DL_TIMES_EXPIRE
					: FumoJobs.isCancelled() ? SessionErrCode.ERROR_CANCELLED : SessionErrCode.ERROR_COMMUNICATION,
					e.toString());
			return;
		}
		// After success the failure count is reset and DLRESUME is deleted, so resumeDLSession
		// cannot fetch the package again.
		registry.setIntValue(KEY_DL_FAILURES, 0);
		storage.delete(PLStorage.ItemType.DLRESUME);
		setFumoState(FumoState.UPDATE_READY_TO_UPDATE);
		FumoJobs.completed();
		// The application is asked on its main thread, after the progress it was sent.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				// If confirmUpdate returns false, nothing is queued here; the application calls
				// executeFwUpdate itself later.
				if (mHandler.confirmUpdate(VdmFumo.this)) {
					FumoJobs.post(new FumoJobs.Job() {
						public void run() throws VdmException {
							executeFwUpdate();
						}
					});
				}
			}
		});
	}

	/** Downloads on after an interruption (network lost, restart). */
	public void resumeDLSession() throws VdmException {
		FumoJobs.post(new FumoJobs.Job() {
			public void run() throws VdmException {
				FumoJobs.started();
				fetchPackage();
			}
		});
	}

	/** The user agreed to the download that confirmDownload asked about. */
	public void notifyDLSessionProceed() {
		synchronized (mProceed) {
			mProceeded = true;
			mProceed.notifyAll();
		}
	}

	/** Installs the downloaded package through the FumoHandler. */
	public void executeFwUpdate() throws VdmException {
		// The state is saved as UPDATE_PROGRESSING before the handler runs, so the State node
		// shows the update was under way even if the device reboots during it.
		setFumoState(FumoState.UPDATE_PROGRESSING);
		VdmFumoUpdateResult result = mHandler.executeUpdate(getUpdatePkgPath(), this);
		DMLog.logI(TAG, "update result " + result.mResult);
		// Without syncUpdate the application must call triggerReportSession itself later.
		if (result.mSyncUpdate)
			triggerReportSession(result.mResult);
	}

	/** Reports a result to the server (generic alert 1226 for the Exec), then the state is idle. */
	public void triggerReportSession(VdmFumoUpdateResult.ResultCode pCode) throws VdmException {
		// Uses the correlator saved by execute and the DownloadAndUpdate URI as source, with the
		// result number as data, e.g. "200" for SUCCESSFUL.
		FumoJobs.report(VdmEngine.getRegistry().getStringValue(KEY_CORRELATOR), mRoot + "/DownloadAndUpdate",
				"org.openmobilealliance.dm.firmwareupdate.downloadandupdate", Integer.toString(pCode.mCode));
		setFumoState(FumoState.IDLE);
	}

	/** A session that asks the server for an update on the user's request. */
	public void triggerSession(String pCorrelator, ClientType pType) throws VdmException {
		FumoJobs.report(pCorrelator, mRoot, "org.openmobilealliance.dm.firmwareupdate.userrequest", "0");
	}

	public FumoState getState() throws VdmException {
		return FumoState.fromValue(DMTree.getDMTree().getIntValue(mRoot + "/State"));
	}

	/**
	 * Every state change is written to persistent storage at once.
	 */
	public void setFumoState(FumoState pState) throws VdmException {
		DMTree tree = DMTree.getDMTree();
		tree.replaceIntValue(mRoot + "/State", pState.mValue);
		tree.writeToPersistentStorage();
	}

	public String getUpdatePkgPath() throws VdmException {
		return VdmEngine.getStorage().getFullName(PLStorage.ItemType.FUMODELTA);
	}
}
