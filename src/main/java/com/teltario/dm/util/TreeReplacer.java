/*
 * Filters tree resource lines one at a time: process replaces the literal IMEI marker with the
 * device serial, then passes the line to do_carrier_require, which subclasses override for carrier
 * fields. getTreeReplacer maps each raw tree resource to its replacer and throws
 * NoSuchTreeException for any other id.
 */
package com.teltario.dm.util;

import android.content.Context;

import com.teltario.dm.R;
import com.teltario.dm.exception.NoSuchTreeException;

public class TreeReplacer {
	private static final String TAG = "TreeReplacer";

	final String serialNumber;
	int mResId;

	public TreeReplacer(Context pContext, int resId) {
		mResId = resId;
		// Fetched once per replacer, so every line of a tree gets the same serial.
		serialNumber = UniqueId.getInstances(pContext).getId();
	}

	public static TreeReplacer getTreeReplacer(Context pContext, int resId)
			throws NoSuchTreeException {
		TreeReplacer ret = null;

		switch (resId) {
		case R.raw.tree:
		case R.raw.treeasusdev:
			ret = new AsusTreeReplacer(pContext, resId);
			DMLog.logD(TAG, "use AsusTreeReplacer");
			break;
		case R.raw.treetmo:
		case R.raw.treetmolab:
			ret = new TmoTreeReplacer(pContext, resId);
			DMLog.logD(TAG, "use TmoTreeReplacer");
			break;
		case R.raw.treetmodev:
		case R.raw.treedev:
			ret = new TestTreeReplacer(pContext, resId);
			DMLog.logD(TAG, "use TestTreeReplacer");
			break;
		case R.raw.treetelus:
			ret = new TelUsTreeReplacer(pContext, resId);
			DMLog.logD(TAG, "use TelUsTreeReplacer");
			break;
		case R.raw.treesgs:
		case R.raw.treesgstw:
		case R.raw.treemform:
			ret = new TreeReplacer(pContext, resId);
			DMLog.logD(TAG, "use TreeReplacer");
			break;
		default:
			throw new NoSuchTreeException();
		}

		return ret;
	}

	String do_carrier_require(String content) {
		return content;
	}

	/**
	 * Subclasses normally override only the carrier step; TestTreeReplacer replaces this whole
	 * method.
	 */
	String process(String content) {
		if (content.contains("IMEI:352356028791235")) {
			content = content.replace("IMEI:352356028791235",
					"IMEI:" + serialNumber);
		}
		content = this.do_carrier_require(content);
		return content;
	}
}
