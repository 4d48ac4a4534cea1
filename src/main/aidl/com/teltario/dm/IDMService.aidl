package com.teltario.dm;

/** Sessions of DMService, bound under this interface's name. */
interface IDMService {
	void doUserReqDMSession();
	void doDMSession();
	void doCIDMSession();
	void doProvision(in byte[] profile);
	void doNIDMSession(in byte[] msg);
	void showConfirmUpdateDialog(boolean clearNotification);
	void setDMEngineDebugable(boolean isdebug);
}
