/*
 * Lets a session thread block in await until a UI callback delivers the user's answer to an alert.
 * Each notify method stores its payload, then answer records the event and wakes the waiters. The
 * first event wins and later ones are ignored; the getters give the payload after await returns.
 */
package com.teltario.dmlib.syncml.dm;

import com.teltario.dmlib.syncml.dm.message.Element;
import com.teltario.dmlib.vdm.MmiObserver;

/**
 * Hands the user's answer to the UI alert it is bound to; the session waits for it. Without an
 * alert the answers are dropped.
 */
public class DMMmiObserver implements MmiObserver {
	public enum Event {
		CHOICE, CANCEL, CONFIRM, CLOSED, INPUT, TIMEOUT
	}

	private final Element mAlert;
	private Event mEvent;
	private int mBitflags;
	private boolean mConfirmed;
	private String mInput;

	public DMMmiObserver(Element pAlert) {
		mAlert = pAlert;
	}

	private synchronized void answer(Event pEvent) {
		// Only the first answer counts, and with no alert nothing is recorded.
		if (mAlert == null || mEvent != null)
			return;
		mEvent = pEvent;
		notifyAll();
	}

	/** Waits up to pMillis (0: without limit) and returns the answer, TIMEOUT when none came. */
	public synchronized Event await(long pMillis) throws InterruptedException {
		// The deadline is fixed once, so wakeups before an answer only shorten the remaining wait:
		// await(5000) woken after 2 s waits 3 s more.
		long end = System.currentTimeMillis() + pMillis;
		while (mEvent == null) {
			long left = end - System.currentTimeMillis();
			if (pMillis > 0 && left <= 0)
				return Event.TIMEOUT;
			wait(pMillis > 0 ? left : 0);
		}
		return mEvent;
	}

	public int getBitflags() {
		return mBitflags;
	}

	public boolean isConfirmed() {
		return mConfirmed;
	}

	public String getInput() {
		return mInput;
	}

	@Override
	public void notifyChoicelistSelection(int pBitflags) {
		mBitflags = pBitflags;
		answer(Event.CHOICE);
	}

	@Override
	public void notifyCancelEvent() {
		answer(Event.CANCEL);
	}

	@Override
	public void notifyConfirmationResult(boolean pConfirmed) {
		mConfirmed = pConfirmed;
		answer(Event.CONFIRM);
	}

	@Override
	public void notifyInfoMsgClosed() {
		answer(Event.CLOSED);
	}

	@Override
	public void notifyInputResult(String pInput) {
		mInput = pInput;
		answer(Event.INPUT);
	}

	@Override
	public void notifyTimeoutEvent() {
		answer(Event.TIMEOUT);
	}
}
