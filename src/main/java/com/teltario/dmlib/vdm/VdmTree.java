/*
 * Lets the application read, add and replace management tree nodes by path and register handlers
 * for adds, deletes and node I/O. Every operation reports failure as VdmException, whose error
 * number carries the SyncML status where one applies.
 */
package com.teltario.dmlib.vdm;

/**
 * The management tree as the application sees it.
 */
public interface VdmTree {
	void writeToPersistentStorage() throws VdmException;

	void addLeafNode(String path, String format, String type, byte[] value) throws VdmException;

	int getIntValue(String path) throws VdmException;

	String getStringValue(String path) throws VdmException;

	void registerAdd(String path, NodeAddHandler handler) throws VdmException;

	void registerDelete(String path, NodeDeleteHandler handler) throws VdmException;

	void registerNodeIoHandler(String path, NodeIoHandler handler) throws VdmException;

	void replaceBinValue(String path, byte[] newValue) throws VdmException;

	void replaceIntValue(String path, int newValue) throws VdmException;

	void replaceStringValue(String path, String newValue) throws VdmException;
}
