/*
 * Checks whether a fixed block device partition begins with a stored stop-wipe command and keeps
 * the outcome in a registry flag. tryClearWipeStoper sets the flag when the command is found, and
 * trySetWipeStoper clears it again; each calls doBlockMasterClear with the opposite mode. The
 * partition is read only on the hardware named in the ro.hardware check.
 */
package com.teltario.dm.util;

import android.os.SystemProperties;

import com.teltario.dm.DMCRegistryManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class WipeStoper {
	private static byte[] mStopWipeCmd = {0x64, 0x6f, 0x2d, 0x6e, 0x6f, 0x74, 0x2d, 0x77, 0x69, 0x70, 0x65};
	private static byte[] mGoWipeCmd = {0x67, 0x6f, 0x2d, 0x67, 0x6f, 0x2d, 0x77, 0x69, 0x70, 0x65};
	
	// Does nothing on this build.
	private static void doBlockMasterClear(boolean mode) {}
	
	/**
	 * Returns false on any other hardware; otherwise the result comes from the leading bytes of
	 * what was read.
	 */
	public static boolean readCRACmd() {
		boolean ret = true;
		byte[] ba = new byte[1088];
		int len = ba.length;
		int readLength = 0;
		int readoffset = 0;
		int readsize = len;

		String strTemp = SystemProperties.get("ro.hardware", "");
		if(!"cardhu".equalsIgnoreCase(strTemp)){
			DMLog.logD("WipeStoper", "not cardhu");
			return false;
		}else{
			FileInputStream fis = null;

			try {
				fis = new FileInputStream("/dev/block/mmcblk0p7");

				// Each pass reads into the rest of the 1088-byte buffer; the loop ends at end of
				// stream, or once the buffer is full, since readsize is then 0 and read returns 0.
				while (true) {
					readoffset += readLength;
					readsize = len - readoffset;
					readLength = fis.read(ba, readoffset, readsize);
					if (readLength <= 0) {
						break;
					}
				}

			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

			}
			
			// Only the first mStopWipeCmd.length bytes are compared, and the first mismatch makes
			// the result false.
			for(int i=0;i<mStopWipeCmd.length;i++){
				if(mStopWipeCmd[i] != ba[i]){
					ret = false;
					break;
				}
			}
			DMLog.logD("WipeStoper", "readcmd: "+ret);
			return ret;
		}
	}

	/**
	 * Sets the clear flag if partition 7 holds the stop-wipe command.
	 */
	public static void tryClearWipeStoper(DMCRegistryManager pDMCRegMgr) {
		DMLog.logD("WipeStoper", "tryClearWipeStoper: ");
		if(readCRACmd()){
			DMLog.logD("WipeStoper", "stop wipe stoper.");
			doBlockMasterClear(false);
			pDMCRegMgr.setClearStopWiperFlag(true);
		}
	}

	/**
	 * Resets the clear flag if it was set.
	 */
	public static void trySetWipeStoper(DMCRegistryManager pDMCRegMgr) {
		DMLog.logD("WipeStoper", "trySetWipeStoper: ");
		if (pDMCRegMgr.getClearStopWiperFlag()) {
			DMLog.logD("WipeStoper", "set wipe stoper.");
			doBlockMasterClear(true);
			pDMCRegMgr.setClearStopWiperFlag(false);
		}
	}
}
