/*
 * Checked exception that can be built with or without a detail message string.
 */
package com.teltario.dm.exception;

public class UnsupportdTypeException  extends Exception {
	public UnsupportdTypeException(){
		super();
	}
	
	public UnsupportdTypeException(String MSG){
		super(MSG);
	}
	
	private static final long serialVersionUID = -2335776109254496357L;
}
