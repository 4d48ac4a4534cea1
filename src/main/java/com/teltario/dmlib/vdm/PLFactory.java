/*
 * Hands out the three platform services: registry, download package names and storage.
 */
package com.teltario.dmlib.vdm;

/**
 * Platform layer: where the engine keeps its settings, files and downloads.
 */
public interface PLFactory {
	PLRegistry getRegistry();

	PLDlPkg getDownloadPkg();

	PLStorage getStorage();
}
