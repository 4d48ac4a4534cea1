/*
 * Plain holder of a descriptor's size and text fields, both public and stored exactly as given.
 */
package com.teltario.dmlib.vdm;

/**
 * An OMA download descriptor. field holds, in this order: objectURI, type, DDVersion, name,
 * vendor, infoURL, description, installNotifyURI, nextURL, iconURI, size, installParam.
 */
public class DownloadDescriptor {
	public long size;
	public String[] field;

	public DownloadDescriptor(long pSize, String[] pField) {
		size = pSize;
		field = pField;
	}
}
