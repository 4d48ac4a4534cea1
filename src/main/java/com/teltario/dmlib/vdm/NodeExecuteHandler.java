/*
 * DMSession sends the returned int as the Exec status and passes the command's Correlator.
 */
package com.teltario.dmlib.vdm;

/**
 * Runs a server Exec on the node this handler is registered on and returns the SyncML status.
 */
public interface NodeExecuteHandler {
	int execute(String uri, String data, String correlator) throws VdmException;
}
