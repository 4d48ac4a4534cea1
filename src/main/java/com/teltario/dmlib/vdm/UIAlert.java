/*
 * Shows a server UI alert (codes 1100 to 1104) through the MmiFactory dialogs and writes the
 * user's answer into the Status element the caller passes in. run parses the first item's options
 * into a MmiViewContext and the dialog settings. A display alert reads its MmiResult from the
 * dialog at once. The other alerts block in pSession.waitFor on a DMMmiObserver until the dialog
 * reports an event or the MAXDT timeout ends, and only an event of the expected kind counts as an
 * answer.
 */
package com.teltario.dmlib.vdm;

import com.teltario.dmlib.syncml.dm.DMMmiObserver;
import com.teltario.dmlib.syncml.dm.message.Element;
import com.teltario.dmlib.syncml.dm.message.description.Item;

import java.util.ArrayList;

/**
 * Server UI alerts 1100 display, 1101 confirm, 1102 input, 1103 single and 1104 multiple choice.
 * The first item holds the options (MINDT, MAXDT, DR, MAXLEN, IT, ET, and any other text, which
 * becomes the title), the second the text, the rest the choices.
 */
class UIAlert {
	/**
	 * Returns pStatus, with Data set to the answer code and any answer items added; an unknown
	 * code or fewer than two items leaves pStatus untouched.
	 */
	static Element run(DMSession pSession, Element pAlert, Element pStatus) {
		String code = pAlert.text("Data");
		ArrayList<Item> items = pAlert.all(Item.class);
		// The range check compares strings, which works for the four-digit codes 1100 to 1104.
		if (code == null || code.compareTo("1100") < 0 || code.compareTo("1104") > 0 || items.size() < 2)
			return pStatus;
		int minDT = 0, maxDT = 0, maxLen = 0;
		String dr = null, it = null, et = null;
		StringBuilder title = new StringBuilder();
		String options = items.get(0).getData();
		// The options are split on '&', so "MINDT=5&MAXDT=30&Hello" gives minDT 5, maxDT 30 and
		// the title "Hello"; a null first item parses like an empty one.
		for (String option : (options == null ? "" : options).split("&")) {
			// An option without '=' gets index -1 + 1 = 0, so value is then the whole option; it
			// only matters for title parts.
			String value = option.substring(option.indexOf('=') + 1);
			if (option.startsWith("MINDT="))
				minDT = Integer.parseInt(value);
			else if (option.startsWith("MAXDT="))
				maxDT = Integer.parseInt(value);
			else if (option.startsWith("MAXLEN="))
				maxLen = Integer.parseInt(value);
			else if (option.startsWith("DR="))
				dr = value;
			else if (option.startsWith("IT="))
				it = value;
			else if (option.startsWith("ET="))
				et = value;
			else if (option.length() > 0)
				title.append(title.length() > 0 ? "&" : "").append(option);
		}
		MmiViewContext context = new MmiViewContext(items.get(1).getData(), title.toString(), minDT, maxDT);
		MmiFactory factory = VdmEngine.getMmiFactory();
		DMMmiObserver observer = new DMMmiObserver(pAlert);
		if ("1100".equals(code)) {
			// The display dialog returns its result directly, so no waitFor is needed; anything
			// but OK is answered 214.
			MmiResult result = factory.createInfoMsgDlg(observer).display(context, MmiInfoMsg.InfoType.GENERIC);
			return answer(pStatus, result == MmiResult.OK ? "200" : "214");
		}
		if ("1101".equals(code)) {
			factory.createConfirmationDlg(observer).display(context, "1".equals(dr) ? MmiConfirmation.ConfirmCommand.YES
					: "0".equals(dr) ? MmiConfirmation.ConfirmCommand.NO : MmiConfirmation.ConfirmCommand.UNDEFINED);
			// MAXDT is in seconds and is passed in milliseconds, e.g. MAXDT=30 waits 30000.
			DMMmiObserver.Event event = pSession.waitFor(observer, maxDT * 1000L);
			// Only a CONFIRM event carries a decision: confirmed gives 200 and declined gives 304;
			// a timeout or any other event gives 214.
			if (event == DMMmiObserver.Event.CONFIRM)
				return answer(pStatus, observer.isConfirmed() ? "200" : "304");
			return answer(pStatus, "214");
		}
		if ("1102".equals(code)) {
			// IT picks the input type, ET "P" masks the echo and "T" shows it plainly, MAXLEN
			// limits the length and DR is the preset text.
			factory.createInputQueryDlg(observer).display(context, inputType(it),
					"P".equals(et) ? MmiInputQuery.EchoType.MASKED
							: "T".equals(et) ? MmiInputQuery.EchoType.PLAIN : MmiInputQuery.EchoType.UNDEFINED,
					maxLen, dr);
			if (pSession.waitFor(observer, maxDT * 1000L) != DMMmiObserver.Event.INPUT)
				return answer(pStatus, "214");
			// The user's text is sent back as one extra Item after the 200.
			return answer(pStatus, "200").add(data(observer.getInput()));
		}
		// Every item after the text is a choice, numbered from 1 in the order the server sent
		// them.
		String[] choices = new String[items.size() - 2];
		for (int i = 0; i < choices.length; i++) {
			choices[i] = items.get(i + 2).getData();
		}
		int defaults = 0;
		if (dr != null) {
			// DR lists the default choices separated by '-', each setting bit number-1; "1-3"
			// gives 1 | 4 = 5.
			for (String choice : dr.split("-")) {
				if (choice.length() > 0)
					defaults |= 1 << (Integer.parseInt(choice) - 1);
			}
		}
		// The last argument allows several choices only for 1104.
		factory.createChoiceListDlg(observer).display(context, choices, defaults, "1104".equals(code));
		if (pSession.waitFor(observer, maxDT * 1000L) != DMMmiObserver.Event.CHOICE)
			return answer(pStatus, "214");
		// The Status gets 200 first, then one Item per chosen entry; bitflags 5 gives the items
		// "1" and "3".
		answer(pStatus, "200");
		for (int i = 0; i < choices.length; i++) {
			if ((observer.getBitflags() & (1 << i)) != 0)
				pStatus.add(data(Integer.toString(i + 1)));
		}
		return pStatus;
	}

	/**
	 * Maps the IT letter to an InputType by position: "N" gives values()[1] and "T" gives
	 * values()[6], so this depends on the declaration order of InputType. Unknown or null letters
	 * give UNDEFINED.
	 */
	private static MmiInputQuery.InputType inputType(String pIt) {
		String[] codes = { "N", "A", "P", "I", "D", "T" };
		for (int i = 0; i < codes.length; i++) {
			if (codes[i].equals(pIt))
				return MmiInputQuery.InputType.values()[i + 1];
		}
		return MmiInputQuery.InputType.UNDEFINED;
	}

	/**
	 * Overwrites the Data text of the Status and returns the same element, so callers can chain
	 * add onto it.
	 */
	private static Element answer(Element pStatus, String pCode) {
		pStatus.child("Data").mText = pCode;
		return pStatus;
	}

	private static Item data(String pData) {
		Item item = new Item();
		item.setData(pData);
		return item;
	}
}
