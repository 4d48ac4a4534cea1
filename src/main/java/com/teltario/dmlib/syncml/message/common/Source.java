/*
 * The Source element of a SyncML command or header, parsed and written by Location under the tag
 * Source.
 */
package com.teltario.dmlib.syncml.message.common;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Source extends Location {
	public Source(String pLocURI) {
		super("Source", pLocURI);
	}

	public Source(XmlPullParser pParser) throws XmlPullParserException, IOException {
		super("Source", pParser);
	}
}
