/*
 * Supplies the library's MMI views. Each dialog method builds a new view bound to the given
 * observer and the shared service, and createProgress builds a progress reporter that posts
 * updates through the same service.
 */
package com.teltario.dm.mmi;

import android.widget.TextView;

import com.teltario.dm.DMService;
import com.teltario.dmlib.vdm.MmiChoiceList;
import com.teltario.dmlib.vdm.MmiConfirmation;
import com.teltario.dmlib.vdm.MmiFactory;
import com.teltario.dmlib.vdm.MmiInfoMsg;
import com.teltario.dmlib.vdm.MmiInputQuery;
import com.teltario.dmlib.vdm.MmiObserver;
import com.teltario.dmlib.vdm.MmiProgress;

public class DMMMIFactory implements MmiFactory {

    /**
     * Passed only to DMProgress; the dialog views never receive it.
     */
    TextView mTv;
    DMService mService = null;

    public DMMMIFactory(TextView pTv, DMService pService) {
        mTv = pTv;
        mService = pService;
    }

    @Override
    public MmiChoiceList createChoiceListDlg(MmiObserver pObserver) {
        return new DMChoiceList(pObserver,mService);
    }

    @Override
    public MmiConfirmation createConfirmationDlg(MmiObserver pObserver) {
        return new DMConfirmation(pObserver,mService);
    }

    @Override
    public MmiInfoMsg createInfoMsgDlg(MmiObserver pObserver) {
        return new DMInfoMesg(pObserver,mService);
    }

    @Override
    public MmiInputQuery createInputQueryDlg(MmiObserver pObserver) {
        return new DMInputQuery(pObserver,mService);
    }

    @Override
    public MmiProgress createProgress(int pTotal) {
        // The total and text view are passed along, but DMProgress keeps only the service.
        return new DMProgress(pTotal, mTv,mService);
    }
}
