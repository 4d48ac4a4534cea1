/*
 * Keeps a Meta element's fields as an ordered map from name to text. Parsing collects every nested
 * element's text by name through Wbxml.readChildren. toString and toByteArray write the fields
 * back in insertion order, the WBXML form on the MetInf code page.
 */
package com.teltario.dmlib.syncml.dm.message.description;

import com.teltario.dmlib.syncml.dm.message.Wbxml;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Meta information (syncml:metinf): Format, Type, Size, NextNonce, MaxMsgSize and the like.
 */
public class Meta {
	private final LinkedHashMap<String, String> mFields = new LinkedHashMap<String, String>();

	public Meta() {
	}

	/** Parses from the parser positioned on the Meta start tag. */
	public Meta(XmlPullParser pParser) throws XmlPullParserException, IOException {
		Wbxml.readChildren(pParser, "Meta", new Wbxml.ChildText() {
			public void read(String pName, String pText) {
				// A MetInf wrapper's end tag is skipped, since its text would repeat its
				// children's.
				if (!"MetInf".equals(pName))
					mFields.put(pName, pText);
			}
		});
	}

	public String get(String pName) {
		return mFields.get(pName);
	}

	public Meta set(String pName, String pValue) {
		// A null value leaves the field as it was.
		if (pValue != null)
			mFields.put(pName, pValue);
		return this;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("<Meta>");
		for (Map.Entry<String, String> field : mFields.entrySet()) {
			sb.append('<').append(field.getKey()).append(" xmlns=\"syncml:metinf\">")
					.append(Wbxml.escape(field.getValue())).append("</").append(field.getKey()).append('>');
		}
		return sb.append("</Meta>").toString();
	}

	public byte[] toByteArray(String pEncoding) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(Wbxml.code(Wbxml.SYNCML, "Meta") | Wbxml.CONTENT);
		// Fields are coded on page 1, and switching back to page 0 before END keeps the tags that
		// follow on the SyncML page. A name not in METINF throws.
		out.write(Wbxml.SWITCH_PAGE);
		out.write(1);
		for (Map.Entry<String, String> field : mFields.entrySet()) {
			Wbxml.writeText(out, Wbxml.METINF, field.getKey(), field.getValue());
		}
		out.write(Wbxml.SWITCH_PAGE);
		out.write(0);
		out.write(Wbxml.END);
		return out.toByteArray();
	}
}
