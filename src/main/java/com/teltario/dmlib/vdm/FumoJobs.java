/*
 * Runs FUMO work one job at a time on the engine thread and tracks whether a DL session is open,
 * so that a failing job still reports ABORTED. started, completed and aborted send DL states to
 * the engine's observers; fetch and get do the HTTP transfers, and report starts a DM session that
 * carries a generic alert. A job that fails after started has its DL session aborted by post,
 * while one that fails before started reports no DL state at all.
 */
package com.teltario.dmlib.vdm;

import com.teltario.dmlib.util.DMLog;
import com.teltario.dmlib.vdm.SessionStateObserver.SessionErrCode;
import com.teltario.dmlib.vdm.SessionStateObserver.SessionState;
import com.teltario.dmlib.vdm.SessionStateObserver.SessionType;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * The engine's side of FUMO: download jobs on the engine thread with their DL session states,
 * the HTTP transfers, and the report sessions.
 */
public class FumoJobs {
	private static final String TAG = "FumoJobs";
	/**
	 * Static and shared by all jobs: post clears it as each job starts, the cancellable registered
	 * with the engine sets it, and fetch and isCancelled read it.
	 */
	private static volatile boolean mCancelled;
	/** A DL session has started and not yet ended. */
	private static volatile boolean mDLOpen;

	/** Work of a FUMO job; a VdmException ends it, and its DL session aborts. */
	public interface Job {
		void run() throws VdmException;
	}

	/** Runs a job on the engine thread, where cancelSession stops it. */
	public static void post(final Job pJob) {
		final VdmEngine engine = VdmEngine.getEngine();
		engine.post(new Runnable() {
			public void run() {
				mCancelled = false;
				engine.setRunning(new VdmEngine.Cancellable() {
					public void cancel() {
						mCancelled = true;
					}
				});
				try {
					pJob.run();
				} catch (VdmException | RuntimeException e) {
					DMLog.logException(e);
					if (mDLOpen)
						aborted(SessionErrCode.ERROR_PARSE, e.toString());
				} finally {
					engine.setRunning(null);
				}
			}
		});
	}

	public static boolean isCancelled() {
		return mCancelled;
	}

	public static void started() {
		mDLOpen = true;
		VdmEngine.getEngine().notifyObservers(SessionType.DL, SessionState.STARTED, SessionErrCode.ERROR_CODE_OK, null);
	}

	public static void completed() {
		mDLOpen = false;
		VdmEngine.getEngine().notifyObservers(SessionType.DL, SessionState.COMPLETE, SessionErrCode.ERROR_CODE_OK, null);
	}

	public static void aborted(SessionErrCode pCode, String pError) {
		// Clearing mDLOpen here means that a job which calls aborted and then throws is not
		// reported aborted a second time by post.
		mDLOpen = false;
		DMLog.logE(TAG, "download aborted: " + pError);
		VdmEngine.getEngine().notifyObservers(SessionType.DL, SessionState.ABORTED, pCode, null);
	}

	/** A report session: generic alert 1226 with the correlator, source node, type and data. */
	public static void report(String pCorrelator, String pSource, String pType, String pData) throws VdmException {
		VdmEngine.getEngine().triggerDMSession(null, pCorrelator, VdmEngine.genericAlert(pSource, pType, pData), null);
	}

	/**
	 * Reads the whole body into memory; any status other than 200 becomes an IOException.
	 */
	public static byte[] get(String pUrl) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(pUrl).openConnection();
		if (conn.getResponseCode() != HttpURLConnection.HTTP_OK)
			throw new IOException("HTTP " + conn.getResponseCode() + " for " + pUrl);
		return readAll(conn.getInputStream());
	}

	public static byte[] readAll(InputStream pIn) throws IOException {
		return DMSession.readAll(pIn);
	}

	/**
	 * Downloads pUrl into FUMODELTA, going on from the bytes already there, with progress for
	 * every 64 KB.
	 */
	public static void fetch(String pUrl, long pTotal) throws IOException {
		PLStorage storage = VdmEngine.getStorage();
		long offset = new File(storage.getFullName(PLStorage.ItemType.FUMODELTA)).length();
		MmiProgress progress = VdmEngine.getMmiFactory().createProgress((int) pTotal);
		// A file already at or past the total counts as done, and no request is made.
		if (offset >= pTotal)
			return;
		HttpURLConnection conn = (HttpURLConnection) new URL(pUrl).openConnection();
		conn.setReadTimeout(60000);
		if (offset > 0)
			conn.setRequestProperty("Range", "bytes=" + offset + "-");
		int code = conn.getResponseCode();
		if (code != HttpURLConnection.HTTP_OK && code != HttpURLConnection.HTTP_PARTIAL)
			throw new IOException("HTTP " + code + " for " + pUrl);
		if (code == HttpURLConnection.HTTP_OK)
			offset = 0;
		InputStream in = conn.getInputStream();
		OutputStream out = storage.openOutputStream(PLStorage.ItemType.FUMODELTA,
				offset == 0 ? PLStorage.AccessMode.WRITE : PLStorage.AccessMode.APPEND);
		try {
			byte[] buf = new byte[8192];
			long reported = offset;
			int n;
			while ((n = in.read(buf)) > 0) {
				// Cancel is seen between chunks; the bytes written so far stay in FUMODELTA and
				// are picked up by a later resume.
				if (mCancelled)
					throw new IOException("download cancelled");
				out.write(buf, 0, n);
				offset += n;
				// Besides the 64 KB steps, an update is forced once the total is reached, so the
				// last one shows the full size.
				if (offset - reported >= 65536 || offset >= pTotal) {
					progress.update((int) offset, (int) pTotal);
					reported = offset;
				}
			}
		} finally {
			out.close();
			in.close();
		}
		// A stream that ends early keeps the partial file for a resume and reports how far it got.
		if (offset < pTotal)
			throw new IOException("download cut at " + offset + " of " + pTotal);
	}
}
