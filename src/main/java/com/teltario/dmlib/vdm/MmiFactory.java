/*
 * Each dialog is bound at creation to the MmiObserver that will receive its answer; progress takes
 * only the total.
 */
package com.teltario.dmlib.vdm;

/**
 * Creates the views the engine shows server UI alerts and download progress with.
 */
public interface MmiFactory {
	MmiChoiceList createChoiceListDlg(MmiObserver observer);

	MmiConfirmation createConfirmationDlg(MmiObserver observer);

	MmiInfoMsg createInfoMsgDlg(MmiObserver observer);

	MmiInputQuery createInputQueryDlg(MmiObserver observer);

	MmiProgress createProgress(int total);
}
