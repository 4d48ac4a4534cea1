/*
 * Public mutable holder passed to each view's display; the constructor stores its arguments
 * unchanged.
 */
package com.teltario.dmlib.vdm;

/**
 * Text and display times (seconds) of a UI alert.
 */
public class MmiViewContext {
	public String displayText;
	public String displayTitle;
	public int minDT;
	public int maxDT;

	public MmiViewContext(String pDisplayText, String pDisplayTitle, int pMinDT, int pMaxDT) {
		displayText = pDisplayText;
		displayTitle = pDisplayTitle;
		minDT = pMinDT;
		maxDT = pMaxDT;
	}
}
