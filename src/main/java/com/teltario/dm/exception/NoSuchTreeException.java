/*
 * Checked exception without a message; callers signal only through its type.
 */
package com.teltario.dm.exception;

public class NoSuchTreeException extends Exception {

	private static final long serialVersionUID = 1L;
	
	public NoSuchTreeException(){
		super();
	}

}
