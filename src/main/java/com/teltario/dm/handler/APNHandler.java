/*
 * Maps one DM leaf to one column of an APN row, or for ToAPN to an APN path kept in memory. Reads
 * go through the static read, which DMAccSubNodeHandler shares. Writes either keep the ToAPN
 * string or set the column on the MobileConnection and save it at once.
 */
package com.teltario.dm.handler;

import com.teltario.dm.settings.MobileConnection;
import com.teltario.dmlib.vdm.NodeIoHandler;
import com.teltario.dmlib.vdm.VdmException;

/**
 * Reads and writes one field of an APN; ToAPN answers the APN node path it was given.
 */
public class APNHandler implements NodeIoHandler {

	/**
	 * Column names match MobileConnection.COLUMNS; ToAPN has none, since its value is held in the
	 * handler.
	 */
	public enum HandleType {
		APN("apn"), NAME("name"), USERNAME("user"), PASSWORD("password"), APN_TYPE("type"), MCC("mcc"),
		MNC("mnc"), PROXY("proxy"), PORT("port"), MMSC("mmsc"), MMS_PROXY("mmsproxy"), MMS_PORT("mmsport"),
		ToAPN(null);

		final String mColumn;

		HandleType(String pColumn) {
			mColumn = pColumn;
		}
	}

	private final HandleType mType;
	private MobileConnection mConnection;
	private String mToApnUri;

	/**
	 * Each constructor fills only the field its type reads: ToAPN needs this one, and every other
	 * type needs the MobileConnection one.
	 */
	public APNHandler(HandleType pType, String pToApnUri) {
		mType = pType;
		mToApnUri = pToApnUri;
	}

	public APNHandler(HandleType pType, MobileConnection pConnection) {
		mType = pType;
		mConnection = pConnection;
	}

	private String value() {
		return mType == HandleType.ToAPN ? mToApnUri : mConnection.get(mType.mColumn);
	}

	@Override
	public int read(int pOffset, byte[] pData) throws VdmException {
		return read(value().getBytes(), pOffset, pData);
	}

	/** A NodeIoHandler read of pValue: its length for a null buffer, else the bytes copied. */
	static int read(byte[] pValue, int pOffset, byte[] pData) {
		if (pData == null)
			return pValue.length;
		// Copies from pOffset up to the value's end or the buffer's end. For "internet" (8 bytes),
		// offset 3 and a 10-byte buffer, 5 bytes are copied.
		int length = Math.min(pValue.length - pOffset, pData.length);
		System.arraycopy(pValue, pOffset, pData, 0, length);
		return length;
	}

	@Override
	public void write(int pOffset, byte[] pData, int pTotalSize) throws VdmException {
		String value = new String(pData, 0, pTotalSize);
		if (mType == HandleType.ToAPN) {
			mToApnUri = value;
			return;
		}
		mConnection.set(mType.mColumn, value);
		// A refused save throws 500, and the column stays among the connection's pending changes
		// for the next save.
		if (!mConnection.save())
			throw new VdmException(500, "APN not saved: " + mType);
	}
}
