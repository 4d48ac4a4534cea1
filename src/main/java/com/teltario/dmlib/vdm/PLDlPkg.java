/*
 * Maps a download package id to a file name on the platform.
 */
package com.teltario.dmlib.vdm;

public interface PLDlPkg {
	String getFilename(String packageId);
}
