/*
 * Fills carrier placeholder tokens in node default values with device-specific Asus DM account
 * values. do_carrier_require finds the first of four tokens and swaps in the fixed server ID, the
 * upper-cased serial number, or a password derived from both. Passwords come from getSecretPW,
 * which joins its inputs with a fixed suffix, hashes them with MD5 and turns the Base64 digest
 * into letter-only text without padding.
 */
package com.teltario.dm.util;

import android.content.Context;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.codec.binary.Base64;

class AsusTreeReplacer extends TreeReplacer {
	/**
	 * Used as the server name and as one input to both derived passwords, so changing it changes
	 * all three substituted values.
	 */
	private String serverID = "AsusDMServer";
	
    public AsusTreeReplacer(Context pContext, int pResID) {
    	super(pContext, pResID);
    }

    /**
     * MD5 always yields 16 bytes, so the Base64 text here is always 24 characters ending in "==".
     */
    static private String getHash(String str) throws NoSuchAlgorithmException {
        MessageDigest messageDigest = MessageDigest.getInstance("MD5");
        messageDigest.update(str.getBytes());
        byte[] res = messageDigest.digest();
        return new String(Base64.encodeBase64(res));
    }
    
    /**
     * Two-argument form used by do_carrier_require; it supplies the fixed suffix to the
     * three-argument form.
     */
    static private String getSecretPW(String clientSerialNumber, String serverIDpw) {
        return getSecretPW(clientSerialNumber, serverIDpw, "YOUR_SECRET_SUFFIX");
    }

    // Base64 of the MD5 hash with '+' -> 'm', '/' -> 'f' and trailing padding removed
    private static String getSecretPW(String clientSerialNumber, String serverIDpw, String suffix) {
    	// Argument order matters: (serverID, serial) and (serial, serverID) concatenate to
    	// different strings, giving different server and client passwords. Example: the
    	// 24-character Base64 of the 16-byte digest drops its "==" below, leaving 22 characters.
    	String secret = clientSerialNumber + serverIDpw + suffix;
        try {
            secret = getHash(secret);
            secret = secret.replace("+","m").replace("/","f");
            return (secret.endsWith("==")) ? secret.substring(0, secret.length() -2) :
            	   (secret.endsWith("=") ? secret.substring(0, secret.length() -1) : secret);
        } catch (NoSuchAlgorithmException e) {
            // When no MD5 provider exists, the trace is printed and the method falls through to
            // return null.
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Only the first matching token in this chain is replaced, so a value holding both
     * Asus_ServerPW and Asus_Client_Name gets only the password. serialNumber is not declared in
     * this class, and a null input throws on contains.
     */
    @Override
    String do_carrier_require(String nodeDefaultValue) {
        String modifyNodeDfltVal = nodeDefaultValue;

    	if(nodeDefaultValue.contains("Asus_ServerPW")) {
            String dfltValue = getSecretPW(serverID, serialNumber.toUpperCase()); 
            modifyNodeDfltVal = modifyNodeDfltVal.replace("Asus_ServerPW", dfltValue);
        } else if (nodeDefaultValue.contains("Asus_Server_Name")) {
            String dfltValue = serverID;
            modifyNodeDfltVal = modifyNodeDfltVal.replace("Asus_Server_Name", dfltValue);
        } else if (nodeDefaultValue.contains("Asus_ClientPW")) {
            String dfltValue = getSecretPW(serialNumber.toUpperCase(), serverID);
            modifyNodeDfltVal = modifyNodeDfltVal.replace("Asus_ClientPW", dfltValue);
        } else if (nodeDefaultValue.contains("Asus_Client_Name")) {
            String dfltValue = serialNumber.toUpperCase();
            modifyNodeDfltVal = modifyNodeDfltVal.replace("Asus_Client_Name", dfltValue);
        }
    	
    	return modifyNodeDfltVal;
	}
}
