/*
 * DMSession calls only the handler on the nearest ancestor, passing the new node's URI.
 */
package com.teltario.dmlib.vdm;

/**
 * Called after the server added a node below the node this handler is registered on.
 */
public interface NodeAddHandler {
	void onAdd(String uri) throws VdmException;
}
