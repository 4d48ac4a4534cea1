/*
 * Holds device-management settings as static fields with built-in defaults, which init overwrites
 * from the dm_config XML resource. The getters return whatever the last load left, so init must
 * run before they are read to get configured values rather than the defaults.
 */
package com.teltario.dm;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.android.internal.util.XmlUtils;
import com.teltario.dm.util.DMLog;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DMConfig {
	private static String mFumoHandlerName = "DefaultFumoHandler";
	private static String mFumoRootUri = "./FwUpdate/Flash";
	private static boolean mAllowCIDMSession = true;
	private static String mProgressClassName = "DefaultNotify";
	private static boolean mAllowShowMoreInfoOnError = true;
	private static boolean mAllowFotaPolling = true;

	public DMConfig() {

	}

	public static void init(Context context) {
		DMLog.logD("DMConfig", "DMConfig.init()");

		loadDMSettings(context);
	}

	/**
	 * Walks each element under the dm_config root. Only the element's first attribute is read, and
	 * it must be called name; its value picks the setting and the element's text becomes the new
	 * value. For example, a bool element named allowFotaPolling with text false sets
	 * mAllowFotaPolling to false. Elements tagged int, and names that are not recognized, are
	 * ignored.
	 */
	private static void loadDMSettings(Context context)
	{
		XmlResourceParser parser = context.getResources().getXml(R.xml.dm_config);
		String tag;
		String name;
		String value;
		String text;
		try {
			try
			{
				XmlUtils.beginDocument(parser, "dm_config");
				while (true)
				{
					XmlUtils.nextElement(parser);
					tag = parser.getName();
					// At the end of the document getName returns null, which ends the loop.
					if (tag == null) {
						break;
					}
					name = parser.getAttributeName(0);
					value = parser.getAttributeValue(0);
					text = null;
					// Advances past the start tag; when no text follows, text stays null.
					if (parser.next() == XmlPullParser.TEXT) {
						text = parser.getText();
					}
					if ("name".equalsIgnoreCase(name))
					{
						if ("bool".equals(tag))
						{
							if ("allowClientInitateDMSession".equalsIgnoreCase(value))
							{
								// A bool becomes true only for the text "true" in any letter case;
								// any other text, or no text, gives false.
								mAllowCIDMSession = "true".equalsIgnoreCase(text);
								DMLog.logD("DMConfig", "mAllowCIDMSession=" + mAllowCIDMSession);
							}
							else if ("allowShowMoreInfoOnError".equalsIgnoreCase(value))
							{
								mAllowShowMoreInfoOnError = "true".equalsIgnoreCase(text);
								DMLog.logD("DMConfig", "allowShowMoreInfoOnError=" +mAllowShowMoreInfoOnError);
							}
							else if ("allowFotaPolling".equalsIgnoreCase(value))
							{
								mAllowFotaPolling = "true".equalsIgnoreCase(text);
								DMLog.logD("DMConfig", "allowFotaPolling=" +mAllowFotaPolling);
							}
						}
						else if ("int".equals(tag))
						{
						}
						else if ("string".equals(tag))
						{
							if ("fumoHandler".equalsIgnoreCase(value))
							{
								// String settings take the text as it is, so an element with no
								// text sets the value to null.
								mFumoHandlerName = text;
								DMLog.logD("DMConfig", "mFumoHandlerName=" + mFumoHandlerName);
							}
							else if ("fumoRootUri".equalsIgnoreCase(value))
							{
								mFumoRootUri = text;
								DMLog.logD("DMConfig", "mFumoRootUri=" + mFumoRootUri);
							}
							else if ("progressClassName".equalsIgnoreCase(value))
							{
								mProgressClassName = text;
								DMLog.logD("DMConfig", "mProgressClassName=" + mProgressClassName);
							}
						}
					}
				}
			}
			catch (XmlPullParserException e)
			{
				e.printStackTrace();
			}
			catch (NumberFormatException e)
			{
				e.printStackTrace();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		finally
		{
			// The parser is closed whichever way parsing ended.
			parser.close();
		}
	}

	public static String getFumoHandlerName() {
		return mFumoHandlerName;
	}

	public static String getFumoRootUri() {
		return mFumoRootUri;
	}

	public static boolean isAllowCIDMSession() {
		return mAllowCIDMSession;
	}

	public static String getProgressClassName() {
		return mProgressClassName;
	}

	public static boolean isAllowShowMoreInfoOnError() {
		return mAllowShowMoreInfoOnError;
	}

	public static boolean isAllowFotaPolling() {
		return mAllowFotaPolling;
	}

}
