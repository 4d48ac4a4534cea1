/*
 * Models a SyncML message as a tree of Elements mixed with Item, Meta, Target and Source objects.
 * parse builds it from XML or WBXML by recursive descent, each constructor consuming up to its own
 * end tag. add and the lookup methods build or query the tree. toString gives XML, and toByteArray
 * or toWbxmlDocument give WBXML, delegating to each child's own writer.
 */
package com.teltario.dmlib.syncml.dm.message;

import com.teltario.dmlib.syncml.dm.message.description.Item;
import com.teltario.dmlib.syncml.dm.message.description.Meta;
import com.teltario.dmlib.syncml.message.common.Source;
import com.teltario.dmlib.syncml.message.common.Target;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * A SyncML element that is not one of the description classes: the message, its header and
 * body, the commands and their plain children. Children are Elements, Items, Metas, Targets and
 * Sources, in document order.
 */
public class Element {
	public final String mName;
	/**
	 * Set only for elements without children; stays null for containers and for built elements
	 * given no text.
	 */
	public String mText;
	public final ArrayList<Object> mChildren = new ArrayList<Object>();

	public Element(String pName) {
		mName = pName;
	}

	/** Parses from the parser positioned on the element's start tag. */
	public Element(XmlPullParser pParser) throws XmlPullParserException, IOException {
		mName = pParser.getName();
		StringBuilder text = new StringBuilder();
		while (true) {
			// nextToken reports CDATA and entity references as separate events, which Wbxml.text
			// turns into text.
			int event = pParser.nextToken();
			String part = Wbxml.text(pParser, event);
			if (part != null) {
				text.append(part);
			} else if (event == XmlPullParser.START_TAG) {
				String tag = pParser.getName();
				if ("Item".equals(tag))
					mChildren.add(new Item(pParser));
				else if ("Meta".equals(tag))
					mChildren.add(new Meta(pParser));
				else if ("Target".equals(tag))
					mChildren.add(new Target(pParser));
				else if ("Source".equals(tag))
					mChildren.add(new Source(pParser));
				else
					mChildren.add(new Element(pParser));
			} else if (event == XmlPullParser.END_TAG) {
				// Text beside child elements is dropped; a childless element keeps its trimmed
				// text, e.g. "<CmdID> 3 </CmdID>" gives "3".
				if (mChildren.isEmpty())
					mText = text.toString().trim();
				return;
			} else if (event == XmlPullParser.END_DOCUMENT) {
				throw new XmlPullParserException("unterminated " + mName);
			}
		}
	}

	/** Reads a whole SyncML message, WBXML or XML. */
	public static Element parse(byte[] pData, boolean pWbxml) throws XmlPullParserException, IOException {
		XmlPullParser parser = pWbxml ? Wbxml.newParser() : new KXmlParser();
		parser.setInput(new ByteArrayInputStream(pData), pWbxml ? null : "UTF-8");
		// Skips everything before the root start tag.
		while (parser.next() != XmlPullParser.START_TAG) {
		}
		return new Element(parser);
	}

	/** Adds a child and returns this element. */
	public Element add(Object pChild) {
		// Null children are skipped, so optional parts can be chained without checks.
		if (pChild != null)
			mChildren.add(pChild);
		return this;
	}

	/** Adds a child element holding text and returns this element. */
	public Element add(String pName, String pText) {
		if (pText != null) {
			Element child = new Element(pName);
			child.mText = pText;
			mChildren.add(child);
		}
		return this;
	}

	public Element child(String pName) {
		for (Object child : mChildren) {
			// Only Element children match, and the first with the name wins.
			if (child instanceof Element && ((Element) child).mName.equals(pName))
				return (Element) child;
		}
		return null;
	}

	public String text(String pName) {
		Element child = child(pName);
		return child == null ? null : child.mText;
	}

	public <T> ArrayList<T> all(Class<T> pType) {
		ArrayList<T> list = new ArrayList<T>();
		for (Object child : mChildren) {
			if (pType.isInstance(child))
				list.add(pType.cast(child));
		}
		return list;
	}

	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder("<").append(mName);
		if ("SyncML".equals(mName))
			sb.append(" xmlns=\"SYNCML:SYNCML1.2\"");
		sb.append('>');
		if (mText != null)
			sb.append(Wbxml.escape(mText));
		for (Object child : mChildren) {
			sb.append(child.toString());
		}
		return sb.append("</").append(mName).append('>').toString();
	}

	public byte[] toByteArray(String pEncoding) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int code = Wbxml.code(Wbxml.SYNCML, mName);
		// An element with neither text nor children is a bare tag code without the CONTENT bit,
		// e.g. Final is 13 + 5 = 18.
		if (mText == null && mChildren.isEmpty()) {
			out.write(code);
			return out.toByteArray();
		}
		out.write(code | Wbxml.CONTENT);
		if (mText != null) {
			out.write(Wbxml.STR_I);
			out.write(mText.getBytes("UTF-8"));
			out.write(0);
		}
		// Any child that is not an Element, Item, Meta or Target is written as a Source.
		for (Object child : mChildren) {
			if (child instanceof Element)
				out.write(((Element) child).toByteArray(pEncoding));
			else if (child instanceof Item)
				out.write(((Item) child).toByteArray(pEncoding));
			else if (child instanceof Meta)
				out.write(((Meta) child).toByteArray(pEncoding));
			else if (child instanceof Target)
				out.write(((Target) child).toByteArray(pEncoding));
			else
				out.write(((Source) child).toByteArray(pEncoding));
		}
		out.write(Wbxml.END);
		return out.toByteArray();
	}

	/** The whole message as a WBXML document (SyncML 1.2 public id, UTF-8). */
	public byte[] toWbxmlDocument() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] publicId = Wbxml.PUBLIC_ID.getBytes("UTF-8");
		// Header bytes are followed by a string table that holds only the public id and its
		// terminating zero, so the length byte is 29 + 1 = 30.
		out.write(new byte[] { 2, 0, 0, 0x6A, (byte) (publicId.length + 1) });
		out.write(publicId);
		out.write(0);
		out.write(toByteArray("UTF-8"));
		return out.toByteArray();
	}
}
