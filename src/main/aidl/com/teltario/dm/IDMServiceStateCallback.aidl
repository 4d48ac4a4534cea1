package com.teltario.dm;

/** Session states (SessionType and SessionState ordinals, error code) and status lines. */
interface IDMServiceStateCallback {
	void stateChange(int sessionType, int sessionState, int errorCode);
	void notifyStatus(String status);
}
