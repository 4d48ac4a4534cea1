/*
 * Settings store of int and string values, read and written by key.
 */
package com.teltario.dmlib.vdm;

public interface PLRegistry {
	Integer getIntValue(String key);

	String getStringValue(String key);

	void setIntValue(String key, int value);

	void setStringValue(String key, String value);
}
