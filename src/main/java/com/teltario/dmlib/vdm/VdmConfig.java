/*
 * Holds the engine's settings in one process-wide instance, reached through getInstance. Each
 * setting is a plain field behind a getter and setter. The maximum message size starts at 10000
 * and the flags start false. The DM 1.2 account location is a mutable DmAccConfiguration object.
 */
package com.teltario.dmlib.vdm;

/**
 * Settings of the DM engine.
 */
public class VdmConfig {
	/** Whether server notifications are verified; only DISABLED is used. */
	public enum NotifVerificationMode {
		DISABLED
	}

	/** Where the DM 1.2 accounts stand in the tree. */
	public static class DmAccConfiguration {
		public String dm12root = "./DMAcc";
	}

	/**
	 * Created when the class loads, so every getInstance call returns this same object.
	 */
	private static final VdmConfig mInstance = new VdmConfig();
	private NotifVerificationMode mNotifMode;
	private int mMaxMsgSize = 10000;
	private boolean mEncodeWBXMLMsg;
	private boolean mAllowChallengeWithPkg1;
	private boolean mIsServerNoncePerMessage;
	private boolean mIsClientNoncePerMessage;
	private final DmAccConfiguration mDmAcc = new DmAccConfiguration();

	public static VdmConfig getInstance() {
		return mInstance;
	}

	public void setNotificationVerificationMode(NotifVerificationMode pMode) {
		mNotifMode = pMode;
	}

	public int getMaxMsgSize() {
		return mMaxMsgSize;
	}

	public void setMaxMsgSize(int pSize) {
		mMaxMsgSize = pSize;
	}

	public boolean getEncodeWBXMLMsg() {
		return mEncodeWBXMLMsg;
	}

	public void setEncodeWBXMLMsg(boolean pEncode) {
		mEncodeWBXMLMsg = pEncode;
	}

	public boolean getAllowChallengeWithPkg1() {
		return mAllowChallengeWithPkg1;
	}

	public void setAllowChallengeWithPkg1(boolean pAllow) {
		mAllowChallengeWithPkg1 = pAllow;
	}

	public boolean getIsServerNoncePerMessage() {
		return mIsServerNoncePerMessage;
	}

	public void setIsServerNoncePerMessage(boolean pPerMessage) {
		mIsServerNoncePerMessage = pPerMessage;
	}

	public boolean getIsClientNoncePerMessage() {
		return mIsClientNoncePerMessage;
	}

	public void setIsClientNoncePerMessage(boolean pPerMessage) {
		mIsClientNoncePerMessage = pPerMessage;
	}

	/**
	 * Returns the same mutable object every time, so a change to dm12root made by one caller is
	 * seen by all others.
	 */
	public DmAccConfiguration getDmAccConfiguration() {
		return mDmAcc;
	}
}
