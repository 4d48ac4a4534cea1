/*
 * Extracts, from a translation XML stream, the text entries for one locale as a map from each
 * matching element's first attribute value to that element's text. The requested locale is first
 * reduced to a supported code. One pull-parser pass then collects entries for that locale and, at
 * the same time, for en_US. The en_US entries replace the result only when the target locale
 * produced none, and nothing is returned unless a closing trans element was seen.
 */
package com.teltario.dmlib.fumo;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class MultiTransParser {
	/**
	 * Locale codes parse accepts after normalization; any other code falls back to en_US.
	 */
	private static final ArrayList<String> mSupportedLanguages;
	/**
	 * Codes kept whole with their region; every other locale is cut to the part before its first
	 * underscore.
	 */
	private static final ArrayList<String> mNotSeparateLanguage;
	
	public static HashMap<String, String> parse(InputStream inIS, String targetLocale) throws XmlPullParserException, IOException{
		HashMap<String, String> map = new HashMap<String, String>();
		// A null or empty locale, or a null stream, yields an empty map without parsing.
		if(null==targetLocale||"".equals(targetLocale)||null==inIS)return map;
		boolean endDoc = false;
		// For example, de_AT becomes de while pt_BR stays as is; both list lookups are
		// case-sensitive.
		if(!mNotSeparateLanguage.contains(targetLocale))targetLocale = targetLocale.split("_")[0];
		// For example, en_AU reduces to en, which is not listed, so it falls back to en_US.
		if(!mSupportedLanguages.contains(targetLocale))targetLocale = "en_US";
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser xpp = factory.newPullParser();
		xpp.setInput(inIS, null);
		int eventType = xpp.getEventType();
		boolean hasTargetLocale = false,
		hasDefaultLan = false;
		String keyName = null, defaultLanKeyName = null;
		HashMap<String, String> defaultLanTemp = new HashMap<String, String>();
		while (eventType != XmlPullParser.END_DOCUMENT) {
			switch(eventType){
				case XmlPullParser.START_TAG :
					// Tag names match case-insensitively, and the first attribute's value becomes
					// the key for the text that follows.
					if(targetLocale.equalsIgnoreCase(xpp.getName()) && xpp.getAttributeCount() > 0){
						hasTargetLocale = true;
						keyName = xpp.getAttributeValue(0);
					}
					if("en_US".equalsIgnoreCase(xpp.getName()) && xpp.getAttributeCount() > 0){
						hasDefaultLan = true;
						defaultLanKeyName = xpp.getAttributeValue(0);
					}
					break;
				case XmlPullParser.TEXT :
					String value = xpp.getText();
			        if(hasTargetLocale && value != null){
			        	map.put(keyName, xpp.getText());
			        }
			        if(hasDefaultLan && value != null){
			        	defaultLanTemp.put(defaultLanKeyName, xpp.getText());
			        }
			        break;
				case XmlPullParser.END_TAG :
					// Clearing both flags here stops text after a closing tag, such as whitespace
					// between elements, from overwriting a stored entry.
					hasTargetLocale = false;
					hasDefaultLan = false;
					if("trans".equalsIgnoreCase(xpp.getName())){
						endDoc = true;
					}
					break;
			}
			eventType = xpp.next();
		}
		// Without a trans end tag the input counts as incomplete, and everything collected is
		// dropped.
		if(endDoc){
			if(defaultLanTemp.size() > 0 && map.size() == 0){
				map = defaultLanTemp;
			}
		}else{
			map = new HashMap<String, String>();
		}
		return map;
	}
	
	
	static{
		mSupportedLanguages = new ArrayList<String>();
		mSupportedLanguages.add("ar");
		mSupportedLanguages.add("cs");
		mSupportedLanguages.add("da");
		mSupportedLanguages.add("de");
		mSupportedLanguages.add("el");
		mSupportedLanguages.add("en_GB");
		mSupportedLanguages.add("en_US");
		mSupportedLanguages.add("es");
		mSupportedLanguages.add("es_US");
		mSupportedLanguages.add("fi");
		mSupportedLanguages.add("fr");
		mSupportedLanguages.add("hu");
		mSupportedLanguages.add("it");
		mSupportedLanguages.add("iw");
		mSupportedLanguages.add("ja");
		mSupportedLanguages.add("ko");
		mSupportedLanguages.add("nb");
		mSupportedLanguages.add("nl");
		mSupportedLanguages.add("pl");
		mSupportedLanguages.add("pt_BR");
		mSupportedLanguages.add("pt_PT");
		mSupportedLanguages.add("ru");
		mSupportedLanguages.add("sk");
		mSupportedLanguages.add("sv");
		mSupportedLanguages.add("th");
		mSupportedLanguages.add("tr");
		mSupportedLanguages.add("zh_CN");
		mSupportedLanguages.add("zh_TW");
		
		mNotSeparateLanguage = new ArrayList<String>();
		mNotSeparateLanguage.add("en_GB");
		mNotSeparateLanguage.add("en_US");
		mNotSeparateLanguage.add("es_US");
		mNotSeparateLanguage.add("pt_BR");
		mNotSeparateLanguage.add("pt_PT");
		mNotSeparateLanguage.add("zh_CN");
		mNotSeparateLanguage.add("zh_TW");
	}
}
