/*
 * Static helpers for the device-management client: checking /cache space before a download,
 * writing the provisioning tree.xml into app-private storage, reading and clearing the status file
 * left by recovery, deduplicating and expiring push intents, percent-unescaping, and sizing a
 * colored header view. Tree creation reads a raw resource line by line through the TreeReplacer
 * that getTreeReplacer picks, then records a tree number in DMCRegistryManager, which later calls
 * check before rewriting. Status reading prefers last_fota_status over fota_status and stores a
 * positive result in the registry. Accepted push_time values are kept in the registry so repeated
 * intents can be recognized.
 */
package com.teltario.dm.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.StatFs;
import android.os.SystemProperties;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teltario.dm.DMCRegistryManager;
import com.teltario.dm.DMStorage;
import com.teltario.dm.R;
import com.teltario.dm.exception.NoSuchTreeException;
import com.teltario.dmlib.vdm.VdmException;
import com.teltario.dmlib.vdm.VdmTree;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class DMUtils {

	/**
	 * Free bytes are available blocks times block size, with the cast making it a long multiply. A
	 * positive debug.fota.parition.size property replaces the measured value. Returns true only
	 * when free space is strictly greater than the download size, so an exact fit returns false.
	 */
	public static boolean isEnoughDiskSpaceToDownload(long dlFileSizeInBytes) {
        StatFs myStatFs = new StatFs("/cache");
        long availableDiskSpace = (long) myStatFs.getAvailableBlocks() * myStatFs.getBlockSize();
        if (SystemProperties.getInt("debug.fota.parition.size", 0) > 0){	//force to set the cache partition size
        	availableDiskSpace = SystemProperties.getInt("debug.fota.parition.size", 0);
        	DMLog.logD(TAG, "force set availableDiskSpace = " + availableDiskSpace);
        }
        DMLog.logD(TAG, "availableDiskSpace = " + availableDiskSpace + ", dlFileSizeInBytes = " + dlFileSizeInBytes);

        return (availableDiskSpace) > dlFileSizeInBytes;
    }

	/**
	 * Appends one line naming the incremental build and the target (product name, a dash, and the
	 * registry's download name) to the versionlog node, and does nothing when that node is absent.
	 * The writer opens in append mode, write errors are only printed, and the finally block closes
	 * the writer either way.
	 */
	public static void logVerToAsusEventLog(Context pContext) {
		String versionlog = "/proc/asusevtlog";

		File asusevtlog = new File(versionlog);
		if (!asusevtlog.exists())
			return;

		BufferedWriter bw = null;
		String curVer = SystemProperties.get("ro.build.version.incremental");
		DMCRegistryManager regMgr = DMCRegistryManager.getInstance(pContext);
		String targetVer = SystemProperties.get("ro.product.name") + "-"
				+ regMgr.getDLName();
		String strLog = "[UTS] FOTA update: Current version: " + curVer
				+ ", Update version: " + targetVer;

		try {
			bw = new BufferedWriter(new FileWriter(versionlog, true));
			bw.write(strLog);
			bw.newLine();
			bw.flush();
			DMLog.logV(TAG, strLog);
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} finally {// 關閉資源
			if (bw != null) {
				try {
					bw.close();
				} catch (IOException ioe2) {
					ioe2.printStackTrace();
				}
			}

		}

	}

	/**
	 * Rewrites the tree only when it is missing or no tree is recorded.
	 */
	public static void createDMTreeFile(Context pContext) {
		createDMTreeFile(pContext, false);
	}

	/**
	 * Returns early when tree.xml exists and the registry's current tree is not -1, unless force
	 * is set. A "TMO" carrier property, in any case, selects R.raw.treetmo and tree number 5; any
	 * other value selects R.raw.tree and 0. The number is set only after the write returns, so an
	 * IOException leaves the registry as it was.
	 */
	public static void createDMTreeFile(Context pContext, boolean force) {
		File file = pContext.getFileStreamPath("tree.xml");
		DMCRegistryManager regMgr = DMCRegistryManager.getInstance(pContext);

		if (force)
			DMLog.logD(TAG, "force rewrite tree file");

		if (file.exists() && regMgr.getCurrentTree() != -1 && !force) {
			return;
		}

		try {
			DMLog.logD(TAG, "start to write tree.xml");
			if ("TMO".equalsIgnoreCase(SystemProperties
					.get("ro.product.carrier"))) {
				createDMTreeFile(pContext, R.raw.treetmo);
				regMgr.setCurrentTree(5);
			} else {
				createDMTreeFile(pContext, R.raw.tree);
				regMgr.setCurrentTree(0);
			}
			DMLog.logD(TAG, "finish to write tree.xml");
		} catch (IOException ioe3) {
			DMLog.logE(TAG, ioe3.toString());
		}
	}

	/**
	 * readLine drops line terminators, so "\n" is added back before each line goes through the
	 * replacer for this resource and its bytes are written. openFileOutput without append mode
	 * truncates any earlier tree.xml. If no replacer matches resId, the NoSuchTreeException is
	 * only printed and the new file has no content.
	 */
	public static void createDMTreeFile(Context pContext, int resId)
			throws IOException {
		InputStream in = pContext.getResources().openRawResource(resId);

		LineNumberReader lineReader = new LineNumberReader(
				new InputStreamReader(in));
		FileOutputStream fOut = pContext.openFileOutput("tree.xml",
				pContext.MODE_PRIVATE);

		try {
			TreeReplacer t = TreeReplacer.getTreeReplacer(pContext, resId);

			while (true) {
				String content = lineReader.readLine();
				if (content != null) {
					content += "\n";
					fOut.write(t.process(content).getBytes());
				} else {
					break;
				}
			}

		} catch (NoSuchTreeException e) {
			e.printStackTrace();
		} finally {
			lineReader.close();
			fOut.close();
		}
	}

	/**
	 * Returns the recovery result code, or -1. When last_fota_status exists, fota_status is
	 * deleted and the last file is read instead. Only the first line is parsed: "3" is stored
	 * through setFotaResult and returned, while "0", a negative number, an empty file or
	 * non-numeric text all give -1, because a parse failure reaches the generic catch before ret
	 * changes.
	 */
	public static int readFotaUpgradeStatus(DMCRegistryManager regMgr) {
		int ret = -1;
		String content;

		File fstatus = new File("/cache/recovery/fota_status");
		FileInputStream fin = null;
		LineNumberReader lineReader = null;

		File last_fstatus = new File("/cache/recovery/last_fota_status");
		if (last_fstatus.exists()) {
			if (fstatus.exists())
				fstatus.delete();

			fstatus = last_fstatus;
			DMLog.logD(TAG, "check last_fota_status");
		}

		if (fstatus.exists()) {

			try {
				fin = new FileInputStream(fstatus);
				lineReader = new LineNumberReader(new InputStreamReader(fin));

				content = lineReader.readLine();

				if (content != null) {
					ret = Integer.parseInt(content);

					if (ret > 0) {
						regMgr.setFotaResult(ret);
					} else {
						ret = -1;
					}
				}
			} catch (FileNotFoundException fne) {
				DMLog.logE(TAG, "file: /cache/recovery/fota_status not found");
			} catch (IOException ioe) {
				DMLog.logE(TAG, ioe.toString());
			} catch (Exception e) {
				DMLog.logE(TAG, e.toString());
			} finally {
				// This runs whether or not parsing succeeded, so once a status file is found, the
				// delta file and fota_status are both removed. last_fota_status itself is not
				// deleted here.
				File deltaF = new File(DMStorage.getDeltaFullName());

				if (deltaF.exists()) {

					DMLog.logD(TAG, "-------------- delete deltaF -----------------");

					deltaF.delete();
				}
				deleteFotaUpgradeStatus();

				try {
					if (lineReader != null)
						lineReader.close();
					if (fin != null)
						fin.close();
				} catch (IOException ioe1) {
					ioe1.printStackTrace();
				}
			}
		}
		return ret;
	}

	/**
	 * Removes only fota_status and leaves last_fota_status in place.
	 */
	public static void deleteFotaUpgradeStatus() {
		File fstatus = new File("/cache/recovery/fota_status");

		if (fstatus.exists())
			fstatus.delete();
	}

	/**
	 * Splits the string value at uri on '/' into child names, so a value of "a/b" gives [a, b]. A
	 * null tree, a null value or a VdmException gives an empty list, while an empty value gives
	 * one empty entry.
	 */
	public static ArrayList<String> getAllChildURIs(VdmTree pTree, String uri) {
		ArrayList<String> ret = new ArrayList<String>();
		String subNode = null;
		String[] sAry = null;

		if (pTree != null) {
			try {
				subNode = pTree.getStringValue(uri);

				if (subNode != null)
					sAry = subNode.split("/");

				if (sAry != null) {
					for (String s : sAry) {
						ret.add(s);
					}
				}
			} catch (VdmException e) {
				e.printStackTrace();
			}
		}

		return ret;
	}

	/**
	 * Blocks the calling thread and polls every 3 seconds until the call state is idle again.
	 * Interrupts are ignored, so the loop keeps waiting. It returns at once when no
	 * TelephonyManager is available.
	 */
	public static void waitforCall() {
		TelephonyManager t = TelephonyManager.getDefault();

		if (t != null) {
			while (t.getCallState() > t.CALL_STATE_IDLE) {
				Log.d(TAG, "in call.. waiting....");
				try {
					Thread.sleep(3 * 1000);
				} catch (InterruptedException e) {

				}
			}
		}
	}

	/**
	 * Deletes each direct child of /cache except recovery, which holds the status files read
	 * above. File.delete removes only files and empty directories, so non-empty subdirectories
	 * remain.
	 */
	public static void clearCache() {
		File f = new File("/cache");
		if (f.listFiles() == null) {
			return;
		}

		for (File childf : f.listFiles()) {
			if (!childf.getName().equals("recovery")) {
				childf.delete();
			}
		}
	}

	/**
	 * Returns true when the push should be skipped. For an intent not yet marked parsed with a
	 * positive push_time, such as "1000", the result is true if the registry already holds 1000.
	 * Otherwise the intent is marked parsed, 1000 is stored, and the result is false. An intent
	 * already marked parsed, or one with an empty or non-positive time, returns false. A
	 * non-numeric time returns true.
	 */
	public static boolean hasProcessed(Intent i, DMCRegistryManager regMgr) {
		String time = i.getExtras().getString("push_time");
		boolean hasParsed = i.getBooleanExtra("com.teltario.dm.intent_has_parsed",
				false);

		boolean ret = true;
		try {

			if (!hasParsed) {
				long ltime;
				if (!TextUtils.isEmpty(time)
						&& (ltime = Long.parseLong(time)) > 0) {
					long[] pushTime = regMgr.getPushTime();

					for (int i1 = 0; i1 < pushTime.length; i1++) {
						if (ltime == pushTime[i1]) {
							return ret;
						}
					}
					i.putExtra("com.teltario.dm.intent_has_parsed", true);
					regMgr.setPushTime(ltime);
				} else {
					DMLog.logD(TAG, "time is empty: " + time);
				}
			}
			ret = false;
		} catch (NumberFormatException nfe) {
			DMLog.logD(TAG, "time format error: " + time);
		}

		return ret;
	}

	/**
	 * Mutates its argument by 20 days, which is why hasExpired passes a clone.
	 */
	private static Calendar getExpireCalc(Calendar cal_after) {
		cal_after.add(Calendar.DAY_OF_MONTH, 20);
		return cal_after;
	}

	/**
	 * push_time is read as epoch milliseconds and expires 20 days later. In the fixed GMT+08:00
	 * zone, which has no daylight shifts, that is exactly 20 × 24 hours. A missing or non-numeric
	 * time makes parseLong throw, and the push then counts as expired.
	 */
	public static boolean hasExpired(Intent i) {
		String time = i.getExtras().getString("push_time");
		boolean ret = false;
		Calendar now = Calendar.getInstance();

		try {
			Calendar calPushTime = Calendar.getInstance();
			calPushTime.setTimeZone(TimeZone.getTimeZone("GMT+08:00"));
			calPushTime.setTimeInMillis(Long.parseLong(time));

			Calendar calPushTimeExpired = getExpireCalc((Calendar) calPushTime
					.clone());
			if (now.after(calPushTimeExpired)) {
				ret = true;
			}
		} catch (NumberFormatException nfe) {
			DMLog.logD(TAG, "time format error: " + time);
			ret = true;
		}

		return ret;
	}

	/**
	 * Turns %uXXXX (four hex digits) and %XX escapes into chars and copies all other text;
	 * "a%20b%u0041" becomes "a bA". A null input gives an empty string.
	 */
	public static  String unescape(String src) {  
		  if(src == null)
		    return "";
		    StringBuffer tmp = new StringBuffer();  
		    tmp.ensureCapacity(src.length());  
		    int lastPos=0,pos=0;  
		    char ch;  
		    // Each pass either decodes one escape at lastPos or copies the literal run up to the
		    // next '%' (or the rest when there is none), so lastPos always moves forward.
		    while (lastPos<src.length()) {  
		       pos = src.indexOf("%",lastPos);  
		       if(pos == lastPos) {  
		          try {
		          if(src.charAt(pos+1)=='u') {  
		              ch = (char)Integer.parseInt(src.substring(pos+2,pos+6), 16);  
		              tmp.append(ch);  
		              lastPos = pos+6;  
		          }else {  
		          ch = (char)Integer.parseInt(src.substring(pos+1,pos+3),16);         
		          tmp.append(ch);  
		          lastPos = pos+3;  
		          }  
		          } catch (IndexOutOfBoundsException | NumberFormatException e) {
		              // a '%' without a whole escape after it stays as it is
		              tmp.append('%');
		              lastPos = pos+1;
		          }
		       }else {  
		           if(pos == -1) {  
		              tmp.append(src.substring(lastPos));  
		              lastPos=src.length();  
		           }else {  
		              tmp.append(src.substring(lastPos,pos));  
		              lastPos=pos;  
		           }  
		       }  
		    }  
		    return tmp.toString();  
		}

	/**
	 * Passing a non-null root to inflate attaches the new views as children of that container.
	 */
	public static void inflateOriginalLayout(final Activity activity,
			final LayoutInflater inflater, final int layout) {
		final LinearLayout vLayoutContentContainer = (LinearLayout) activity
				.findViewById(R.layout.system_update_activity);
		inflater.inflate(layout, vLayoutContentContainer);
	}

	/**
	 * Returns the platform status_bar_height dimension in pixels, or 0 when the identifier lookup
	 * finds nothing.
	 */
	public static int getStatusBarHeight(final Activity activity) {
		int h = 0;
		final int resourceId = activity.getResources().getIdentifier(
				"status_bar_height", "dimen", "android");
		if (resourceId > 0) {
			h = activity.getResources().getDimensionPixelSize(resourceId);
		}
		return h;
	}

	/**
	 * Resolves the theme's actionBarSize attribute to its dimension resource and converts that to
	 * pixels.
	 */
	public static int getActionBarHeight(final Activity activity) {
		TypedValue tv = new TypedValue();
		activity.getBaseContext().getTheme()
		.resolveAttribute(android.R.attr.actionBarSize, tv, true);
		return activity.getResources().getDimensionPixelSize(
				tv.resourceId);
	}

	/**
	 * Sets the view's height to the status bar height plus the action bar height, then applies the
	 * background. It logs and returns when colorfulViewId is not found.
	 */
	public static void updateColorfulTextView(Activity activity,
			int backgroundRes, int colorfulViewId) {
		final TextView textViewColorful = (TextView) activity
				.findViewById(colorfulViewId);
		if (textViewColorful == null) {
			Log.e("Utils", "can not get colorful view");
			return;
		}

		final int statusH = getStatusBarHeight(activity);
		final int actionbarH = getActionBarHeight(activity);
		// update colorful view's height
		textViewColorful.setHeight(statusH + actionbarH);

		textViewColorful.setBackgroundResource(backgroundRes);
	}
	private static final String TAG = "DMUtils";
}
