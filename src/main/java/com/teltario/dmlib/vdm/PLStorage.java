/*
 * Platform file store addressed by item kind rather than by path. fetch resumes by FUMODELTA's
 * length, and DMSession appends lines to CONN_ERROR.
 */
package com.teltario.dmlib.vdm;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;

public interface PLStorage {
	enum ItemType {
		DMTREE, TEMP_DMTREE, DLRESUME, CONN_ERROR, FUMODELTA
	}

	enum AccessMode {
		/**
		 * fetch uses WRITE to start the file over and APPEND to continue an existing one.
		 */
		WRITE, APPEND
	}

	String getFullName(ItemType type);

	String getFileName(ItemType type);

	void delete(ItemType type);

	InputStream openkeyStore();

	FileInputStream openInputStream(ItemType type) throws FileNotFoundException;

	FileOutputStream openOutputStream(ItemType type, AccessMode mode) throws FileNotFoundException;
}
