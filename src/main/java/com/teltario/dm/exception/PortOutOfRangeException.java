/*
 * Checked exception without a message, distinguished only by its type.
 */
package com.teltario.dm.exception;

public class PortOutOfRangeException extends Exception {

	private static final long serialVersionUID = 1L;
	
	public PortOutOfRangeException(){
		super();
	}

}
