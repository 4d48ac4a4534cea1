/*
 * Maps FUMO states to their State node numbers; fromValue reads a stored number, with IDLE for any
 * unknown number such as 20.
 */
package com.teltario.dmlib.vdm.fumo;

/**
 * FUMO states with their numbers in the State node.
 */
public enum FumoState {
	IDLE(10), DOWNLOAD_PROGRESSING(30), UPDATE_READY_TO_UPDATE(50), UPDATE_PROGRESSING(60);

	final int mValue;

	FumoState(int pValue) {
		mValue = pValue;
	}

	static FumoState fromValue(int pValue) {
		for (FumoState state : values()) {
			if (state.mValue == pValue)
				return state;
		}
		return IDLE;
	}
}
