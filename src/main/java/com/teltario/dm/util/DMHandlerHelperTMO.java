/*
 * Registers IO handlers on a VdmTree so that device-management tree nodes read and write the
 * phone's connection, account, email and version settings. registerHandlers checks its arguments
 * and stores the context in the inherited static mDMSInst, which every later step reads. It then
 * wires, in order, the ./SyncML nodes, the MMS-n/APN-n slot pairs, the Con/Def_con APN leaves, the
 * DMAcc children, the Email leaves and the version node. Built handlers are appended to the
 * inherited static lists mIoHandlerList and mAddHandlerList, so registrations pile up across
 * calls.
 */
package com.teltario.dm.util;

import android.content.Context;

import com.teltario.dm.exception.DMInvalidException;
import com.teltario.dm.handler.APNHandler;
import com.teltario.dm.handler.DMAccRootNodeHandler;
import com.teltario.dm.handler.DMAccSubNodeHandler;
import com.teltario.dm.handler.EmailPrefsHandler;
import com.teltario.dm.settings.MobileConnection;
import com.teltario.dm.settings.MobileConnectionList;
import com.teltario.dmlib.vdm.VdmException;
import com.teltario.dmlib.vdm.VdmTree;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

public class DMHandlerHelperTMO extends DMHandlerHelper {
	
	
	/**
	 * Number of MMS-n/APN-n slot pairs registerMMSCallback fills, numbered from 1 up to and
	 * including this value.
	 */
	private static int mMmsTreeNum = 8, mBrwTreeNum = 8;
	
	/**
	 * Throws DMInvalidException before any state changes when either argument is null.
	 */
	public static void registerHandlers(Context pContext,  VdmTree pTree) throws  DMInvalidException{

		if(pContext == null){
    		throw new DMInvalidException("when call DMTmoTreeHandlerHelper.registerHandlers, agr DMService is null");
    	}
    	
    	if(pTree == null){
    		throw new DMInvalidException("when call DMTmoTreeHandlerHelper.registerHandlers, agr pTree is null");
    	}
    	
    	// Must come before the register calls, which build MobileConnectionList, MobileConnection
    	// and EmailPrefsHandler objects from mDMSInst.
    	mDMSInst = pContext;
    
    	/******************************* deal with ./SyncML Node ******************************/
    	initDMHandlerHelper(mDMSInst, pTree);
    	
       	//register mobile connection callback to DMC
    	MobileConnectionList mcList = new MobileConnectionList(mDMSInst);
    	// Connections not skipped for their type are spread over the MMS/APN slots in list order.
    	registerMMSCallback(pTree, mcList);

    	//register connection default callback to APN
    	MobileConnectionList prefList = new MobileConnectionList(mDMSInst);
    	// The Def_con leaves get a second, separate list, and only its first connection is used.
    	registerConDefCallback(pTree, prefList);
		
    	// register callback to DMC/DMAcc
    	registerDMTreeHandler(pTree);	
    	
    	/****************************** register email prefs call back to DMC *************************/
    	registerEmailPrefsCallback(pTree);
    	
    	/***************************** register Version call back to DMC/DevInfo ******************/
    	registerVersionCallback(pTree);	    	
   }
	
	/**
	 * Registers one DMAccSubNodeHandler for every pair of DMAcc child name and HandleType value,
	 * so the handler count is children times enum constants.
	 */
	protected static void registerDMTreeHandler(VdmTree pTree){
		ArrayList<String> nodeAry = DMAccRootNodeHandler.getDMAccSubNode(pTree, mDMSInst); 
		// The literal lacks a trailing slash, so one is appended: child "A" with leaf node "B"
		// gives "./SyncML/DM/DMAcc/A/B".
		String nodeBaseUri = "./SyncML/DM/DMAcc" + ( "./SyncML/DM/DMAcc".endsWith("/") ? "" : "/" );
		for(String nodeName : nodeAry){
			for(DMAccSubNodeHandler.HandleType ht : DMAccSubNodeHandler.HandleType.values()){
				// register DMTree
				String nodeUri =  nodeBaseUri +  nodeName + "/" + ht.getNodeName(); 	
		    	// Passing false makes DMLog drop this message.
		    	DMLog.logD("DMHandlerHelper","register " + ht.getNodeName() + " at " + nodeUri , false);
		    	DMAccSubNodeHandler dmTree = new DMAccSubNodeHandler(pTree,ht,nodeName);
		    	dmTree.registerHandler(nodeUri);
		    	mIoHandlerList.add(dmTree);	 
			}
		}
		// register DMAcc node add handler, once, whatever the number of DMAcc children
		mAddHandlerList.add(DMAccRootNodeHandler.registerDMAddHandler(pTree, "./SyncML/DM/DMAcc"));
	}

    
    /**
     * Binds the five Def_con leaves to APNHandler types through apnTable, so a leaf name must
     * appear in both the array and the table.
     */
    protected static void registerConDefCallback(VdmTree pTree, MobileConnectionList pMobileConList){
    	
    	APNHandler apnTemp = null;
    	MobileConnection mobileCon = null;
    	
    	String currNodeAPN = "./SyncML/DM/Con/Def_con/";
    	//APN
    	String[] apnLeafNameList = {"NAP/Addr", "NAP/Auth/PAP/Id", "NAP/Auth/PAP/Secert", "PX/Addr", "PX/PortNbr"};
    	Hashtable<String, APNHandler.HandleType> apnTable = new Hashtable<String, APNHandler.HandleType>();
    	apnTable.put("NAP/Addr", APNHandler.HandleType.APN);
    	apnTable.put("NAP/Auth/PAP/Id", APNHandler.HandleType.USERNAME);
    	apnTable.put("NAP/Auth/PAP/Secert", APNHandler.HandleType.PASSWORD);
    	apnTable.put("PX/Addr", APNHandler.HandleType.PROXY);
    	apnTable.put("PX/PortNbr", APNHandler.HandleType.PORT);   
    	
    	Iterator<MobileConnection> mobileConIter = pMobileConList.iterator();
		// Only the first connection of the list is bound; any further ones are ignored.
		if(mobileConIter.hasNext()) {    		
    		mobileCon = mobileConIter.next();		
    		
    		DMLog.logD("APNHandler", "register Use :" + mobileCon.getName());    		
    			    		
    		for(String apnLeafName: apnLeafNameList) {
    			
    			DMLog.logD("DMHandlerHelper", "register URI : " + currNodeAPN + apnLeafName + ", instance"); 
    			apnTemp = new APNHandler(apnTable.get(apnLeafName), mobileCon);
    			try {
					pTree.registerNodeIoHandler(currNodeAPN + apnLeafName, apnTemp);
				} catch (VdmException e) {
					DMLog.logE("DMHandlerHelper", "error register IO on:" + currNodeAPN + apnLeafName + ": " +e.getMessage());
				}
				// The handler is kept even when registration threw, because this add sits outside
				// the try.
				mIoHandlerList.add(apnTemp);		
    		}
    	} else {
    		// With no connection available, each leaf gets its own new MobileConnection built from
    		// the context.
    		for(String apnLeafName: apnLeafNameList) {
    			
    			DMLog.logD("DMHandlerHelper", "register URI : " + currNodeAPN + apnLeafName + ", null"); 
    			apnTemp = new APNHandler(apnTable.get(apnLeafName), new MobileConnection(mDMSInst));
    			try {
					pTree.registerNodeIoHandler(currNodeAPN + apnLeafName, apnTemp);
				} catch (VdmException e) {
					DMLog.logE("DMHandlerHelper", "error register IO on:" + currNodeAPN + apnLeafName + ": " +e.getMessage());
				}
				mIoHandlerList.add(apnTemp);		
    		}
    	}    
    }
    
    /**
     * Fills slots 1 to mMmsTreeNum, binding MMS leaves through mmsTable and APN leaves through
     * apnTable to the same connection for each slot.
     */
    protected static void registerMMSCallback(VdmTree pTree, MobileConnectionList pMobileConList){
    	
    	APNHandler apnTemp = null;
    	MobileConnection mobileCon = null;
    	
    	int count = 1;
    	//MMS
    	String[] mmsLeafNameList = {"URI", "Proxy", "Port", "ToAPN"};
    	Hashtable<String, APNHandler.HandleType> mmsTable = new Hashtable<String, APNHandler.HandleType>();
    	mmsTable.put("URI", APNHandler.HandleType.MMSC);
    	mmsTable.put("Proxy", APNHandler.HandleType.MMS_PROXY);
    	mmsTable.put("Port", APNHandler.HandleType.MMS_PORT);
    	mmsTable.put("ToAPN", APNHandler.HandleType.ToAPN);    	
    	
    	//APN
    	String[] apnLeafNameList = {"Addr", "UserName", "PassWD"};
    	Hashtable<String, APNHandler.HandleType> apnTable = new Hashtable<String, APNHandler.HandleType>();
    	apnTable.put("Addr", APNHandler.HandleType.APN);
    	apnTable.put("UserName", APNHandler.HandleType.USERNAME);
    	apnTable.put("PassWD", APNHandler.HandleType.PASSWORD);  
    	
    	Iterator<MobileConnection> mobileConIter = pMobileConList.iterator();
	    while(count <= mMmsTreeNum) {
	    	String currNodeMMS = "./Applications/MMS/MMS-" + count + "/";
	    	String currNodeAPN = "./Applications/NAPDEF/APN-" + count + "/";
		
	    	// A null type passes the filter below; with connections typed "default" then "mms",
	    	// the first is skipped and the second fills slot 1.
	    	if(mobileConIter.hasNext()) {    		
	    		mobileCon = mobileConIter.next();		
	    		// skip connections that can't carry MMS, keeping the same tree slot
	    		if(!"mms".equals(mobileCon.getType()) &&  !"*".equals(mobileCon.getType()) && mobileCon.getType() != null){
	    			continue;
	    		}
	    	
	    		for(String mmsLeafName: mmsLeafNameList){
	    			
	    			DMLog.logD("DMHandlerHelper", "register URI : " + currNodeMMS + mmsLeafName + ", handleType : " + mmsTable.get(mmsLeafName) +  ", instance" , false);  
	    			if("ToAPN".equals(mmsLeafName)){
	    				// ToAPN is given the slot's APN node path, such as
	    				// "./Applications/NAPDEF/APN-1/", instead of a connection.
	    				apnTemp = new APNHandler(mmsTable.get(mmsLeafName), currNodeAPN);
	    				try { 
	    					pTree.registerNodeIoHandler(currNodeMMS + mmsLeafName, apnTemp);
	    				} catch (VdmException e) {
	    					DMLog.logE("DMHandlerHelper", "error register IO on:" + currNodeMMS + mmsLeafName + ": " + e.getMessage());
	    				}
	    			}
	    			else{
	    				apnTemp = new APNHandler(mmsTable.get(mmsLeafName), mobileCon);
	    				try {
	    					pTree.registerNodeIoHandler(currNodeMMS + mmsLeafName, apnTemp);
	    				} catch (VdmException e) {
	    					DMLog.logE("DMHandlerHelper", "error register IO on:" + currNodeMMS + mmsLeafName + ": " +e.getMessage());
	    				}
	    			}
					mIoHandlerList.add(apnTemp);
	    		}
	    		
	    		for(String apnLeafName: apnLeafNameList){
					
					DMLog.logD("DMHandlerHelper", "register URI : " + currNodeAPN + apnLeafName + ", instance");
					apnTemp = new APNHandler(apnTable.get(apnLeafName), mobileCon);
					try {
						pTree.registerNodeIoHandler(currNodeAPN + apnLeafName, apnTemp);
					} catch (VdmException e) {
						DMLog.logE("DMHandlerHelper", "error register IO on:" + currNodeAPN + apnLeafName + ": " +e.getMessage());
					}
					mIoHandlerList.add(apnTemp);		
	    		}
    		} else {	  	    		
    			// Once the iterator is exhausted, every remaining slot is bound to fresh
    			// MobileConnection objects, one per leaf.
    			for(String mmsLeafName: mmsLeafNameList){ 		
    				
    				DMLog.logD("DMHandlerHelper", "register URI : " + currNodeMMS + mmsLeafName + ", null");  
    				apnTemp = new APNHandler(mmsTable.get(mmsLeafName), new MobileConnection(mDMSInst));
    				try {
    					pTree.registerNodeIoHandler(currNodeMMS + mmsLeafName, apnTemp);
    				} catch (VdmException e) {
    					DMLog.logE("DMHandlerHelper", "error register IO on:" + currNodeMMS + mmsLeafName + ": " +e.getMessage());
    				}
    				mIoHandlerList.add(apnTemp);
    			}
    			
    			for(String apnLeafName: apnLeafNameList) {
    				
    				DMLog.logD("DMHandlerHelper", "register URI : " + currNodeAPN + apnLeafName + ", null");  
    				apnTemp = new APNHandler(apnTable.get(apnLeafName), new MobileConnection(mDMSInst));
    				try {
    					pTree.registerNodeIoHandler(currNodeAPN + apnLeafName, apnTemp);
    				} catch (VdmException e) {
    					DMLog.logE("DMHandlerHelper", "error register IO on:" + currNodeAPN + apnLeafName + ": " +e.getMessage());
    				}
    				mIoHandlerList.add(apnTemp);		
    			}
    		}
	    	// Only reached after a slot is filled, so each slot number is used once and the loop
	    	// ends after mMmsTreeNum slots.
	    	count ++;	
	    }
    }
    
    /**
     * Each Email leaf gets an EmailPrefsHandler keyed by its array index.
     */
    protected static void registerEmailPrefsCallback(VdmTree pTree) {
        
    	EmailPrefsHandler emailPrefs = null;
	    
    	if(pTree != null) {   		
    		String[] emailLeafNameList = {"UserName", "PassWD", "RecvHost", "RecvPort", "Service", "SendHost", "SendPort", "ReplyAddr", "To-NAP", "NAP-UserName", "NAP-PassWD"};

            if(emailLeafNameList.length == 11) {
            	
                for(int i = 0; i < 11; i++) {
                	try {
	                	// The index i picks the handler's setting, so reordering emailLeafNameList
	                	// changes which leaf maps to which setting.
	                	emailPrefs = new EmailPrefsHandler(i, mDMSInst);
		    		    pTree.registerNodeIoHandler("./Applications/Email/" + emailLeafNameList[i], emailPrefs);
		    		    // Unlike the APN paths, a handler whose registration throws is not added
		    		    // to the list.
		    		    mIoHandlerList.add(emailPrefs);
		    		    
                	} catch(VdmException e) {
                		DMLog.logE("DMHandlerHelper", "error register IO on: ./Applications/Email/" + emailLeafNameList[i] + ": " +e.getMessage());
                	}
                }                
            }
        }
    }
	
}
