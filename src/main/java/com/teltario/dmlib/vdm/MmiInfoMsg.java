/*
 * Information view; closing it is reported through notifyInfoMsgClosed.
 */
package com.teltario.dmlib.vdm;

public interface MmiInfoMsg {
	enum InfoType {
		GENERIC
	}

	MmiResult display(MmiViewContext context, InfoType type);
}
