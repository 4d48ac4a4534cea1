/*
 * Callback for a server notification that gets its ui-mode, notice type and raw bytes.
 */
package com.teltario.dmlib.vdm;

/**
 * Receives a server notification (pkg#0) before its session starts.
 */
public interface NIAMsgHandler {
	/** The ui-mode of the notification, in the order of its two-bit value. */
	enum UIMode {
		NOT_SPECIFIED, BACKGROUND, INFORMATIVE, UI
	}

	void notify(UIMode uiMode, short noticeType, byte[] msg, SessionInitiator initiator) throws VdmException;
}
