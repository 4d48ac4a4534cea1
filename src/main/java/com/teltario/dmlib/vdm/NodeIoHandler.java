/*
 * Lets a leaf's value live outside the tree: reads take an offset and buffer, writes take an
 * offset and the total size.
 */
package com.teltario.dmlib.vdm;

/**
 * Reads and writes the value of a leaf outside the tree. read(0, null) returns the length of the
 * value, read(0, buffer) fills the buffer.
 */
public interface NodeIoHandler {
	int read(int offset, byte[] data) throws VdmException;

	void write(int offset, byte[] data, int totalSize) throws VdmException;
}
