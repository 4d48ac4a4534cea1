/*
 * The Target element of a SyncML command or item, parsed and written by Location under the tag
 * Target.
 */
package com.teltario.dmlib.syncml.message.common;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Target extends Location {
	public Target(String pLocURI) {
		super("Target", pLocURI);
	}

	public Target(XmlPullParser pParser) throws XmlPullParserException, IOException {
		super("Target", pParser);
	}
}
