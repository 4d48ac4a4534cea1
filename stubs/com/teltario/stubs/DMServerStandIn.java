/*
 * Runs a JDK HttpServer on a free local port, and every request goes through handle. Paths under
 * /files/ go to serveFile; anything else goes through parse and answer, then back out as WBXML or
 * XML to match the request's Content-Type. answer, number and status share mMsgId and mCmdId,
 * which count on across the whole session. They run under the object's lock together with the
 * received list, so tests may queue packages, set an account or challenge, and read sent,
 * statusFor or resultFor from another thread. Queued packages are used up one per client message,
 * oldest first.
 */
package com.teltario.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.kxml2.io.KXmlParser;
import org.kxml2.wap.WbxmlParser;
import org.kxml2.wap.WbxmlSerializer;
import org.xmlpull.v1.XmlPullParser;

/**
 * Stand-in for the DM server (a server that commands devices is not rebuilt here). It speaks
 * SyncML DM 1.2 over HTTP on 127.0.0.1, in WBXML or XML as the client does, through kxml2's own
 * parser and serializer. It sends the packages its caller queued, one for each client message,
 * answers every client command with Status 200, records everything the client sends, and serves
 * files (with Range). Given the account, it checks each message's Cred as a server does: the
 * header gets 212 when it holds, else 401 with a fresh random nonce.
 */
public class DMServerStandIn {
	static final String[] SYNCML = { "Add", "Alert", "Archive", "Atomic", "Chal", "Cmd", "CmdID", "CmdRef", "Copy",
			"Cred", "Data", "Delete", "Exec", "Final", "Get", "Item", "Lang", "LocName", "LocURI", "Map", "MapItem",
			"Meta", "MsgID", "MsgRef", "NoResp", "NoResults", "Put", "Replace", "RespURI", "Results", "Search",
			"Sequence", "SessionID", "SftDel", "Source", "SourceRef", "Status", "Sync", "SyncBody", "SyncHdr", "SyncML",
			"Target", "TargetRef", "Reserved", "VerDTD", "VerProto", "NumberOfChanges", "MoreData", "Field", "Filter",
			"Record", "FilterType", "SourceParent", "TargetParent", "Move", "Correlator" };
	static final String[] METINF = { "Anchor", "EMI", "Format", "FreeID", "FreeMem", "Last", "Mark", "MaxMsgSize",
			"Mem", "MetInf", "Next", "NextNonce", "SharedMem", "Size", "Type", "Version", "MaxObjSize", "FieldLevel" };
	static final List<String> METINF_NAMES = java.util.Arrays.asList(METINF);

	/** An element of a SyncML message. */
	public static class Node {
		public final String name;
		public String text;
		public final List<Node> children = new ArrayList<Node>();

		Node(String pName) {
			name = pName;
		}

		public Node child(String pName) {
			for (Node child : children) {
				if (child.name.equals(pName))
					return child;
			}
			return null;
		}

		/** The text at a path of child names such as "Item/Source/LocURI", null if absent. */
		public String text(String pPath) {
			Node node = this;
			for (String part : pPath.split("/")) {
				node = node == null ? null : node.child(part);
			}
			return node == null ? null : node.text;
		}

		public List<Node> all(String pName) {
			List<Node> list = new ArrayList<Node>();
			for (Node child : children) {
				if (child.name.equals(pName))
					list.add(child);
			}
			return list;
		}

		String toXml() {
			StringBuilder sb = new StringBuilder("<").append(name);
			if (METINF_NAMES.contains(name))
				sb.append(" xmlns=\"syncml:metinf\"");
			sb.append('>');
			if (text != null)
				sb.append(text.replace("&", "&amp;").replace("<", "&lt;"));
			for (Node child : children) {
				sb.append(child.toXml());
			}
			return sb.append("</").append(name).append('>').toString();
		}

		void toWbxml(WbxmlSerializer pOut) throws IOException {
			pOut.startTag(null, name);
			if (text != null) {
				if ("Data".equals(name))
					pOut.writeWapExtension(0xC3, text.getBytes(StandardCharsets.UTF_8));
				else
					pOut.text(text);
			}
			for (Node child : children) {
				child.toWbxml(pOut);
			}
			pOut.endTag(null, name);
		}

		@Override
		public String toString() {
			return toXml();
		}
	}

	private final HttpServer mServer;
	private final LinkedList<String> mPackages = new LinkedList<String>();
	private final Map<String, byte[]> mFiles = new HashMap<String, byte[]>();
	/** Every message the client sent, in order. */
	public final List<Node> received = new ArrayList<Node>();
	/** The Range headers of the file requests. */
	public final List<String> ranges = new ArrayList<String>();
	private String mAuthName;
	private String mAuthSecret;
	private boolean mAuthMd5;
	/** The nonce the client's next MD5 credential is to be made with. */
	private byte[] mNonce;
	private boolean mChallenge;
	private final SecureRandom mRandom = new SecureRandom();
	private int mCmdId;
	private int mMsgId;
	/** While set, every DM message is refused with HTTP 503. */
	public volatile boolean refuse;
	/** When set, the next file request is cut after this many bytes, and onCut runs first. */
	public volatile int cutFilesAt = -1;
	public volatile Runnable onCut;

	public DMServerStandIn() throws IOException {
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		mServer.createContext("/", this::handle);
		mServer.start();
	}

	public String url() {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/dm";
	}

	public String fileUrl(String pName) {
		return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/files/" + pName;
	}

	public void stop() {
		mServer.stop(0);
	}

	/** Queues one package of commands, given as SyncML XML without CmdIDs. */
	public synchronized DMServerStandIn queue(String... pCommands) {
		mPackages.add(String.join("", pCommands));
		return this;
	}

	/**
	 * The account the client authenticates as: its name, secret, type (DIGEST for MD5, basic
	 * otherwise) and the nonce it holds. From then on each message's Cred is checked.
	 */
	public synchronized DMServerStandIn account(String pName, String pSecret, String pAuthType, byte[] pNonce) {
		mAuthName = pName;
		mAuthSecret = pSecret;
		mAuthMd5 = "DIGEST".equalsIgnoreCase(pAuthType);
		mNonce = pNonce;
		return this;
	}

	/** Answers the next client message with 401 and a challenge with this nonce. */
	public synchronized void challenge(byte[] pNonce) {
		mNonce = pNonce;
		mChallenge = true;
	}

	private boolean credentialHolds(String pCred) throws Exception {
		if (mAuthName == null)
			return true;
		Base64.Encoder b64 = Base64.getEncoder();
		byte[] basic = (mAuthName + ":" + mAuthSecret).getBytes(StandardCharsets.UTF_8);
		if (!mAuthMd5)
			return b64.encodeToString(basic).equals(pCred);
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		md5.update((b64.encodeToString(md5.digest(basic)) + ":").getBytes(StandardCharsets.UTF_8));
		md5.update(mNonce);
		return b64.encodeToString(md5.digest()).equals(pCred);
	}

	public synchronized void serve(String pName, byte[] pData) {
		mFiles.put(pName, pData);
	}

	public static String get(String pUri) {
		return "<Get><Item><Target><LocURI>" + pUri + "</LocURI></Target></Item></Get>";
	}

	public static String replace(String pUri, String pData) {
		return "<Replace><Item><Target><LocURI>" + pUri + "</LocURI></Target><Data>" + pData + "</Data></Item></Replace>";
	}

	public static String add(String pUri, String pFormat, String pData) {
		return "<Add><Item><Target><LocURI>" + pUri + "</LocURI></Target><Meta><Format>" + pFormat
				+ "</Format></Meta>" + (pData == null ? "" : "<Data>" + pData + "</Data>") + "</Item></Add>";
	}

	public static String delete(String pUri) {
		return "<Delete><Item><Target><LocURI>" + pUri + "</LocURI></Target></Item></Delete>";
	}

	public static String exec(String pUri, String pCorrelator) {
		return "<Exec><Correlator>" + pCorrelator + "</Correlator><Item><Target><LocURI>" + pUri
				+ "</LocURI></Target></Item></Exec>";
	}

	/** A UI alert: options, text, then choices. */
	public static String alert(String pCode, String... pItems) {
		StringBuilder sb = new StringBuilder("<Alert><Data>").append(pCode).append("</Data>");
		for (String item : pItems) {
			sb.append("<Item><Data>").append(item.replace("&", "&amp;").replace("<", "&lt;")).append("</Data></Item>");
		}
		return sb.append("</Alert>").toString();
	}

	/** A DM 1.2 notification (pkg#0) with an empty digest. */
	public static byte[] pkg0(int pUiMode, int pSessionId, String pServerId) {
		byte[] id = pServerId.getBytes(StandardCharsets.UTF_8);
		byte[] msg = new byte[24 + id.length];
		msg[16] = (byte) (12 >> 2);
		msg[17] = (byte) (((12 & 3) << 6) | (pUiMode << 4) | (1 << 3));
		msg[21] = (byte) (pSessionId >> 8);
		msg[22] = (byte) pSessionId;
		msg[23] = (byte) id.length;
		System.arraycopy(id, 0, msg, 24, id.length);
		return msg;
	}

	/** Every command of the given name the client sent, over all messages. */
	public synchronized List<Node> sent(String pName) {
		List<Node> list = new ArrayList<Node>();
		for (Node msg : received) {
			collect(msg.child("SyncBody"), pName, list);
		}
		return list;
	}

	private static void collect(Node pNode, String pName, List<Node> pList) {
		for (Node child : pNode.children) {
			if (child.name.equals(pName))
				pList.add(child);
			else if ("Sequence".equals(child.name) || "Atomic".equals(child.name))
				collect(child, pName, pList);
		}
	}

	/** The status code the client gave for a command on this target, null if none. */
	public synchronized String statusFor(String pCmd, String pTargetRef) {
		for (Node status : sent("Status")) {
			if (pCmd.equals(status.text("Cmd")) && pTargetRef.equals(status.text("TargetRef")))
				return status.text("Data");
		}
		return null;
	}

	/** The Results data the client sent for this node, null if none. */
	public synchronized String resultFor(String pUri) {
		for (Node results : sent("Results")) {
			for (Node item : results.all("Item")) {
				if (pUri.equals(item.text("Source/LocURI")))
					return item.text("Data");
			}
		}
		return null;
	}

	private void handle(HttpExchange pEx) throws IOException {
		byte[] body = readAll(pEx.getRequestBody());
		String path = pEx.getRequestURI().getPath();
		if (path.startsWith("/files/")) {
			serveFile(pEx, path.substring(7));
			return;
		}
		if (refuse) {
			send(pEx, 503, "text/plain", new byte[0]);
			return;
		}
		String type = pEx.getRequestHeaders().getFirst("Content-Type");
		boolean wbxml = type != null && type.contains("wbxml");
		try {
			Node msg = parse(body, wbxml);
			byte[] reply;
			synchronized (this) {
				received.add(msg);
				Node answer = answer(msg);
				reply = wbxml ? toWbxml(answer) : answer.toXml().getBytes(StandardCharsets.UTF_8);
			}
			send(pEx, 200, "application/vnd.syncml.dm+" + (wbxml ? "wbxml" : "xml"), reply);
		} catch (Exception e) {
			e.printStackTrace();
			send(pEx, 400, "text/plain", new byte[0]);
		}
	}

	private void serveFile(HttpExchange pEx, String pName) throws IOException {
		byte[] data;
		synchronized (this) {
			data = mFiles.get(pName);
		}
		if (data == null) {
			send(pEx, 404, "text/plain", new byte[0]);
			return;
		}
		String range = pEx.getRequestHeaders().getFirst("Range");
		int from = 0;
		synchronized (this) {
			ranges.add(range);
		}
		if (range != null && range.startsWith("bytes="))
			from = Integer.parseInt(range.substring(6, range.indexOf('-')));
		int to = data.length;
		// Descriptor files ending in .dd are never cut. A cut applies to one request only, since
		// cutFilesAt is reset before onCut runs.
		boolean cut = cutFilesAt >= 0 && !pName.endsWith(".dd");
		if (cut) {
			to = Math.min(data.length, cutFilesAt);
			cutFilesAt = -1;
			if (onCut != null)
				onCut.run();
		}
		pEx.getResponseHeaders().set("Content-Type", pName.endsWith(".dd") ? "application/vnd.oma.dd+xml"
				: "application/octet-stream");
		if (from > 0)
			pEx.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + (data.length - 1) + "/" + data.length);
		// a cut answer is sent chunked, so it ends early without a transport error
		pEx.sendResponseHeaders(from > 0 ? 206 : 200, cut ? 0 : data.length - from);
		OutputStream out = pEx.getResponseBody();
		out.write(data, from, Math.max(0, to - from));
		out.close();
	}

	private Node answer(Node pMsg) throws Exception {
		Node header = pMsg.child("SyncHdr");
		Node reply = new Node("SyncML");
		Node hdr = add(reply, "SyncHdr", null);
		add(hdr, "VerDTD", "1.2");
		add(hdr, "VerProto", "DM/1.2");
		add(hdr, "SessionID", header.text("SessionID"));
		add(hdr, "MsgID", Integer.toString(++mMsgId));
		add(add(hdr, "Target", null), "LocURI", header.text("Source/LocURI"));
		add(add(hdr, "Source", null), "LocURI", url());
		Node body = add(reply, "SyncBody", null);
		String msgRef = header.text("MsgID");
		// A pending challenge refuses the message even when its Cred holds, and only in that case
		// is the nonce kept as given. Otherwise a fresh 16-byte random nonce replaces it, so the
		// client's next MD5 credential must use the NextNonce sent here.
		boolean refused = mChallenge || !credentialHolds(header.text("Cred/Data"));
		Node hdrStatus = status(body, msgRef, "0", "SyncHdr", refused ? "401" : "212");
		if (refused) {
			if (!mChallenge) {
				mNonce = new byte[16];
				mRandom.nextBytes(mNonce);
			}
			mChallenge = false;
			Node meta = add(add(hdrStatus, "Chal", null), "Meta", null);
			add(meta, "Format", "b64");
			add(meta, "Type", mAuthMd5 ? "syncml:auth-md5" : "syncml:auth-basic");
			add(meta, "NextNonce", Base64.getEncoder().encodeToString(mNonce));
			add(body, "Final", null);
			return reply;
		}
		for (Node cmd : pMsg.child("SyncBody").children) {
			if (!"Status".equals(cmd.name) && !"Results".equals(cmd.name) && !"Final".equals(cmd.name))
				status(body, msgRef, cmd.text("CmdID"), cmd.name, "200");
		}
		String next = mPackages.poll();
		if (next != null) {
			// The queued commands are wrapped in one root so that several siblings parse as its
			// children; number then puts a CmdID first in each, going into Sequence and Atomic.
			Node commands = parse(("<C>" + next + "</C>").getBytes(StandardCharsets.UTF_8), false);
			for (Node cmd : commands.children) {
				number(cmd);
				body.children.add(cmd);
			}
		}
		add(body, "Final", null);
		return reply;
	}

	private void number(Node pCmd) {
		pCmd.children.add(0, new Node("CmdID"));
		pCmd.children.get(0).text = Integer.toString(++mCmdId);
		if ("Sequence".equals(pCmd.name) || "Atomic".equals(pCmd.name)) {
			for (Node child : pCmd.children.subList(1, pCmd.children.size())) {
				number(child);
			}
		}
	}

	private Node status(Node pBody, String pMsgRef, String pCmdRef, String pCmd, String pCode) {
		Node status = add(pBody, "Status", null);
		add(status, "CmdID", Integer.toString(++mCmdId));
		add(status, "MsgRef", pMsgRef);
		add(status, "CmdRef", pCmdRef);
		add(status, "Cmd", pCmd);
		add(status, "Data", pCode);
		return status;
	}

	private static Node add(Node pParent, String pName, String pText) {
		Node node = new Node(pName);
		node.text = pText;
		pParent.children.add(node);
		return node;
	}

	static Node parse(byte[] pData, boolean pWbxml) throws Exception {
		XmlPullParser parser;
		if (pWbxml) {
			WbxmlParser wbxml = new WbxmlParser();
			wbxml.setTagTable(0, SYNCML);
			wbxml.setTagTable(1, METINF);
			parser = wbxml;
		} else {
			parser = new KXmlParser();
		}
		parser.setInput(new ByteArrayInputStream(pData), pWbxml ? null : "UTF-8");
		while (parser.next() != XmlPullParser.START_TAG) {
		}
		return read(parser);
	}

	private static Node read(XmlPullParser pParser) throws Exception {
		Node node = new Node(pParser.getName());
		StringBuilder text = new StringBuilder();
		while (true) {
			int event = pParser.nextToken();
			if (event == XmlPullParser.START_TAG) {
				node.children.add(read(pParser));
			} else if (event == XmlPullParser.END_TAG) {
				if (node.children.isEmpty())
					node.text = text.toString().trim();
				return node;
			} else if (event == WbxmlParser.WAP_EXTENSION) {
				// Opaque WBXML data, which toWbxml writes for Data elements, comes back as a byte
				// array and is decoded here as UTF-8 text.
				text.append(new String((byte[]) ((WbxmlParser) pParser).getWapExtensionData(), StandardCharsets.UTF_8));
			} else if (event == XmlPullParser.TEXT || event == XmlPullParser.CDSECT
					|| event == XmlPullParser.ENTITY_REF) {
				text.append(pParser.getText());
			}
		}
	}

	private static byte[] toWbxml(Node pNode) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		WbxmlSerializer serializer = new WbxmlSerializer();
		serializer.setTagTable(0, SYNCML);
		serializer.setTagTable(1, METINF);
		serializer.setOutput(out, "UTF-8");
		serializer.startDocument("UTF-8", null);
		pNode.toWbxml(serializer);
		serializer.endDocument();
		return out.toByteArray();
	}

	private static void send(HttpExchange pEx, int pCode, String pType, byte[] pBody) throws IOException {
		pEx.getResponseHeaders().set("Content-Type", pType);
		pEx.sendResponseHeaders(pCode, pBody.length == 0 ? -1 : pBody.length);
		OutputStream out = pEx.getResponseBody();
		out.write(pBody);
		out.close();
	}

	private static byte[] readAll(InputStream pIn) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = pIn.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		return out.toByteArray();
	}
}
