/*
 * Checked exception without a message; UnPack throws it when /data/dm cannot be created.
 */
package com.teltario.dm.exception;

public class PathNotCreateException  extends Exception {

	private static final long serialVersionUID = 1L;

	public PathNotCreateException() {
		super();
	}
}
