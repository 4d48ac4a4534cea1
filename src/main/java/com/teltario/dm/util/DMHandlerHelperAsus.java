/*
 * Registers only the device version handlers, with no MMS or APN settings handlers, after the same
 * argument checks and state reset as DMHandlerHelper.registerHandlers.
 */
package com.teltario.dm.util;

import android.content.Context;

import com.teltario.dm.exception.DMInvalidException;
import com.teltario.dmlib.vdm.VdmTree;

public class DMHandlerHelperAsus extends DMHandlerHelperTMO {
    /**
     * Static, so it hides rather than overrides; callers must name this class to get the
     * version-only registration.
     */
    public static void registerHandlers(Context pContext, VdmTree pTree) throws DMInvalidException {
        if(pContext == null) {
            throw new DMInvalidException("when call DMTmoTreeHandlerHelper.registerHandlers, agr DMService is null");
        }
        if(pTree == null) {
            throw new DMInvalidException("when call DMTmoTreeHandlerHelper.registerHandlers, agr pTree is null");
        }
        mDMSInst = pContext;
        initDMHandlerHelper(mDMSInst, pTree);
        registerVersionCallback(pTree);
    }
}
