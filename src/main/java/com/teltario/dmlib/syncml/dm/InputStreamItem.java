package com.teltario.dmlib.syncml.dm;

import java.io.InputStream;

/**
 * Item data that is read from a stream instead of held as text.
 */
public class InputStreamItem {
	public InputStream mStream;
	public int mLength;
}
