/*
 * Logging wrappers over android.util.Log that prefix every tag with "DMC->", taking the tag either
 * as a string or from an object's simple class name.
 */
package com.teltario.dm.util;

import android.util.Log;

public class DMLog {
	public static void logD(String pTag,String pMsg) {
		Log.d("DMC->" + pTag ,pMsg);
	}
	
	/**
	 * pObj must be non-null, because its class supplies the tag.
	 */
	public static void logD(Object pObj, String pMsg) {
		Log.d("DMC->" + pObj.getClass().getSimpleName(),pMsg);
	}
	
	/**
	 * Frames the message in a box of '#': for "hi" the output is "####", "#hi#" and "####" on
	 * three lines, the border being the message length plus two.
	 */
	public static void logHighlightD(Object pObj, String pMsg) {
		String highlightUnitMarker = "#";
		String highlightLineMarker = "";
		for (int count = 0; count < (pMsg.length() + 2); count++) {
			highlightLineMarker += highlightUnitMarker;
		}
		Log.d("DMC->" + pObj.getClass().getSimpleName(), highlightLineMarker + "\n" + highlightUnitMarker + pMsg + highlightUnitMarker + "\n" + highlightLineMarker);
	}
	
	/**
	 * Logs only when pIsDebug is true; callers passing false get no output.
	 */
	public static void logD(String pTag,String pMsg, boolean pIsDebug) {
		if (pIsDebug) {
		Log.d("DMC->" + pTag ,pMsg);
		}
	}
	
	public static void logD(Object pObj, String pMsg, boolean pIsDebug) {
		if (pIsDebug) {
		Log.d("DMC->" + pObj.getClass().getSimpleName(),pMsg);
		}
	}
	
	public static void logI(String pTag, String pMsg) {
		Log.i("DMC->" + pTag ,pMsg);
	}
	
	public static void logI(Object pObj, String pMsg) {
		Log.i("DMC->" + pObj.getClass().getSimpleName(),pMsg);
	}
	
	public static void logW(String pTag,String pMsg) {
		Log.w("DMC->" + pTag ,pMsg);
	}
	
	public static void logW(Object pObj, String pMsg) {
		Log.w("DMC->" + pObj.getClass().getSimpleName(),pMsg);
	}
	
	public static void logE(String pTag,String pMsg) {
		Log.e("DMC->" + pTag ,pMsg);
	}
	
	/**
	 * Same box layout as logHighlightD, written at error level.
	 */
	public static void logHighlightE(Object pObj, String pMsg) {
		String highlightUnitMarker = "#";
		String highlightLineMarker = "";
		for (int count = 0; count < (pMsg.length() + 2); count++) {
			highlightLineMarker += highlightUnitMarker;
		}
		Log.e("DMC->" + pObj.getClass().getSimpleName(), highlightLineMarker + "\n" + highlightUnitMarker + pMsg + highlightUnitMarker + "\n" + highlightLineMarker);
	}
	
	public static void logE(Object pObj, String pMsg) {
		Log.e("DMC->" + pObj.getClass().getSimpleName(),pMsg);
	}

	/**
	 * Passes tr on to Log.e, so its stack trace is logged with the message.
	 */
	public static void logE(String tag, String msg, Throwable tr) {
		Log.e("DMC->" + tag, msg, tr);
	}

	public static void logV(String pTag,String pMsg) {
		Log.v("DMC->" + pTag ,pMsg);
	}
}
