/*
 * Receives DM and DL session states: STARTED first, then a single COMPLETE or ABORTED.
 */
package com.teltario.dmlib.vdm;

public interface SessionStateObserver {
	enum SessionType {
		DM, DL
	}

	enum SessionState {
		STARTED, COMPLETE, ABORTED
	}

	enum SessionErrCode {
		/**
		 * Each constant carries its own fixed int, which getErrCode returns independently of
		 * declaration order.
		 */
		ERROR_CODE_OK(0), ERROR_MAX_DL_TIMES_EXPIRE(1), ERROR_BAD_DD(2), ERROR_BAD_URL(3),
		ERROR_COMMUNICATION(4), ERROR_AUTHENTICATION(5), ERROR_CANCELLED(6), ERROR_PARSE(7);

		private final int mErrCode;

		SessionErrCode(int pErrCode) {
			mErrCode = pErrCode;
		}

		public int getErrCode() {
			return mErrCode;
		}
	}

	void notify(SessionType type, SessionState state, SessionErrCode errCode, SessionInitiator initiator);
}
