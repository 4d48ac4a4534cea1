/*
 * Parses and writes the LocURI and LocName pair that Target and Source share, with mTag telling
 * which element it is. The parsing constructor picks the two fields out of Wbxml.readChildren, and
 * both writers leave out a field that is null.
 */
package com.teltario.dmlib.syncml.message.common;

import com.teltario.dmlib.syncml.dm.message.Wbxml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A Target or Source: a LocURI and an optional LocName.
 */
abstract class Location {
	private final String mTag;
	private String mLocURI;
	private String mLocName;

	Location(String pTag, String pLocURI) {
		mTag = pTag;
		mLocURI = pLocURI;
	}

	/** Parses from the parser positioned on the element's start tag. */
	Location(String pTag, XmlPullParser pParser) throws XmlPullParserException, IOException {
		mTag = pTag;
		// Unknown children are ignored, and a repeated field keeps the last value.
		Wbxml.readChildren(pParser, pTag, new Wbxml.ChildText() {
			public void read(String pName, String pText) {
				if ("LocURI".equals(pName))
					mLocURI = pText;
				else if ("LocName".equals(pName))
					mLocName = pText;
			}
		});
	}

	public String getLocURI() {
		return mLocURI;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("<").append(mTag).append('>');
		// Either field may be missing from a parsed element and is then left out.
		if (mLocURI != null)
			sb.append("<LocURI>").append(Wbxml.escape(mLocURI)).append("</LocURI>");
		if (mLocName != null)
			sb.append("<LocName>").append(Wbxml.escape(mLocName)).append("</LocName>");
		return sb.append("</").append(mTag).append('>').toString();
	}

	public byte[] toByteArray(String pEncoding) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Source opens with 39|0x40 = 0x67, Target with 46|0x40 = 0x6E.
		out.write(Wbxml.code(Wbxml.SYNCML, mTag) | Wbxml.CONTENT);
		Wbxml.writeText(out, Wbxml.SYNCML, "LocURI", mLocURI);
		Wbxml.writeText(out, Wbxml.SYNCML, "LocName", mLocName);
		out.write(Wbxml.END);
		return out.toByteArray();
	}
}
