/*
 * Holds the WBXML token values and SyncML tag tables used by the message classes, and the parsing
 * and writing helpers they share. A tag's code is its table index plus 5, since codes below 5 are
 * global tokens. Writers emit code|CONTENT, the content and END, while readChildren and text let
 * the description classes read elements from either an XML or a WBXML parser.
 */
package com.teltario.dmlib.syncml.dm.message;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.kxml2.wap.WbxmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * WBXML codes of SyncML (page 0) and MetInf (page 1), and the writing of WBXML elements.
 */
public class Wbxml {
	/**
	 * Global WBXML tokens; CONTENT is the bit set on a tag code when the element has content.
	 */
	public static final int SWITCH_PAGE = 0, END = 1, STR_I = 3, CONTENT = 0x40;
	public static final String PUBLIC_ID = "-//SYNCML//DTD SyncML 1.2//EN";
	/** Page 0 tags, from code 5. */
	public static final String[] SYNCML = { "Add", "Alert", "Archive", "Atomic", "Chal", "Cmd", "CmdID", "CmdRef",
			"Copy", "Cred", "Data", "Delete", "Exec", "Final", "Get", "Item", "Lang", "LocName", "LocURI", "Map",
			"MapItem", "Meta", "MsgID", "MsgRef", "NoResp", "NoResults", "Put", "Replace", "RespURI", "Results",
			"Search", "Sequence", "SessionID", "SftDel", "Source", "SourceRef", "Status", "Sync", "SyncBody",
			"SyncHdr", "SyncML", "Target", "TargetRef", "Reserved", "VerDTD", "VerProto", "NumberOfChanges",
			"MoreData", "Field", "Filter", "Record", "FilterType", "SourceParent", "TargetParent", "Move",
			"Correlator" };
	/** Page 1 tags, from code 5. */
	public static final String[] METINF = { "Anchor", "EMI", "Format", "FreeID", "FreeMem", "Last", "Mark",
			"MaxMsgSize", "Mem", "MetInf", "Next", "NextNonce", "SharedMem", "Size", "Type", "Version", "MaxObjSize",
			"FieldLevel" };

	/**
	 * Both pages are registered so the parser reports tag names instead of codes, and tags after
	 * Meta's page switch decode with METINF.
	 */
	public static WbxmlParser newParser() {
		WbxmlParser parser = new WbxmlParser();
		parser.setTagTable(0, SYNCML);
		parser.setTagTable(1, METINF);
		return parser;
	}

	public static int code(String[] pTable, String pName) {
		for (int i = 0; i < pTable.length; i++) {
			// E.g. Add at index 0 gives 5; a name missing from the table throws.
			if (pTable[i].equals(pName))
				return i + 5;
		}
		throw new IllegalArgumentException("no WBXML code for " + pName);
	}

	/** Writes an element of the given page that holds only text, as an inline string. */
	public static void writeText(ByteArrayOutputStream pOut, String[] pTable, String pName, String pText)
			throws IOException {
		if (pText == null)
			return;
		// E.g. LocURI is code 23, written as 0x57 with the CONTENT bit, followed by STR_I, the
		// UTF-8 bytes, a zero and END.
		pOut.write(code(pTable, pName) | CONTENT);
		pOut.write(STR_I);
		pOut.write(pText.getBytes("UTF-8"));
		pOut.write(0);
		pOut.write(END);
	}

	/**
	 * The text an event of nextToken carries (text, CDATA, entity or WBXML opaque data), null for
	 * other events.
	 */
	public static String text(XmlPullParser pParser, int pEvent) throws IOException {
		if (pEvent == XmlPullParser.TEXT || pEvent == XmlPullParser.CDSECT || pEvent == XmlPullParser.ENTITY_REF)
			return pParser.getText();
		// Opaque data is decoded as UTF-8 text.
		if (pEvent == WbxmlParser.WAP_EXTENSION && ((WbxmlParser) pParser).getWapExtensionData() instanceof byte[])
			return new String((byte[]) ((WbxmlParser) pParser).getWapExtensionData(), "UTF-8");
		return null;
	}

	/** Receives the name and text of an element read by readChildren. */
	public interface ChildText {
		void read(String pName, String pText);
	}

	/**
	 * Reads the elements inside pTag, where the parser stands on pTag's start, handing each one's
	 * name and text to pChild, and returns at pTag's end.
	 */
	public static void readChildren(XmlPullParser pParser, String pTag, ChildText pChild)
			throws XmlPullParserException, IOException {
		StringBuilder text = new StringBuilder();
		while (true) {
			int event = pParser.nextToken();
			String part = text(pParser, event);
			if (part != null) {
				text.append(part);
			} else if (event == XmlPullParser.START_TAG) {
				// Text restarts at every start tag, but an end tag does not clear it, so an
				// enclosing element's text includes its last child's.
				text.setLength(0);
			} else if (event == XmlPullParser.END_TAG) {
				// Nested end tags are reported to pChild too; pTag's own end returns.
				if (pTag.equals(pParser.getName()))
					return;
				pChild.read(pParser.getName(), text.toString().trim());
			} else if (event == XmlPullParser.END_DOCUMENT) {
				throw new XmlPullParserException("unterminated " + pTag);
			}
		}
	}

	/** Escapes text for XML. */
	public static String escape(String pText) {
		// & goes first so the entities added for < and > are not escaped again: "a<b&c" becomes
		// "a&lt;b&amp;c".
		return pText.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}
}
