/*
 * Confirmation view whose answer goes to the MmiObserver it was created with.
 */
package com.teltario.dmlib.vdm;

public interface MmiConfirmation {
	/** The answer a confirmation gives when the user does not choose (DR option). */
	enum ConfirmCommand {
		UNDEFINED, NO, YES
	}

	MmiResult display(MmiViewContext context, ConfirmCommand defaultCommand);
}
