/*
 * Holds one tree node's data and its optional handlers. onRead and onWrite use mValue unless an IO
 * handler is set, in which case the value lives behind the handler. A read first asks for the
 * length with a null buffer and then reads that many bytes; a write hands over the whole value at
 * offset 0.
 */
package com.teltario.dmlib.tree;

import com.teltario.dmlib.vdm.NodeAddHandler;
import com.teltario.dmlib.vdm.NodeDeleteHandler;
import com.teltario.dmlib.vdm.NodeExecuteHandler;
import com.teltario.dmlib.vdm.NodeIoHandler;
import com.teltario.dmlib.vdm.VdmException;

/**
 * A node of the management tree: its parent's URI, name, format, MIME type and value, and the
 * handlers the application registered on it.
 */
public abstract class DMNode {
	public String mParent;
	public String mName;
	public String mFormat;
	public String mType;
	public String mValue;
	private NodeAddHandler mAddHandler;
	private NodeDeleteHandler mDelHandler;
	private NodeExecuteHandler mExecHandler;
	private NodeIoHandler mIoHandler;

	/** The value, read through the IO handler when one is registered. */
	public String onRead() throws VdmException {
		if (mIoHandler == null)
			return mValue;
		int length = mIoHandler.read(0, null);
		// A negative length gives an empty value instead of an invalid array size.
		byte[] data = new byte[Math.max(length, 0)];
		mIoHandler.read(0, data);
		return new String(data);
	}

	/** Stores the value, through the IO handler when one is registered. */
	public void onWrite(String pValue) throws VdmException {
		if (mIoHandler == null) {
			mValue = pValue;
		} else {
			// A null value is written as zero bytes.
			byte[] data = pValue == null ? new byte[0] : pValue.getBytes();
			mIoHandler.write(0, data, data.length);
		}
	}

	public String getUri() {
		// Only the root has no parent, so it yields "." and its children yield URIs such as
		// "./DevInfo".
		return mParent == null ? mName : mParent + "/" + mName;
	}

	/** Sets the value's DM format (bin, int, chr), as DMTree's replace methods give it. */
	public void setFormat(String pFormat) {
		mFormat = pFormat;
	}

	public void setAddHandler(NodeAddHandler pHandler) {
		mAddHandler = pHandler;
	}

	public NodeAddHandler getAddHandler() {
		return mAddHandler;
	}

	public void setDelHandler(NodeDeleteHandler pHandler) {
		mDelHandler = pHandler;
	}

	public NodeDeleteHandler getDelHandler() {
		return mDelHandler;
	}

	public void setExecHandler(NodeExecuteHandler pHandler) {
		mExecHandler = pHandler;
	}

	public NodeExecuteHandler getExecHandler() {
		return mExecHandler;
	}

	public void setIoHandler(NodeIoHandler pHandler) {
		mIoHandler = pHandler;
	}
}
