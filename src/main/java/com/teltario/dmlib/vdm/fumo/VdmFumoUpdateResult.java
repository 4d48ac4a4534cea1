/*
 * Holds the outcome the FumoHandler returns from executeUpdate. Each ResultCode carries the number
 * sent to the server; VdmFumo reads mResult and mSyncUpdate directly within the package.
 */
package com.teltario.dmlib.vdm.fumo;

/**
 * Result of a firmware update. With syncUpdate the result is reported at once, otherwise after
 * the reboot.
 */
public class VdmFumoUpdateResult {
	public enum ResultCode {
		SUCCESSFUL(200), CLIENT_ERROR(400), DOWNLOAD_CANCELED(401), FW_UP_CORRUPT(402), PACKAGE_MISMATCH(403),
		SIGNATURE_FAILED(404), NOT_ACCEPTABLE(405), AUTH_FAILED(406), REQUEST_TIMEOUT(407), NOT_IMPLEMENTED(408),
		UNDEFINED_ERROR(409), UPDATE_FAILED(410), BAD_URL(411), DL_SERVER_UNAVAILABLE(412), DL_SERVER_ERROR(500),
		OUT_OF_MEMORY_FOR_DOWNLOAD(501), OUT_OF_MEMORY_FOR_UPDATE(502), NETWORK(503);

		final int mCode;

		ResultCode(int pCode) {
			mCode = pCode;
		}

		/** The result with this FUMO result number, null when there is none. */
		public static ResultCode getfumoResult(int pCode) {
			for (ResultCode code : values()) {
				if (code.mCode == pCode)
					return code;
			}
			return null;
		}
	}

	final ResultCode mResult;
	final boolean mSyncUpdate;

	public VdmFumoUpdateResult(ResultCode pResult, boolean pSyncUpdate) {
		mResult = pResult;
		mSyncUpdate = pSyncUpdate;
	}
}
