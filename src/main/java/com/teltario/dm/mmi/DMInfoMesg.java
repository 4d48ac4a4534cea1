/*
 * Turns info messages into push notices rather than dialogs. Unless the registry says a notice is
 * already pending, the unescaped display text is stored in one of two ways: as a private XML file
 * when it parses into at least one translation, or as plain registry text when the title carries
 * the autolink marker. A service intent is then started to show it. Any other input, or any
 * exception, yields CANCEL, and displayFromNotice is the plain dialog path through the base
 * helpers.
 */
package com.teltario.dm.mmi;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.teltario.dm.DMCRegistryManager;
import com.teltario.dm.DMService;
import com.teltario.dm.UIAlertParaDescriptor;
import com.teltario.dm.util.DMLog;
import com.teltario.dm.util.DMUtils;
import com.teltario.dmlib.fumo.MultiTransParser;
import com.teltario.dmlib.vdm.MmiInfoMsg;
import com.teltario.dmlib.vdm.MmiObserver;
import com.teltario.dmlib.vdm.MmiResult;
import com.teltario.dmlib.vdm.MmiViewContext;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParserException;

public class DMInfoMesg extends DMMMIView implements MmiInfoMsg {

    private DMCRegistryManager mRegMgr;
    /**
     * Field initializers run after super() returns, so mService is already set by DMMMIView when
     * this is read.
     */
    private Context mContext = mService.getApplicationContext();

    public DMInfoMesg(MmiObserver pObserver, DMService pService) {
        super(pObserver, pService);
        mRegMgr = DMCRegistryManager.getInstance(pService);
    }

    @Override
    public MmiResult display(MmiViewContext pContext, InfoType pType) {
        // Only one notice is pending at a time: while the flag is set, display returns CANCEL and
        // leaves the stored notice untouched.
        if (!mRegMgr.getPushNoticeExist()) {
            try {
                String transXML = DMUtils.unescape(pContext.displayText);
                if (checkXMLDoc(transXML)) {// xml format
                    // MODE_PRIVATE replaces any earlier file content, and the title is read here
                    // as an ampersand-separated options string, not as display text.
                    FileOutputStream contentFileOut = mContext.openFileOutput("pushnotice_content.xml", Context.MODE_PRIVATE);
                    contentFileOut.write((transXML.getBytes()));
                    contentFileOut.close();
                    mRegMgr.setPushNoticeDisplayTime(pContext.minDT);
                    PushNoticeOptions pushNoticeOptions = new PushNoticeOptions(pContext.displayTitle);
                    mRegMgr.setPushNoticeAutoLink(pushNoticeOptions.autoLinkType);
                    mRegMgr.setUIAlertLockScreen(pushNoticeOptions.needLockScreen);
                    mRegMgr.setPushNoticeExist(true);
                    Intent i = new Intent("com.teltario.dm.DMService.showpushnotice");
                    mContext.startService(i);
                    return MmiResult.OK;
                } else if (!TextUtils.isEmpty(transXML) && pContext.displayTitle.indexOf("#ASUSAUTOLINK#") > -1) { // text format
                    // The part before the marker is the title and the part after must be an
                    // integer, so "News#ASUSAUTOLINK#2" gives title "News" and link type 2. A
                    // missing or non-numeric part throws, which the generic catch turns into
                    // CANCEL.
                    String[] titleControls = pContext.displayTitle.split("#ASUSAUTOLINK#");
                    String title = titleControls[0];
                    int autoLinkType = Integer.parseInt(titleControls[1]);
                    mRegMgr.setPushNoticeTitle(title);
                    mRegMgr.setPushNoticeAutoLink(autoLinkType);
                    // Each #BR# marker becomes a CRLF line break.
                    mRegMgr.setPushNoticeContent(transXML.replaceAll("#BR#", "\r\n"));
                    mRegMgr.setPushNoticeExist(true);
                    Intent i = new Intent("com.teltario.dm.DMService.showpushnotice");
                    mContext.startService(i);
                    return MmiResult.OK;
                }
            } catch (FileNotFoundException e) {
                DMLog.logD(this, "disp no pn msg file");
            } catch (IOException e) {
                DMLog.logD(this, "disp pn msg ioex");
            } catch (Exception e) {
                DMLog.logD(this, "disp pn msg ex");
            }
        }
        return MmiResult.CANCEL;
    }

    /**
     * Shows the text as a plain display dialog and does not touch the push notice registry.
     */
    public MmiResult displayFromNotice(MmiViewContext pContext, InfoType pType) {
        DMLog.logD(this, "MyInfoMsg.display\t InfoType = " + pType.toString(),false);

        UIAlertParaDescriptor paraDescriptor = setupUIAlertParaDescriptor(pContext);
        notifyDMServiceShowUIAlertDialog(paraDescriptor, DMService.DialogId.UI_ALERT_DISPLAY);

        return MmiResult.OK;
    }

    /**
     * Text counts as XML only if the parser returns at least one entry for the default locale
     * string, such as "en_US"; parse or read failures caught here give false.
     */
    private boolean checkXMLDoc(String xml) {
        Boolean result = false;
        try {
            InputStream inputStream = new ByteArrayInputStream(xml.getBytes());
            HashMap<String, String> targetTrans = MultiTransParser.parse(inputStream, Locale.getDefault().toString());
            if (targetTrans.size() > 0) {
                result = true;
            }
        } catch (XmlPullParserException e){
            DMLog.logD(this, "check pn msg xml fail");
        } catch (IOException e) {
            DMLog.logD(this, "check pn msg xml ioex");
        }
        return result;
    }

    /**
     * Parses options such as "AUTOLINK=2&LOCKSCREEN=1" into link type 2 and lock screen true;
     * unknown keys are ignored, null or empty input keeps 0 and false, and a later duplicate key
     * overwrites an earlier one.
     */
    private class PushNoticeOptions {

        int autoLinkType = 0;
        boolean needLockScreen = false;

        public PushNoticeOptions(String input) {
            if (input != null && !"".equals(input)) {
                String[] optParameters = input.split("&");
                int optParaLength = optParameters.length;
                for (int i = 0; i < optParaLength; i++) {
                    String tempOptParameter = optParameters[i];
                    if (tempOptParameter.startsWith("AUTOLINK=")) {
                        // Nine characters skip "AUTOLINK="; a non-numeric value throws
                        // NumberFormatException out of the constructor.
                        autoLinkType = Integer.parseInt(tempOptParameter.substring(9));
                    } else if (tempOptParameter.startsWith("LOCKSCREEN=")) {
                        needLockScreen = tempOptParameter.substring(11).equals("1");
                    }
                }
            }
        }
    }
}
