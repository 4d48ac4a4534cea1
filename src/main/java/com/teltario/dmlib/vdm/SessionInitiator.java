/*
 * Identifies who started a session; DMSession passes it along with every state it reports.
 */
package com.teltario.dmlib.vdm;

public interface SessionInitiator {
	String getId();
}
