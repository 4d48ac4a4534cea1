/*
 * Writes a one-line command to recovery/command under the download cache directory, then reboots
 * with the recovery reason.
 */
package com.teltario.dm.util;

import android.content.Context;
import android.os.Environment;
import android.os.PowerManager;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Commands for the device's recovery.
 */
public class RecoveryCommand {

	/** Asks recovery to enlarge the cache partition and reboots into it. */
	public static void rebootEnlarge(Context pContext) throws IOException {
		File dir = new File(Environment.getDownloadCacheDirectory(), "recovery");
		dir.mkdirs();
		FileWriter command = new FileWriter(new File(dir, "command"));
		try {
			command.write("--enlarge_partition\n");
		} finally {
			// Closed before the reboot so the command is written out when the device restarts.
			command.close();
		}
		((PowerManager) pContext.getSystemService(Context.POWER_SERVICE)).reboot("recovery");
	}
}
