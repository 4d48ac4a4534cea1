/*
 * Checks the SyncML message model both ways. A message built with Element goes to WBXML and to XML
 * text, is parsed back, and the same fields are compared. A TargetParent read from XML must
 * survive a WBXML round trip into Item's mTargetParent. DMSession's credential helpers must match
 * values computed here.
 */
package com.teltario.dmlib.vdm;

import static org.junit.Assert.assertEquals;

import com.teltario.dmlib.syncml.dm.message.Element;
import com.teltario.dmlib.syncml.dm.message.description.Item;
import com.teltario.dmlib.syncml.dm.message.description.Meta;
import com.teltario.dmlib.syncml.message.common.Target;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SyncMLRulesTest {

	/**
	 * The Data text holds a '<', an '&' and a non-ASCII letter, so both escaping and UTF-8
	 * handling must survive each encoding for check to pass.
	 */
	private static Element message() {
		Item item = new Item();
		item.setSource(new com.teltario.dmlib.syncml.message.common.Source("./DevInfo/Mod"));
		item.setMeta(new Meta().set("Format", "chr").set("Type", "text/plain"));
		item.setData("a < b & \u00e9");
		return new Element("SyncML").add(new Element("SyncHdr").add("MsgID", "7").add(new Target("http://x/dm")))
				.add(new Element("SyncBody").add(new Element("Results").add("CmdID", "3").add(item))
						.add(new Element("Final")));
	}

	private static void check(Element pParsed) {
		assertEquals("7", pParsed.child("SyncHdr").text("MsgID"));
		assertEquals("http://x/dm", pParsed.child("SyncHdr").all(Target.class).get(0).getLocURI());
		Item item = pParsed.child("SyncBody").child("Results").all(Item.class).get(0);
		assertEquals("a < b & \u00e9", item.getData());
		assertEquals("text/plain", item.getMeta().get("Type"));
		assertEquals("./DevInfo/Mod", item.getSource().getLocURI());
	}

	@Test
	public void wbxmlAndXmlRoundTrips() throws Exception {
		// The second argument of parse picks the WBXML decoder when true and the XML text decoder
		// when false, matching how each byte array was made.
		check(Element.parse(message().toWbxmlDocument(), true));
		check(Element.parse(message().toString().getBytes(StandardCharsets.UTF_8), false));
	}

	@Test
	public void targetParentKeepsItsTagInWbxml() throws Exception {
		Element parsed = Element.parse(("<SyncML><SyncBody><Copy><Item><Target><LocURI>./A/b</LocURI></Target>"
				+ "<TargetParent>./A</TargetParent></Item></Copy></SyncBody></SyncML>").getBytes(StandardCharsets.UTF_8), false);
		// Goes from XML to WBXML and back, so the tag written for TargetParent must decode to the
		// same element and not to SourceParent.
		Item item = Element.parse(parsed.toWbxmlDocument(), true).child("SyncBody").child("Copy").all(Item.class).get(0);
		assertEquals("./A", org.robolectric.util.ReflectionHelpers.getField(item, "mTargetParent"));
		assertEquals(null, org.robolectric.util.ReflectionHelpers.getField(item, "mSourceParent"));
	}

	@Test
	public void basicAndMd5Credentials() throws Exception {
		assertEquals(Base64.getEncoder().encodeToString("bob:pw".getBytes()), DMSession.basicCredential("bob", "pw"));
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		// Expected MD5 credential: the MD5 of name:password, Base64-encoded, then a colon and the
		// nonce, hashed with MD5 again and Base64-encoded. Each digest call resets the
		// MessageDigest, so one instance serves both hashes.
		String inner = Base64.getEncoder().encodeToString(md5.digest("bob:pw".getBytes()));
		String expected = Base64.getEncoder().encodeToString(md5.digest((inner + ":nonce").getBytes()));
		assertEquals(expected, DMSession.md5Credential("bob", "pw", "nonce".getBytes()));
	}
}
