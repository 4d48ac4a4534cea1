/*
 * A VdmException thrown here stops DMSession from deleting the node.
 */
package com.teltario.dmlib.vdm;

/**
 * Called before the server deletes the node this handler is registered on.
 */
public interface NodeDeleteHandler {
	void onDelete(String uri) throws VdmException;
}
