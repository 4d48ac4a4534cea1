/*
 * Carries an error number with the message; the one-argument constructor uses -1.
 */
package com.teltario.dmlib.vdm;

/**
 * Error of the DM engine. The error code is a SyncML status code where one applies
 * (404 no such node, 405 not allowed, 418 already exists), -1 otherwise.
 */
public class VdmException extends Exception {
	private final int mError;

	public VdmException(String pMsg) {
		this(-1, pMsg);
	}

	public VdmException(int pError, String pMsg) {
		super(pMsg);
		mError = pError;
	}

	public int getError() {
		return mError;
	}
}
