/*
 * Shows an input query. It logs the request, copies the input type, echo type and default text
 * into a dialog descriptor, and picks the dialog by input type: date and time each get their own
 * dialog, and the other listed types share the text input dialog. OK is returned once the request
 * is posted.
 */
package com.teltario.dm.mmi;

import com.teltario.dm.DMService;
import com.teltario.dm.UIAlertParaDescriptor;
import com.teltario.dm.util.DMLog;
import com.teltario.dmlib.vdm.MmiInputQuery;
import com.teltario.dmlib.vdm.MmiObserver;
import com.teltario.dmlib.vdm.MmiResult;
import com.teltario.dmlib.vdm.MmiViewContext;

public class DMInputQuery extends DMMMIView implements MmiInputQuery {

    public DMInputQuery(MmiObserver pObserver, DMService pService) {
        super(pObserver, pService);
    }

    @Override
    public MmiResult display(MmiViewContext pContext, InputType pInputType, EchoType pEchoType, int pMaxLength, String pDefaultInput) {
        DMLog.logI("vDM Client", "========================================\n" +
            "MyInputQuery.display\t" +
            " input type = " + pInputType.toString() +
            " echo = " + pEchoType.toString() +
            " max len = " + pMaxLength +
            " default text = " + pDefaultInput+
            "\n========================================");

        UIAlertParaDescriptor paraDescriptor = setupUIAlertParaDescriptor(pContext);
        // Types travel as enum names such as "NUMERIC", so whatever reads the descriptor has to
        // match these exact strings.
        paraDescriptor.mInputType = pInputType.toString();
        paraDescriptor.mEchoType = pEchoType.toString();
        paraDescriptor.mDefaultInput = pDefaultInput;

        switch (pInputType) {
            // UNDEFINED falls through with the text types, so an unspecified type still gets the
            // plain input dialog.
            case UNDEFINED:
            case NUMERIC:
            case ALPHANUMERIC:
            case PHONE:
            case IP_ADDRESS:
                notifyDMServiceShowUIAlertDialog(paraDescriptor,DMService.DialogId.UI_ALERT_INPUT);
                break;
            case DATE:
                notifyDMServiceShowUIAlertDialog(paraDescriptor,DMService.DialogId.UI_ALERT_DATE_INPUT);
                break;
            case TIME:
                notifyDMServiceShowUIAlertDialog(paraDescriptor,DMService.DialogId.UI_ALERT_TIME_INPUT);
                break;
        }
        return MmiResult.OK;
    }
}
