/*
 * Turns raw bytes into hex text; DMSession keeps server nonces in the tree in this form.
 */
package com.teltario.dmlib.util;

public class HexDump {
	private static final char[] HEX = "0123456789ABCDEF".toCharArray();

	/** The bytes as upper-case hex text, two digits a byte. */
	public static String dumpHexString(byte[] pData) {
		StringBuilder sb = new StringBuilder(pData.length * 2);
		for (byte b : pData) {
			// The mask after the shift drops sign extension: byte -1 gives (-1 >> 4) & 0xF = 15,
			// so 'F' and never a negative index.
			sb.append(HEX[(b >> 4) & 0xF]).append(HEX[b & 0xF]);
		}
		return sb.toString();
	}
}
