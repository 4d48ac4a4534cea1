/*
 * One callback for each kind of answer; cancel and timeout apply to every dialog kind.
 */
package com.teltario.dmlib.vdm;

/**
 * Receives the user's answer to a UI alert.
 */
public interface MmiObserver {
	void notifyChoicelistSelection(int bitflags);

	void notifyCancelEvent();

	void notifyConfirmationResult(boolean confirmed);

	void notifyInfoMsgClosed();

	void notifyInputResult(String input);

	void notifyTimeoutEvent();
}
