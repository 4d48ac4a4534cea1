/*
 * Text-input view set up by input type, echo, maximum length and default; the text reaches
 * notifyInputResult.
 */
package com.teltario.dmlib.vdm;

public interface MmiInputQuery {
	enum InputType {
		UNDEFINED, NUMERIC, ALPHANUMERIC, PHONE, IP_ADDRESS, DATE, TIME
	}

	enum EchoType {
		UNDEFINED, PLAIN, MASKED
	}

	MmiResult display(MmiViewContext context, InputType inputType, EchoType echoType, int maxLength,
			String defaultInput);
}
