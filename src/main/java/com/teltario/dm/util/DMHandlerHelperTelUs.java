/*
 * Registers a reduced handler set on a VdmTree: ./SyncML, the MMS/APN slots, Email and version,
 * without the Con/Def_con leaves or DMAcc handlers that DMHandlerHelperTMO also registers, reusing
 * its static helpers and shared state.
 */
package com.teltario.dm.util;

import android.content.Context;

import com.teltario.dm.exception.DMInvalidException;
import com.teltario.dm.settings.MobileConnectionList;
import com.teltario.dmlib.vdm.VdmTree;

public class DMHandlerHelperTelUs extends DMHandlerHelperTMO {
	
	public static void registerHandlers(Context pContext,  VdmTree pTree) throws  DMInvalidException{

    	if(pContext == null){
    		throw new DMInvalidException("when call DMTmoTreeHandlerHelper.registerHandlers, agr DMService is null");
    	}
    	
    	if(pTree == null){
    		throw new DMInvalidException("when call DMTmoTreeHandlerHelper.registerHandlers, agr pTree is null");
    	}
    	
    	// Stored before the register calls, since they build their objects from mDMSInst.
    	mDMSInst = pContext;
    	
    	// Deal with ./SyncML Node
    	initDMHandlerHelper(mDMSInst, pTree);
    	
       	//register mobile connection callback to DMC
    	MobileConnectionList mcList = new MobileConnectionList(mDMSInst);
    	registerMMSCallback(pTree, mcList);

		registerEmailPrefsCallback(pTree);
		
		/***************************** register Version call back to DMC/DevInfo ******************/
		registerVersionCallback(pTree);	
   }
}
