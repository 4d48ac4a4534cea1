/*
 * Shows a confirmation dialog: the default command is stored on the service, then a descriptor
 * built from the view context is posted as a UI_ALERT_CONFIRM dialog request.
 */
package com.teltario.dm.mmi;

import com.teltario.dm.DMService;
import com.teltario.dm.UIAlertParaDescriptor;
import com.teltario.dm.util.DMLog;
import com.teltario.dmlib.vdm.MmiConfirmation;
import com.teltario.dmlib.vdm.MmiObserver;
import com.teltario.dmlib.vdm.MmiResult;
import com.teltario.dmlib.vdm.MmiViewContext;

public class DMConfirmation extends DMMMIView implements MmiConfirmation {

    public DMConfirmation(MmiObserver pObserver, DMService pService) {
        super(pObserver,pService);
    }

    @Override
    public MmiResult display(MmiViewContext pContext, ConfirmCommand pDefaultCommand) {
        DMLog.logD(this, "MyConfirmation.display\t defaultCommand = " + pDefaultCommand.toString(),false);
        // Stored before the dialog request is posted, so the service already holds the default
        // when the dialog is handled.
        mService.setDefaultConfirmResult(pDefaultCommand);
        UIAlertParaDescriptor paraDescriptor = setupUIAlertParaDescriptor(pContext);

        notifyDMServiceShowUIAlertDialog(paraDescriptor, DMService.DialogId.UI_ALERT_CONFIRM);

        return MmiResult.OK;
    }
}
