/*
 * Binds node IO handlers onto a VdmTree for the MMS and APN settings subtrees and for device
 * version nodes. registerHandlers checks its arguments, stores the context in shared static state,
 * resets the handler lists, then registers the MMS/APN handlers followed by the version handlers.
 * Each MMS tree index is backed by the next "mms" mobile connection, or by fresh empty connections
 * when none remains. Every handler is kept in the static mIoHandlerList, and clearDMHandlerHelper
 * releases the lists.
 */
package com.teltario.dm.util;

import android.content.Context;

import com.teltario.dm.exception.DMInvalidException;
import com.teltario.dm.handler.APNHandler;
import com.teltario.dm.handler.APNHandler.HandleType;
import com.teltario.dm.handler.VersionHandler;
import com.teltario.dm.settings.MobileConnection;
import com.teltario.dm.settings.MobileConnectionList;
import com.teltario.dmlib.vdm.NodeAddHandler;
import com.teltario.dmlib.vdm.NodeDeleteHandler;
import com.teltario.dmlib.vdm.NodeIoHandler;
import com.teltario.dmlib.vdm.VdmException;
import com.teltario.dmlib.vdm.VdmTree;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;

// Handler导入初始化
public class DMHandlerHelper {

	/**
	 * Set by registerHandlers and read later by the fallback connections and every version
	 * handler, so it must be set before either register method runs.
	 */
	static protected Context mDMSInst = null;

	/**
	 * Number of MMS/APN tree pairs to register; with 1, only ./Settings/MMS-1 and ./Settings/APN-1
	 * get handlers.
	 */
	private static int mMmsTreeNum = 1;
	private static int mBrwTreeNum = 1;
	
	/**
	 * Static lists shared by all register methods; each handler created below is appended to
	 * mIoHandlerList.
	 */
	static ArrayList<NodeIoHandler> mIoHandlerList;
	static ArrayList<NodeAddHandler> mAddHandlerList;
	static ArrayList<NodeDeleteHandler> mDelHandlerList;

	/**
	 * Replaces the lists with new empty ones, dropping any handlers gathered by an earlier
	 * registration.
	 */
	protected static void initDMHandlerHelper(Context dmsInst, VdmTree pTree){
		mIoHandlerList = new ArrayList<NodeIoHandler>();
		mAddHandlerList = new ArrayList<NodeAddHandler>();
		mDelHandlerList = new ArrayList<NodeDeleteHandler>();
	}

	/**
	 * After this call, the register methods throw NullPointerException when adding handlers until
	 * initDMHandlerHelper runs again.
	 */
	public static void clearDMHandlerHelper() {
		// 資源清除
		mIoHandlerList = null;
		mAddHandlerList = null;
		mDelHandlerList = null;
	}

	/**
	 * Both arguments are checked before any static state changes. The context is stored before
	 * initialization because the callbacks below read mDMSInst.
	 */
	public static void registerHandlers(Context pContext,VdmTree pTree) throws DMInvalidException {
		if(pContext == null) {
			throw new DMInvalidException("when call DMTmoTreeHandlerHelper.registerHandlers, agr DMService is null");
		}
		if(pTree == null) {
			throw new DMInvalidException("when call DMTmoTreeHandlerHelper.registerHandlers, agr pTree is null");
		}
		
		mDMSInst = pContext;
		initDMHandlerHelper(mDMSInst, pTree);

		MobileConnectionList mcList = new MobileConnectionList(mDMSInst);
		registerMMSCallback(pTree, mcList);
		registerVersionCallback(pTree);
	}
	
	/**
	 * For each tree index from 1 to mMmsTreeNum, registers the MMS leaves under ./Settings/MMS-n
	 * and the APN leaves under ./Settings/APN-n. The leaf name arrays drive the loops and the
	 * tables map each leaf name to the handle type its APNHandler serves.
	 */
	protected static void registerMMSCallback(VdmTree pTree, MobileConnectionList pMobileConList) {
		String[] mmsLeafName = { "MMSC", "MMS-Proxy","MMS-Port","ToAPN"};
		Hashtable<String, APNHandler.HandleType> mmsTypeTable = 
			new Hashtable<String, APNHandler.HandleType>();
		mmsTypeTable.put("MMSC", HandleType.MMSC);
		mmsTypeTable.put("MMS-Proxy", HandleType.MMS_PROXY);
		mmsTypeTable.put("MMS-Port", HandleType.MMS_PORT);
		mmsTypeTable.put("ToAPN", HandleType.ToAPN);
		
        String[] apnLeafNameList = { "APN", "Name", "Username", "Password", "APN-type", "MCC", "MNC" };
        Hashtable<String, APNHandler.HandleType> apnTypeTable =
	        	new Hashtable<String, APNHandler.HandleType>();
		apnTypeTable.put("APN", HandleType.APN);
		apnTypeTable.put("Name", HandleType.NAME);
		apnTypeTable.put("Username", HandleType.USERNAME);
		apnTypeTable.put("Password", HandleType.PASSWORD);
		apnTypeTable.put("APN-type", HandleType.APN_TYPE);
		apnTypeTable.put("MCC", HandleType.MCC);
		apnTypeTable.put("MNC", HandleType.MNC);

		// Created once outside the count loop, so each tree index resumes where the previous one
		// stopped and never reuses a connection; non-mms entries are skipped and consumed.
		Iterator<MobileConnection> mobileConIter = pMobileConList.iterator();
		int count = 1;
		while(count <= mMmsTreeNum) {
			// each tree takes the next mms connection, or empty defaults when none is left
			boolean found = false;
			while (mobileConIter.hasNext()) {
			    MobileConnection mobileCon = mobileConIter.next();
				// mms setting
				if (!mobileCon.getType().equals("mms")) {
					continue;
				}

				for (String s : mmsLeafName) {
				    DMLog.logD("DMHandlerHelper", new StringBuilder("register URI : ./Settings/MMS-").
				        append(count).append("/").append(s).append(", handleType : ").append(mmsTypeTable.get(s)).
				        append(", instance").toString(), false);

					APNHandler mmsHandler;
					// The ToAPN handler gets the URI of the APN tree with the same index instead
					// of a connection, linking MMS-n to APN-n.
					if(s.equals("ToAPN")) {
					    mmsHandler = new APNHandler(mmsTypeTable.get(s), "./Settings/APN-" + count);
					    try { pTree.registerNodeIoHandler("./Settings/MMS-" + count + "/" + s, mmsHandler); }//->Handler.IO
					    catch (VdmException e) {
					        DMLog.logE("DMHandlerHelper", new StringBuilder("error register IO on:./Settings/MMS-").
					        		append(count).append("/").append(s).append(": ").append(e.getMessage()).toString());
						}
					} else {
					    mmsHandler = new APNHandler(mmsTypeTable.get(s), mobileCon);
    					try { pTree.registerNodeIoHandler("./Settings/MMS-" + count + "/" + s, mmsHandler); }//->Handler.IO
    					catch (VdmException e) {
    					    DMLog.logE("DMHandlerHelper", new StringBuilder("error register IO on:./Settings/MMS-").
    					    		append(count).append("/").append(s).append(": ").append(e.getMessage()).toString());
    					}
					}
                    // Kept in the list even when registration threw, since the add sits outside
                    // the try.
                    mIoHandlerList.add(mmsHandler);
                }

				for (String s : apnLeafNameList) {
				    DMLog.logD("DMHandlerHelper", new StringBuilder("register URI : ./Settings/APN-").
				        append(count).append("/").append(s).append(", instance").toString(), false);
					// APN leaves bind to the same mms connection as the MMS leaves of this index.
					APNHandler apnHandler = new APNHandler(apnTypeTable.get(s), mobileCon);
					try { pTree.registerNodeIoHandler("./Settings/APN-" + count + "/" + s, apnHandler); } //->Handler.IO
					catch (VdmException e) {
					    DMLog.logE("DMHandlerHelper", new StringBuilder("error register IO on:./Settings/APN-").
					    		append(count).append("/").append(s).append(": ").append(e.getMessage()).toString());
					}
                    mIoHandlerList.add(apnHandler);
                }

				// Stops at the first mms connection found, so one connection fills exactly one
				// tree index.
				found = true;
				break;
		    }
			
			// No mms connection remains: every leaf, including ToAPN, gets its own new
			// MobileConnection built from the stored context.
			if (!found) {
				//注册配置文档树
				for(String s : mmsLeafName) {
				    DMLog.logD("DMHandlerHelper", new StringBuilder("register URI : ./Settings/MMS-").
				        append(count).append("/").append(s).append(", null").toString(), false);
					APNHandler mmsHandler = new APNHandler(mmsTypeTable.get(s), new MobileConnection(mDMSInst));
					try { 
						pTree.registerNodeIoHandler("./Settings/MMS-" + count + "/" + s, mmsHandler); //->Handler.IO
					} catch(VdmException e) {
					    DMLog.logE("DMHandlerHelper", new StringBuilder("error register IO on:./Settings/MMS-").
					    		append(count).append("/").append(s).append(": ").append(e.getMessage()).toString());
					}
					mIoHandlerList.add(mmsHandler);
	            }
				
				for(String s : apnLeafNameList) {
				    DMLog.logD("DMHandlerHelper", new StringBuilder("register URI : ./Settings/APN-").
				        append(count).append("/").append(s).append(", null").toString());
					APNHandler apnHandler = new APNHandler(apnTypeTable.get(s), new MobileConnection(mDMSInst));
					try {
						pTree.registerNodeIoHandler("./Settings/APN-" + count + "/" + s, apnHandler); //->Handler.IO
					} catch(VdmException e) {
					    DMLog.logE("DMHandlerHelper", new StringBuilder("error register IO on:./Settings/APN-").
					    		append(count).append("/").append(s).append(": ").append(e.getMessage()).toString());
					}
					mIoHandlerList.add(apnHandler);
	            }
			}
			// Moves to the next tree index; the shared iterator keeps its position across
			// iterations.
			count++;
		}
	}

	/**
	 * Registers seven VersionHandlers with codes 0 to 6; DmV, Mod, Man and Lang go under
	 * ./DevInfo, while FwV, SwV and HwV go under ./DevDetail. A null tree registers nothing.
	 */
	protected static void registerVersionCallback(VdmTree pTree){
		if (pTree != null) {
			VersionHandler dmcv = new VersionHandler(0, mDMSInst);
			VersionHandler fwv = new VersionHandler(1, mDMSInst);
			VersionHandler swv = new VersionHandler(2, mDMSInst);
			VersionHandler hwv = new VersionHandler(3, mDMSInst);
			VersionHandler mod = new VersionHandler(4, mDMSInst);
			VersionHandler man = new VersionHandler(5, mDMSInst);
			VersionHandler lang = new VersionHandler(6, mDMSInst);

			// Each registration has its own try, so one failure does not skip the rest. Unlike the
			// MMS path, a handler joins mIoHandlerList only when registration succeeds.
			try {
			    DMLog.logD("DMHandlerHelper", "register IO on:./DevInfo/DmV");
				pTree.registerNodeIoHandler("./DevInfo/DmV", dmcv);
				mIoHandlerList.add(dmcv);
			}
			catch (VdmException e) {
			    DMLog.logE("DMHandlerHelper", "error register IO on: ./DevDetail/DmV: " + e.getMessage());
			}

			try {
			    DMLog.logD("DMHandlerHelper", "register IO on:./DevInfo/FwV");
				pTree.registerNodeIoHandler("./DevDetail/FwV", fwv);
				mIoHandlerList.add(fwv);
			}
			catch (VdmException e) {
			    DMLog.logE("DMHandlerHelper", "error register IO on: ./DevDetail/FwV: " + e.getMessage());
			}

			try {
			    DMLog.logD("DMHandlerHelper", "register IO on:./DevInfo/SwV");
				pTree.registerNodeIoHandler("./DevDetail/SwV", swv);
				mIoHandlerList.add(swv);
			}
			catch (VdmException e) {
			    DMLog.logE("DMHandlerHelper", "error register IO on: ./DevDetail/SwV: " + e.getMessage());
			}

			try {
			    DMLog.logD("DMHandlerHelper", "register IO on:./DevInfo/HwV");
				pTree.registerNodeIoHandler("./DevDetail/HwV", hwv);
				mIoHandlerList.add(hwv);
			}
			catch (VdmException e) {
			    DMLog.logE("DMHandlerHelper", "error register IO on: ./DevDetail/HwV: " + e.getMessage());
			}

			try {
			    DMLog.logD("DMHandlerHelper", "register IO on:./DevInfo/Mod");
				pTree.registerNodeIoHandler("./DevInfo/Mod", mod);
				mIoHandlerList.add(mod);
			}
			catch (VdmException e) {
			    DMLog.logE("DMHandlerHelper", "error register IO on: ./DevInfo/Mod: " + e.getMessage());
			}

			try {
			    DMLog.logD("DMHandlerHelper", "register IO on:./DevInfo/Man");
				pTree.registerNodeIoHandler("./DevInfo/Man", man);
				mIoHandlerList.add(man);
			}
			catch (VdmException e) {
			    DMLog.logE("DMHandlerHelper", "error register IO on: ./DevInfo/Man: " + e.getMessage());
			}

			try {
			    DMLog.logD("DMHandlerHelper", "register IO on:./DevInfo/Lang");
				pTree.registerNodeIoHandler("./DevInfo/Lang", lang);
				mIoHandlerList.add(lang);
			}
			catch (VdmException e) {
			    DMLog.logE("DMHandlerHelper", "error register IO on: ./DevInfo/Lang: " + e.getMessage());
			}
		}
	}
}
