/*
 * Choice-list view; display shows the items and returns an MmiResult.
 */
package com.teltario.dmlib.vdm;

public interface MmiChoiceList {
	MmiResult display(MmiViewContext context, String[] items, int bitflags, boolean multiple);
}
