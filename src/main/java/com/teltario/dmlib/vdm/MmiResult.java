/*
 * Outcome of showing a dialog, as returned by each view's display method.
 */
package com.teltario.dmlib.vdm;

public enum MmiResult {
	OK, CANCEL
}
