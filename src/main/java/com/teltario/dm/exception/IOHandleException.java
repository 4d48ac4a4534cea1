/*
 * Checked exception with an optional detail message; the no-argument form leaves the message null.
 */
package com.teltario.dm.exception;

public class IOHandleException  extends Exception {

	private static final long serialVersionUID = -2951666194185396831L;
	public IOHandleException() {}  
    
    public IOHandleException(String detailMessage) {  
        super(detailMessage);  
    }  
}
