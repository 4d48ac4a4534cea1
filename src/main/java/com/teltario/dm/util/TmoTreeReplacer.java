/*
 * Fills carrier placeholders in tree lines with a server ID and per-device credentials derived
 * from the serial number. The server ID is fixed in the constructor. Each password is the encoded
 * digest of two IDs joined with a constant suffix. The server password uses the server ID then the
 * serial, and the client password uses them in the opposite order.
 */
package com.teltario.dm.util;

import android.content.Context;

import com.teltario.dm.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Base64;

class TmoTreeReplacer extends TreeReplacer {
	/**
	 * Default server ID; the constructor switches it only for the treetmolab resource.
	 */
	private String serverID = "86636821";

	public TmoTreeReplacer(Context pContext, int resId) {
		super(pContext, resId);

		if (resId == R.raw.treetmolab) {
			serverID = "86636822";
		}
	}

	private static String getHash(String s) throws NoSuchAlgorithmException {

		MessageDigest digest = MessageDigest.getInstance("MD5");

		// getBytes uses the platform default charset.
		digest.update(s.getBytes());

		return new String(Base64.encodeBase64(digest.digest()));
	}

	// Base64 MD5 of the joined parts, with '+' -> 'm', '/' -> 'f' and padding stripped
	private static String getSecretPW(String id, String sn, String suffix) {
		String x = id + sn + suffix;
		String result = null;
		try {
			result = TmoTreeReplacer.getHash(x);
			result = result.replace("+", "m").replace("/", "f");
			if (result.endsWith("==")) {
				result = result.substring(0, result.length() - 2);
			} else if (result.endsWith("=")) {
				result = result.substring(0, result.length() - 1);
			}
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		return result;

	}

	private static String getSecretPW(String id, String sn) {
		return TmoTreeReplacer.getSecretPW(id, sn, "PASSWORD_SALT_PLACEHOLDER");
	}

	@Override
	String do_carrier_require(String content) {
		if (content.contains("TMO_ServerPW")) {
			content = content.replace("TMO_ServerPW",
					getSecretPW(serverID, serialNumber.toUpperCase()));
		} else if (content.contains("TMO_Server_Name")) {
			content = content.replace("TMO_Server_Name", this.serverID);
		} else if (content.contains("TMO_ClientPW")) {
			content = content.replace(
					"TMO_ClientPW",
					getSecretPW(serialNumber.toUpperCase(), serverID));
		} else if (content.contains("TMO_Client_Name")) {
			content = content.replace("TMO_Client_Name",
					serialNumber.toUpperCase());
		}
		return content;
	}

}
