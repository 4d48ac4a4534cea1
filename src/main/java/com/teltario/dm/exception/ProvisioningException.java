/*
 * Checked exception that carries only a caller-supplied message string.
 */
package com.teltario.dm.exception;

public class ProvisioningException extends Exception {

	private static final long serialVersionUID = 1L;
	public ProvisioningException(String string){
		super(string);
		
	}
}
