/*
 * Log levels passed through setDefaultLogLevel to DMLog.setLevel.
 */
package com.teltario.dmlib.vdm;

public enum VdmLogLevel {
	DEBUG, INFO, ERROR
}
