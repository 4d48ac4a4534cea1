/*
 * Runs one DM session on the caller's thread. run reports STARTED and then calls exchange, which
 * reads the account, server address, device id and client AppAuth from the DM tree. exchange then
 * loops, posting a message built by message and passing each command of the parsed reply through
 * handle and run, until a reply holds only Status, Results and Final. Those two methods change the
 * shared mTree and collect the Status and Results elements that become the next package. cancel
 * may come from another thread: the loop checks mCancelled before each post, and a UI alert that
 * is waiting is woken through mWaiting. However the session ends, run saves the tree and reports
 * COMPLETE or ABORTED.
 */
package com.teltario.dmlib.vdm;

import com.teltario.dmlib.syncml.dm.DMMmiObserver;
import com.teltario.dmlib.syncml.dm.message.Element;
import com.teltario.dmlib.syncml.dm.message.description.Item;
import com.teltario.dmlib.syncml.dm.message.description.Meta;
import com.teltario.dmlib.syncml.message.common.Source;
import com.teltario.dmlib.syncml.message.common.Target;
import com.teltario.dmlib.tree.DMNode;
import com.teltario.dmlib.tree.DMTree;
import com.teltario.dmlib.tree.Interior;
import com.teltario.dmlib.util.DMLog;
import com.teltario.dmlib.util.HexDump;
import com.teltario.dmlib.vdm.SessionStateObserver.SessionErrCode;
import com.teltario.dmlib.vdm.SessionStateObserver.SessionState;
import com.teltario.dmlib.vdm.SessionStateObserver.SessionType;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Date;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Base64;
import org.apache.commons.codec.binary.Hex;
import org.xmlpull.v1.XmlPullParserException;

/**
 * One SyncML DM 1.2 session with the server of a DM account: package 1, then one exchange for
 * each server package until the server sends nothing that needs an answer.
 */
class DMSession implements VdmEngine.Cancellable {
	private static final String TAG = "DMSession";
	/**
	 * Alert Data values; ALERT_GENERIC tags the generic alert of a report session and
	 * ALERT_SESSION_ABORT tags the message sent on cancel.
	 */
	static final String ALERT_CLIENT_INITIATED = "1201";
	static final String ALERT_SERVER_INITIATED = "1200";
	private static final String ALERT_GENERIC = "1226";
	private static final String ALERT_SESSION_ABORT = "1223";

	/** The end of a session with an error code. */
	static class SessionError extends Exception {
		/**
		 * The code that run reports to the observers in place of its default ERROR_PARSE.
		 */
		final SessionErrCode mCode;

		SessionError(SessionErrCode pCode, String pMsg) {
			super(pMsg);
			mCode = pCode;
		}
	}

	private final VdmEngine mEngine;
	final String mServerId;
	private final String mAlertCode;
	private final String mSessionId;
	private final String mCorrelator;
	private final Item mGenericAlert;
	private final SessionInitiator mInit;
	/**
	 * Written by cancel from any thread and read by the exchange loop and by waitFor, hence
	 * volatile.
	 */
	private volatile boolean mCancelled;
	/**
	 * The observer of the UI alert being waited on, so that cancel can wake it; null when nothing
	 * waits.
	 */
	private volatile DMMmiObserver mWaiting;
	/**
	 * Loaded at the start of exchange; run saves it only if it was loaded.
	 */
	private DMTree mTree;
	/**
	 * Where messages go: first the Addr of the account's first AppAddr child, then any RespURI the
	 * server sends, which replaces it for all later messages.
	 */
	private String mUrl;
	private String mDevId;
	/**
	 * URI of the AppAuth node whose credentials go into every SyncHdr; when it is null, no Cred is
	 * sent.
	 */
	private String mClientAuthUri;
	/**
	 * Both counters are incremented before use, so the first message and the first command both
	 * get id 1, and neither ever resets during the session.
	 */
	private int mMsgId;
	private int mCmdId;
	/**
	 * MsgID of the last server message, used as the MsgRef of every Status and Results sent in
	 * reply to it.
	 */
	private String mServerMsgId;

	DMSession(VdmEngine pEngine, String pServerId, String pAlertCode, String pSessionId, String pCorrelator,
			Item pGenericAlert, SessionInitiator pInit) {
		mEngine = pEngine;
		mServerId = pServerId;
		mAlertCode = pAlertCode;
		mSessionId = pSessionId;
		mCorrelator = pCorrelator;
		mGenericAlert = pGenericAlert;
		mInit = pInit;
	}

	/**
	 * Sets the flag first, then reads mWaiting once into a local, so that waitFor clearing it at
	 * the same moment cannot turn it null between the check and the call.
	 */
	public void cancel() {
		mCancelled = true;
		DMMmiObserver waiting = mWaiting;
		if (waiting != null)
			waiting.notifyCancelEvent();
	}

	/**
	 * result starts at ERROR_PARSE, so a RuntimeException ends the session as ABORTED with that
	 * code, while a SessionError brings its own code.
	 */
	void run() {
		mEngine.notifyObservers(SessionType.DM, SessionState.STARTED, SessionErrCode.ERROR_CODE_OK, mInit);
		SessionErrCode result = SessionErrCode.ERROR_PARSE;
		try {
			exchange();
			result = SessionErrCode.ERROR_CODE_OK;
		} catch (SessionError e) {
			result = e.mCode;
			logConnError(e.getMessage());
		} catch (RuntimeException e) {
			// a server message the session cannot follow
			DMLog.logException(e);
			logConnError(e.toString());
		} finally {
			// whatever goes wrong, the session ends and the observers are told
			try {
				// The tree is saved even after an abort, which keeps any changes that commands
				// already made; a failed save turns even a finished session into ABORTED with
				// ERROR_PARSE.
				if (mTree != null)
					mTree.writeToPersistentStorage();
			} catch (VdmException | RuntimeException e) {
				DMLog.logException(e);
				result = SessionErrCode.ERROR_PARSE;
			}
			mEngine.notifyObservers(SessionType.DM,
					result == SessionErrCode.ERROR_CODE_OK ? SessionState.COMPLETE : SessionState.ABORTED, result, mInit);
		}
	}

	/** Appends a line (time, server address, error) to the connection error log. */
	private void logConnError(String pError) {
		// An IOException from the storage is only logged, so the end of the session is still
		// reported.
		DMLog.logE(TAG, "session aborted: " + pError);
		try {
			OutputStream out = VdmEngine.getStorage().openOutputStream(PLStorage.ItemType.CONN_ERROR,
					PLStorage.AccessMode.APPEND);
			// mUrl may still be null when no address was found, and then it prints as null.
			out.write((new Date() + " " + mUrl + " " + pError + "\n").getBytes());
			out.close();
		} catch (IOException e) {
			DMLog.logException(e);
		}
	}

	/** The URI of the DM 1.2 account whose ServerID is pServerId, the first account for null. */
	static String findAccount(DMTree pTree, String pServerId) {
		// The children of the root node are read as one slash-separated string of names. With root
		// R holding "a/b", a null pServerId gives R/a, and a ServerID that matches only under b
		// gives R/b.
		String root = VdmConfig.getInstance().getDmAccConfiguration().dm12root;
		// No tree, or a root that is not an interior node, means there is no account.
		if (pTree == null || !(pTree.getDMNode(root) instanceof Interior))
			return null;
		try {
			for (String name : pTree.getStringValue(root).split("/")) {
				// Empty names, which come from leading or doubled slashes, are skipped.
				if (name.length() > 0 && (pServerId == null
						|| pServerId.equals(value(pTree, root + "/" + name + "/ServerID"))))
					return root + "/" + name;
			}
		} catch (VdmException e) {
			DMLog.logException(e);
		}
		return null;
	}

	/** The value of a node, null when there is none. */
	static String value(DMTree pTree, String pUri) {
		try {
			// Checking for the node first makes a missing node give null without a lookup error; a
			// failed read also gives null, so callers cannot tell the two apart.
			return pTree.getDMNode(pUri) == null ? null : pTree.getStringValue(pUri);
		} catch (VdmException e) {
			return null;
		}
	}

	/** The first child of an interior node, null when there is none. */
	private String firstChild(String pUri) {
		// The first child is the first name in the stored child list, not the first by any sort
		// order.
		ArrayList<String> names = childNames(pUri);
		return names.isEmpty() ? null : pUri + "/" + names.get(0);
	}

	/**
	 * Reads the account settings, sends package 1 and keeps answering until the server sends no
	 * command; it throws SessionError for a missing account or address, a cancel, too many
	 * challenges, or a reply without header or body.
	 */
	private void exchange() throws SessionError {
		mTree = DMTree.getDMTree();
		String account = findAccount(mTree, mServerId);
		if (account == null)
			throw new SessionError(SessionErrCode.ERROR_BAD_URL, "no DM account for " + mServerId);
		String addr = firstChild(account + "/AppAddr");
		mUrl = addr == null ? null : value(mTree, addr + "/Addr");
		mDevId = value(mTree, "./DevInfo/DevId");
		// The first AppAuth child is the default; any child whose AAuthLevel is CLCRED replaces
		// it, and the last such child wins.
		String auth = firstChild(account + "/AppAuth");
		for (String child : childNames(account + "/AppAuth")) {
			if ("CLCRED".equals(value(mTree, account + "/AppAuth/" + child + "/AAuthLevel")))
				auth = account + "/AppAuth/" + child;
		}
		mClientAuthUri = auth;
		// Checked only after all settings are read, so the error can name the account.
		if (mUrl == null || mUrl.length() == 0)
			throw new SessionError(SessionErrCode.ERROR_BAD_URL, "no server address in " + account);

		// Package 1 holds the session's Alert, the DevInfo Replace and, for a report session, a
		// generic alert carrying the correlator and the item.
		ArrayList<Element> commands = new ArrayList<Element>();
		commands.add(command("Alert").add("Data", mAlertCode));
		commands.add(devInfo());
		if (mGenericAlert != null)
			commands.add(command("Alert").add("Data", ALERT_GENERIC).add("Correlator", mCorrelator).add(mGenericAlert));
		// firstPackage stays true until a reply passes authentication; challenges counts 401 and
		// 407 replies over the whole session.
		boolean firstPackage = true;
		int challenges = 0;
		while (true) {
			// Checked once per round trip. On cancel, the pending commands go out with an abort
			// Alert appended, a failure of that post is only logged, and the session ends as
			// ERROR_CANCELLED.
			if (mCancelled) {
				commands.add(command("Alert").add("Data", ALERT_SESSION_ABORT));
				try {
					post(message(commands));
				} catch (SessionError e) {
					DMLog.logException(e);
				}
				throw new SessionError(SessionErrCode.ERROR_CANCELLED, "cancelled");
			}
			// After a challenge the same command list is sent again, but message rebuilds the
			// header, so the new MsgID and a Cred made from the nonce just stored go with it.
			Element reply = post(message(commands));
			Element header = reply.child("SyncHdr");
			Element body = reply.child("SyncBody");
			if (header == null || body == null)
				throw new SessionError(SessionErrCode.ERROR_PARSE, "no SyncHdr or SyncBody");
			mServerMsgId = header.text("MsgID");
			// A RespURI applies to this round's answer and to every later message.
			if (header.text("RespURI") != null)
				mUrl = header.text("RespURI");
			String headerStatus = null;
			// The header status is the Data of the Status whose CmdRef is 0; if there are several,
			// the last one counts.
			for (Element status : body.all(Element.class)) {
				if ("Status".equals(status.mName) && "0".equals(status.text("CmdRef")))
					headerStatus = status.text("Data");
			}
			// Only 401 and 407 count as a challenge; any other header status lets the session
			// continue.
			boolean challenged = "401".equals(headerStatus) || "407".equals(headerStatus);
			// The server's next nonce is kept from every message, or only from a challenge.
			for (Element status : body.all(Element.class)) {
				Element chal = "Status".equals(status.mName) ? status.child("Chal") : null;
				if (chal != null && chal.all(Meta.class).size() > 0
						&& (challenged || VdmConfig.getInstance().getIsClientNoncePerMessage()))
					storeNonce(chal.all(Meta.class).get(0).get("NextNonce"));
			}
			if (challenged) {
				// The counter is incremented before the package check is made. With challenges at
				// 0 and then 1, the message is sent again; at 2 the session fails. On package 1, a
				// new send needs getAllowChallengeWithPkg1, otherwise the first challenge fails.
				if (challenges++ < 2 && (!firstPackage || VdmConfig.getInstance().getAllowChallengeWithPkg1()))
					continue;
				throw new SessionError(SessionErrCode.ERROR_AUTHENTICATION, "authentication failed " + headerStatus);
			}
			// From here on the server has accepted the client, so later challenges can be answered
			// on any package.
			firstPackage = false;
			ArrayList<Element> answers = new ArrayList<Element>();
			// Every answer package opens with status 200 for the server's header, referring to the
			// device id and the current URL.
			answers.add(status("SyncHdr", "0", "200").add("TargetRef", mDevId).add("SourceRef", mUrl));
			boolean needAnswer = false;
			// Every element other than Status, Results and Final is treated as a command to run;
			// Status and Results elements get no answer.
			for (Element cmd : body.all(Element.class)) {
				if (!"Status".equals(cmd.mName) && !"Results".equals(cmd.mName) && !"Final".equals(cmd.mName)) {
					needAnswer = true;
					handle(cmd, answers);
				}
			}
			// A reply without commands ends the session normally; the answers built so far hold
			// only the header status and are not sent.
			if (!needAnswer)
				return;
			// The answers become the next package; mCmdId keeps counting across packages.
			commands = answers;
		}
	}

	/**
	 * Names of a node's children, taken from its slash-separated value with empty names dropped; a
	 * missing node gives an empty list, never null.
	 */
	private ArrayList<String> childNames(String pUri) {
		ArrayList<String> names = new ArrayList<String>();
		String children = value(mTree, pUri);
		if (children != null) {
			for (String name : children.split("/")) {
				if (name.length() > 0)
					names.add(name);
			}
		}
		return names;
	}

	private Element command(String pName) {
		// Package 1's Alert and Replace take CmdIDs 1 and 2, so the next command built gets 3.
		return new Element(pName).add("CmdID", Integer.toString(++mCmdId));
	}

	private Element status(String pCmdName, String pCmdRef, String pCode) {
		// MsgRef is always the latest server MsgID, so a status must be built in the same round as
		// the server message it answers.
		return command("Status").add("MsgRef", mServerMsgId).add("CmdRef", pCmdRef).add("Cmd", pCmdName)
				.add("Data", pCode);
	}

	/** Replace of the ./DevInfo leaves, sent in package 1. */
	private Element devInfo() {
		// Only leaf children are sent, each marked Format chr whatever format it is stored with;
		// interior children are skipped.
		Element replace = command("Replace");
		for (String name : childNames("./DevInfo")) {
			String uri = "./DevInfo/" + name;
			if (mTree.getDMNode(uri) instanceof Interior)
				continue;
			Item item = new Item();
			item.setSource(new Source(uri));
			item.setMeta(new Meta().set("Format", "chr"));
			item.setData(value(mTree, uri));
			replace.add(item);
		}
		return replace;
	}

	private Element message(ArrayList<Element> pCommands) {
		// Incremented for every message, resends included. The header carries Target mUrl, Source
		// mDevId, the Cred and MaxMsgSize from the config, and every message ends with Final.
		mMsgId++;
		Element header = new Element("SyncHdr").add("VerDTD", "1.2").add("VerProto", "DM/1.2")
				.add("SessionID", mSessionId).add("MsgID", Integer.toString(mMsgId)).add(new Target(mUrl))
				.add(new Source(mDevId)).add(credential())
				.add(new Meta().set("MaxMsgSize", Integer.toString(VdmConfig.getInstance().getMaxMsgSize())));
		Element body = new Element("SyncBody");
		for (Element cmd : pCommands) {
			body.add(cmd);
		}
		body.add(new Element("Final"));
		return new Element("SyncML").add(header).add(body);
	}

	/** The Cred of the client's AppAuth: MD5 digest for DIGEST, basic otherwise. */
	private Element credential() {
		// Without an AppAuth node this returns null, and message passes that null to add.
		if (mClientAuthUri == null)
			return null;
		String name = value(mTree, mClientAuthUri + "/AAuthName");
		String secret = value(mTree, mClientAuthUri + "/AAuthSecret");
		String nonce = value(mTree, mClientAuthUri + "/AAuthData");
		// An AAuthType of DIGEST, in any case, selects MD5; any other value, or none, selects
		// basic.
		boolean md5 = "DIGEST".equalsIgnoreCase(value(mTree, mClientAuthUri + "/AAuthType"));
		// The nonce is stored as hex text, so binValue turns it back into bytes before it is
		// hashed.
		String data = md5 ? md5Credential(name, secret, binValue(nonce)) : basicCredential(name, secret);
		return new Element("Cred").add(new Meta().set("Format", "b64")
				.set("Type", md5 ? "syncml:auth-md5" : "syncml:auth-basic")).add("Data", data);
	}

	static String basicCredential(String pName, String pSecret) {
		// A null name or secret appears as the text null, following Java string concatenation.
		return new String(Base64.encodeBase64((pName + ":" + pSecret).getBytes(StandardCharsets.UTF_8)));
	}

	/** The bytes of a bin leaf, which the tree keeps as HexDump text. */
	private static byte[] binValue(String pHex) {
		// A null value gives an empty nonce, and "0A1B" gives the bytes 0x0A 0x1B; text that is
		// not valid hex is used as its raw ISO-8859-1 bytes instead.
		try {
			return pHex == null ? new byte[0] : Hex.decodeHex(pHex);
		} catch (DecoderException e) {
			DMLog.logException(e);
			return pHex.getBytes(StandardCharsets.ISO_8859_1);
		}
	}

	/** b64(md5(b64(md5(name:secret)):nonce)) */
	static String md5Credential(String pName, String pSecret, byte[] pNonce) {
		try {
			// One MessageDigest serves both passes, because digest resets it. The inner hash is
			// Base64-encoded before the second pass, and the nonce is appended as raw bytes.
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			byte[] inner = Base64.encodeBase64(md5.digest((pName + ":" + pSecret).getBytes(StandardCharsets.UTF_8)));
			md5.update(inner);
			md5.update((byte) ':');
			md5.update(pNonce);
			return new String(Base64.encodeBase64(md5.digest()));
		} catch (NoSuchAlgorithmException e) {
			// Java platforms must provide MD5, so its absence is turned into an unchecked error.
			throw new IllegalStateException(e);
		}
	}

	/** Keeps the server's next nonce (Base64) in the client AppAuth's AAuthData, as bin values are kept. */
	private void storeNonce(String pNextNonce) {
		// The nonce is written through onWrite so that the node's own write handling applies.
		// Base64 "AQI=" decodes to bytes 01 02 and is stored as "0102". A missing AAuthData node,
		// or a failed write, leaves the old nonce in place.
		if (pNextNonce == null || mClientAuthUri == null)
			return;
		DMNode node = mTree.getDMNode(mClientAuthUri + "/AAuthData");
		try {
			if (node != null)
				node.onWrite(HexDump.dumpHexString(Base64.decodeBase64(pNextNonce.getBytes())));
		} catch (VdmException e) {
			DMLog.logException(e);
		}
	}

	/** Sends a message and reads the server's answer in the encoding the server chose. */
	private Element post(Element pMessage) throws SessionError {
		// The request encoding comes from the config, but the reply is parsed according to its own
		// Content-Type, so the server may answer in either encoding.
		boolean wbxml = VdmConfig.getInstance().getEncodeWBXMLMsg();
		DMLog.logD(TAG, "send " + pMessage);
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(mUrl).openConnection();
			conn.setDoOutput(true);
			// The limits are 30 s to connect and 60 s per read; a timeout surfaces as an
			// IOException and so as ERROR_COMMUNICATION.
			conn.setConnectTimeout(30000);
			conn.setReadTimeout(60000);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/vnd.syncml.dm+" + (wbxml ? "wbxml" : "xml"));
			conn.setRequestProperty("Accept", "application/vnd.syncml.dm+wbxml, application/vnd.syncml.dm+xml");
			byte[] data = wbxml ? pMessage.toWbxmlDocument() : pMessage.toString().getBytes(StandardCharsets.UTF_8);
			OutputStream out = conn.getOutputStream();
			out.write(data);
			out.close();
			int code = conn.getResponseCode();
			// Any HTTP status other than 200 ends the session as a communication error.
			if (code != HttpURLConnection.HTTP_OK)
				throw new SessionError(SessionErrCode.ERROR_COMMUNICATION, "HTTP " + code);
			String type = conn.getContentType();
			byte[] reply = readAll(conn.getInputStream());
			conn.disconnect();
			// A Content-Type containing wbxml selects the WBXML parser; a missing Content-Type
			// means XML.
			Element message = Element.parse(reply, type != null && type.contains("wbxml"));
			DMLog.logD(TAG, "received " + message);
			return message;
		} catch (IOException e) {
			throw new SessionError(SessionErrCode.ERROR_COMMUNICATION, e.toString());
		} catch (XmlPullParserException e) {
			throw new SessionError(SessionErrCode.ERROR_PARSE, e.toString());
		}
	}

	/**
	 * Reads the stream to its end in 8 KB chunks into memory and closes it; FumoJobs uses it as
	 * well.
	 */
	static byte[] readAll(InputStream pIn) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[8192];
		int n;
		while ((n = pIn.read(buf)) > 0) {
			out.write(buf, 0, n);
		}
		pIn.close();
		return out.toByteArray();
	}

	/** Runs one server command and adds its Status (and Results) to pAnswers. */
	private void handle(Element pCmd, ArrayList<Element> pAnswers) {
		String cmdId = pCmd.text("CmdID");
		if ("Sequence".equals(pCmd.mName) || "Atomic".equals(pCmd.mName)) {
			pAnswers.add(status(pCmd.mName, cmdId, "200"));
			for (Element child : pCmd.all(Element.class)) {
				// CmdID, Meta and NoResp children of a container are not commands; every other
				// child is handled, with Atomic treated the same as Sequence.
				if (!"CmdID".equals(child.mName) && !"Meta".equals(child.mName) && !"NoResp".equals(child.mName))
					handle(child, pAnswers);
			}
			return;
		}
		if ("Alert".equals(pCmd.mName)) {
			Element status = status("Alert", cmdId, "200");
			try {
				// UIAlert may block on the user through waitFor; if it throws, the prepared status
				// is changed to 500 and still sent.
				UIAlert.run(this, pCmd, status);
			} catch (RuntimeException e) {
				DMLog.logException(e);
				status.child("Data").mText = "500";
			}
			pAnswers.add(status);
			return;
		}
		for (Item item : pCmd.all(Item.class)) {
			String uri = item.getTarget() == null ? null : item.getTarget().getLocURI();
			String code;
			// The position is taken before run so that the Status lands in front of any Results
			// that run adds. For example, with 3 answers, a Get adds its Results at index 3, then
			// the Status is inserted at 3 and the Results move to 4.
			int at = pAnswers.size();
			try {
				code = run(pCmd, item, uri, pAnswers);
			} catch (VdmException e) {
				DMLog.logException(e);
				// A VdmException's own positive error code becomes the status; zero or a negative
				// code becomes 500.
				code = e.getError() > 0 ? Integer.toString(e.getError()) : "500";
			} catch (RuntimeException e) {
				// a handler that fails: the command gets "command failed", the session goes on
				DMLog.logException(e);
				code = "500";
			}
			pAnswers.add(at, status(pCmd.mName, cmdId, code).add("TargetRef", uri));
		}
	}

	/** Runs a command on one item and returns its status code. */
	private String run(Element pCmd, Item pItem, String pUri, ArrayList<Element> pAnswers) throws VdmException {
		DMNode node = mTree.getDMNode(pUri);
		String format = pItem.getMeta() == null ? null : pItem.getMeta().get("Format");
		String type = pItem.getMeta() == null ? null : pItem.getMeta().get("Type");
		if ("Add".equals(pCmd.mName)) {
			if (node != null)
				return "418";
			// Format node adds an interior node; any other format adds a leaf whose value is the
			// item's text as bytes, or empty when there is none.
			if ("node".equals(format))
				mTree.addInteriorNode(pUri, type);
			else
				mTree.addLeafNode(pUri, format, type, pItem.getData() == null ? new byte[0] : pItem.getData().getBytes());
			if (mTree.getDMNode(pUri) == null)
				return "500";
			// Walks up from the new node's parent and calls only the nearest ancestor that has an
			// add handler. For example, when ./A/B/C is added and only ./A has a handler, ./A/B is
			// checked first and skipped, then ./A's handler is called with the new node's URI.
			for (DMNode parent = mTree.getDMNode(pUri.substring(0, pUri.lastIndexOf('/'))); parent != null;
					parent = parent.mParent == null ? null : mTree.getDMNode(parent.mParent)) {
				if (parent.getAddHandler() != null) {
					parent.getAddHandler().onAdd(mTree.getDMNode(pUri).getUri());
					break;
				}
			}
			return "200";
		}
		if (node == null)
			return "404";
		if ("Get".equals(pCmd.mName)) {
			// Answers with a Results command carrying the node's value, its type and its format:
			// node for interior nodes, chr for a leaf without a format.
			Item result = new Item();
			result.setSource(new Source(pUri));
			boolean interior = node instanceof Interior;
			result.setMeta(new Meta().set("Format", interior ? "node" : node.mFormat == null ? "chr" : node.mFormat)
					.set("Type", interior ? null : node.mType));
			result.setData(node.onRead());
			pAnswers.add(command("Results").add("MsgRef", mServerMsgId).add("CmdRef", pCmd.text("CmdID"))
					.add(result));
			return "200";
		}
		if ("Replace".equals(pCmd.mName)) {
			if (node instanceof Interior)
				return "405";
			// The value is written first, and the format and type change only when the item
			// supplies them; a failing write leaves both unchanged.
			node.onWrite(pItem.getData() == null ? "" : pItem.getData());
			if (format != null)
				node.mFormat = format;
			if (type != null)
				node.mType = type;
			return "200";
		}
		if ("Delete".equals(pCmd.mName)) {
			// The delete handler gets the server's URI before the node leaves the tree; if it
			// throws, the node stays.
			if (node.getDelHandler() != null)
				node.getDelHandler().onDelete(pUri);
			mTree.deleteNode(node);
			return "200";
		}
		if ("Exec".equals(pCmd.mName)) {
			if (node.getExecHandler() == null)
				return "405";
			// The handler's int is sent as the Exec status; the command's Correlator is passed
			// along, and FumoJobs.report takes a correlator for the later generic alert.
			return Integer.toString(node.getExecHandler().execute(node.getUri(), pItem.getData(),
					pCmd.text("Correlator")));
		}
		return "406";
	}

	/** Waits up to pMillis (0: without limit) for the answer to the UI alert shown. */
	DMMmiObserver.Event waitFor(DMMmiObserver pObserver, long pMillis) {
		mWaiting = pObserver;
		try {
			if (mCancelled)
				pObserver.notifyCancelEvent();
			return pObserver.await(pMillis);
		} catch (InterruptedException e) {
			return DMMmiObserver.Event.CANCEL;
		} finally {
			mWaiting = null;
		}
	}
}
