/*
 * Checked exception that only carries a caller-supplied error message.
 */
package com.teltario.dm.exception;

public class DMInvalidException  extends Exception{
	private static final long serialVersionUID = 1L;

	public DMInvalidException(String error){
		super(error);
	}
}
