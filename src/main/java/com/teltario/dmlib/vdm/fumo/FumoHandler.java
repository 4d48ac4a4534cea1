/*
 * The application's side of a firmware update; VdmFumo passes getUpdatePkgPath to executeUpdate as
 * updateInfo.
 */
package com.teltario.dmlib.vdm.fumo;

import com.teltario.dmlib.vdm.DownloadDescriptor;

/**
 * The application's part of a firmware update. confirmDownload and confirmUpdate return true to
 * go on at once, false when the application calls back later (notifyDLSessionProceed,
 * executeFwUpdate).
 */
public interface FumoHandler {
	boolean confirmDownload(DownloadDescriptor descriptor, VdmFumo fumo);

	boolean confirmUpdate(VdmFumo fumo);

	VdmFumoUpdateResult executeUpdate(String updateInfo, VdmFumo fumo);
}
