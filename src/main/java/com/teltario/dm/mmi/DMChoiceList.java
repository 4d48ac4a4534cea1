/*
 * Shows a choice list from the device management library by logging each item, copying the items
 * and preselection flags into a dialog descriptor, and asking the service to open a single or
 * multiple choice dialog; OK is returned once that request is posted, before the user picks
 * anything.
 */
package com.teltario.dm.mmi;

import com.teltario.dm.DMService;
import com.teltario.dm.UIAlertParaDescriptor;
import com.teltario.dm.util.DMLog;
import com.teltario.dmlib.vdm.MmiChoiceList;
import com.teltario.dmlib.vdm.MmiObserver;
import com.teltario.dmlib.vdm.MmiResult;
import com.teltario.dmlib.vdm.MmiViewContext;

public class DMChoiceList extends DMMMIView implements MmiChoiceList {

    public DMChoiceList(MmiObserver pObserver,DMService pService) {
        super(pObserver,pService);
    }

    @Override
    public MmiResult display(MmiViewContext pContext, String[] pItems, int pBitflags, boolean pIsMultipleSelection) {
        DMLog.logI("vDM Client", "MyChoiceList.display\t mulitple = "+ pItems);
        for (int i = 0 ; i < pItems.length ; i++) {
            String str = " ";
            // Bit i of pBitflags marks item i as preselected, so flags 0b101 star items 0 and 2;
            // an index of 32 or more wraps, because an int shift uses only the low five bits.
            if ( (( 1 << i) & pBitflags )!= 0 ) {
                str="*";
            }
            DMLog.logI("vDM Client", "| "+ str +i+ pItems[i]);
        }
        UIAlertParaDescriptor paraDescriptor = setupUIAlertParaDescriptor(pContext);

        paraDescriptor.mChoiceOptions = pItems;
        paraDescriptor.mChoicedFlag = pBitflags;

        if ( pIsMultipleSelection ) {
            // Multiple choice List
            notifyDMServiceShowUIAlertDialog(paraDescriptor, DMService.DialogId.UI_ALERT_MULTIPLE_CHOICE);
        } else {
            // Single choice List
            notifyDMServiceShowUIAlertDialog(paraDescriptor, DMService.DialogId.UI_ALERT_SINGLE_CHOICE);
        }
        return MmiResult.OK;
    }

}
