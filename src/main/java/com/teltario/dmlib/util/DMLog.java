/*
 * Static logging front end over Android Log; one shared level decides which messages pass, and
 * errors and exceptions always pass.
 */
package com.teltario.dmlib.util;

import android.util.Log;

import com.teltario.dmlib.vdm.VdmLogLevel;

/**
 * Log of the DM engine, gated by the engine's log level.
 */
public class DMLog {
	/**
	 * Shared by all callers; it starts at ERROR, so only logE and logException write until
	 * setLevel changes it.
	 */
	private static VdmLogLevel mLevel = VdmLogLevel.ERROR;

	public static void setLevel(VdmLogLevel pLevel) {
		mLevel = pLevel;
	}

	public static void logD(String pTag, String pMsg) {
		if (mLevel == VdmLogLevel.DEBUG)
			Log.d(pTag, pMsg);
	}

	public static void logI(String pTag, String pMsg) {
		// Any level other than ERROR lets info through, so DEBUG shows both debug and info
		// messages.
		if (mLevel != VdmLogLevel.ERROR)
			Log.i(pTag, pMsg);
	}

	public static void logE(String pTag, String pMsg) {
		Log.e(pTag, pMsg);
	}

	public static void logException(Exception pEx) {
		Log.e("dmlib", "exception", pEx);
	}
}
