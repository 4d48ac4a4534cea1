/*
 * Serializable header read from the front of an update package, recording each section's byte
 * length and expected HMAC plus version metadata. UnPack reads its package-private fields
 * directly, and toString renders them for logging.
 */
package com.teltario.dm.fota;

import java.io.Serializable;

public class Header implements Serializable{

	/**
	 * Must match the value in packages' serialized headers or deserialization fails.
	 */
	private static final long serialVersionUID = 3L;

	byte [] ua_sig;
	byte [] fs_sig;
	byte [] fw_sig;

	int ua_length = 0;
	int	fs_length = 0;
	int fw_length = 0;

	Common.priority 	fw_priority = Common.priority.Normal;

	String mSku;
	String mToVersion;
	String mFromVersion;
	
	boolean mForceUpdate;
	String mUpdatedImei;
	boolean mUserBuild;

	@Override
	public String toString() {
		return 
				"ua_sig: " + byteArraytoHex(ua_sig) + "\n" + 
				"fs_sig: " + byteArraytoHex(fs_sig) + "\n" + 
				"fw_sig: " + byteArraytoHex(fw_sig) + "\n" +
				"ua_length: " + ua_length + "\n" +
				"fs_length: " + fs_length + "\n" +
				"fw_length: " + fw_length + "\n" +
				"priority: " + fw_priority.toString() + "\n" +
				"sku: " + mSku + "\n" +
				"To Version: " + mToVersion + "\n"	+
				"From Version: " + mFromVersion + "\n" +
				"ForceUpdate: " + mForceUpdate;
	}
	
	/**
	 * Masks each nibble so negative bytes work: byte 0xAB (-85) gives -85>>4=-6, &0xF=10 'A', and
	 * -85&0xF=11 'B'.
	 */
	private String toHex(byte b) {
		String itemizedDigits = "0123456789ABCDEF";
		return ("" + itemizedDigits.charAt(b >> 4 & 0xF) + itemizedDigits.charAt(b & 0xF));
	}

	private String byteArraytoHex(byte[] bary){
        String result;
        
        // A null signature prints a fixed placeholder rather than failing.
        if(bary == null) {
        	result = "######### No Such File #########";
        } else {
        	StringBuilder sb = new StringBuilder();
        	for (int i = 0; i < bary.length; i++) {
        		sb.append(toHex(bary[i]));
        	}
        	result = sb.toString();
        }
        
        return result;
	}

}
