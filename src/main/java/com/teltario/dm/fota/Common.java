/*
 * Shared constants: the HMAC key bytes UnPack uses and the priority levels.
 */
package com.teltario.dm.fota;

public class Common{
	public static final byte [] KEY = "com.teltario.dm.fota".getBytes();
	
	public enum priority{
		Normal,
		Priority,
		Critical,
	}
}
