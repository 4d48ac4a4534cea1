/*
 * Writes a provisioning Application into the first account node under ./DMAcc of the
 * device-management tree, then persists the tree. writeToTree picks the account node and looks up
 * its child-node names in a static table. It sends every leaf through addOrReplaceleafNode, which
 * creates the leaf or overwrites an existing one and skips null values. The tree is committed
 * once, at the end. EchoApplication only logs an Application's fields, with the secret masked.
 */
package com.teltario.dm;

import android.content.Context;
import android.net.Uri;

import com.teltario.dm.exception.ProvisioningException;
import com.teltario.dm.handler.DMAccRootNodeHandler;
import com.teltario.dm.util.DMLog;
import com.teltario.dmlib.vdm.VdmException;
import com.teltario.dmlib.vdm.VdmTree;
import com.teltario.provisioning.oma.AppAuth;
import com.teltario.provisioning.oma.Application;
import com.teltario.provisioning.oma.Resource;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.apache.commons.codec.binary.Base64;

public class ProvisioningDM {

	private Context mContext;
	private VdmTree mTree;
	/**
	 * Static table keyed by the name of the ./DMAcc child node. It gives the child names used
	 * under AppAddr and AppAuth for that account layout. It is filled once in the static block,
	 * and writeToTree rejects any account name that is missing from it.
	 */
	private static final HashMap<String,NameCache> cache= new HashMap<String,NameCache>();
	/**
	 * AppSvrNode names the entry under AppAddr. AuthServerNode is used for auth entries whose
	 * level is APPSRV, and AuthClientNode for every other level. For example, with the fourth
	 * table entry an APPSRV credential goes to AppAuth/ClientAuth.
	 */
	private static class NameCache {
		String AppSvrNode;
		String AuthServerNode;
		String AuthClientNode;
		NameCache(String Svr,String AServ,String ACli){
			AppSvrNode=Svr;
			AuthServerNode=AServ;
			AuthClientNode=ACli;
		}
	};
	
	static{
		// The first three account names share one layout; the fourth uses different child names.
		cache.put("mercury", new NameCache("APPSRV","CLIENT","APPSRV"));
		cache.put("TMO", new NameCache("APPSRV","CLIENT","APPSRV"));
		cache.put("AsusDMServer", new NameCache("APPSRV","CLIENT","APPSRV"));
		cache.put("TelusDMAcc", new NameCache("SvrAddr","ClientAuth","ServerAuth"));
	}
	
	
    public ProvisioningDM(Context pContext,
    					VdmTree pTree,
    					DMCRegistryManager pRegMgr) {

    	mContext = pContext;
    	mTree = pTree;
        
    }
    
    /**
     * Writes one leaf by first trying to create it; when creation throws VdmException, it replaces
     * the value instead. A null pData writes nothing, so an absent Application field leaves any
     * existing leaf as it was. For the "bin" format the replacement uses ISO-8859-1 bytes, which
     * matches how writeToTree packs decoded binary into a String; other formats are replaced as
     * strings. A failed replace is only logged, so writeToTree carries on.
     */
    private void addOrReplaceleafNode(String pUri, String pFormat, String pType, String pData) {

    	DMLog.logD(this, "addOrReplaceleafNode: " + pUri);

		if(pData != null) {        		

	    	try { 
	    		mTree.addLeafNode(pUri, pFormat, pType, pData.getBytes());
	    	} 
	    	catch(VdmException ve) {
	    		// Node already exists: replace its value instead
	    		try {
	    			if("bin".equals(pFormat))
	    				mTree.replaceBinValue(pUri, pData.getBytes(StandardCharsets.ISO_8859_1));
	    			else
	    				mTree.replaceStringValue(pUri, pData);
	    			
		    	}
		    	catch(VdmException vre) {
		    		DMLog.logE(this.getClass().getSimpleName(), "Replace Error    : " + pUri);
		    	}
	    	}
		}
    }
    
    public void writeToTree(Application app) throws ProvisioningException {
    	int port=-1;
    	String baseURI=null;
    	NameCache nc=null;
    	// Only the first child returned is used; any further accounts under ./DMAcc are ignored.
    	ArrayList<String> nodeAry = DMAccRootNodeHandler.getDMAccSubNode(mTree, mContext);
    	Iterator<String> iterator=nodeAry.iterator();
    	if (iterator.hasNext()) {
    		String nodeName=iterator.next();
    		DMLog.logD(this, "Node Name:"+nodeName);
    		baseURI="./DMAcc/"+nodeName;
    		nc=cache.get(nodeName);
    		// An account whose name is not in the table cannot be mapped, so provisioning stops
    		// before any leaf is written.
    		if (nc==null) throw new ProvisioningException("No Such node:"+nodeName);
    	} 

    	// baseURI is still null here only when ./DMAcc has no child node.
    	if (baseURI==null) throw new ProvisioningException("baseURI Not Set:");
    	
        if (app.address != null) port=Uri.parse(app.address).getPort();
        if(port==-1 && app.address!=null) {
            if (app.address.startsWith("https://")) port=443;
            else if (app.address.startsWith("http://")) port=80;
        }
        
        // Each leaf path is built under the chosen account, for example ./DMAcc/<node>/Name.
        addOrReplaceleafNode(baseURI+"/Name", null,null,app.name);
        addOrReplaceleafNode(baseURI+"/ServerID", null,null,app.provider_ID);
        
        //build application point
        {
            // AddrType is written as "URI" even when app.address is null and the Addr leaf is
            // skipped.
            String AppAddrA=baseURI+"/AppAddr";
            AppAddrA=AppAddrA+"/"+nc.AppSvrNode;
            addOrReplaceleafNode(AppAddrA+"/Addr",null,null,app.address);
            addOrReplaceleafNode(AppAddrA+"/AddrType",null,null,"URI");
            if (port!=-1) addOrReplaceleafNode(AppAddrA+"/Port/Port/PortNbr",null,null,Integer.toString(port));
        }        
        for(Iterator <AppAuth> iterator2=app.appauthList.iterator();iterator2.hasNext();) {
        	AppAuth auth=iterator2.next();
        	// A credential with no level is skipped entirely, because the level decides which node
        	// it goes under.
        	if (auth.getAAuthLevel()==null) continue;
        	
        	String authPath = baseURI+"/AppAuth";
        	DMLog.logD(this, "auth.getAAuthLevel(): "+auth.getAAuthLevel());
        	// The match ignores case, so "appsrv" also selects AuthServerNode; any other level,
        	// such as "CLIENT", selects AuthClientNode.
        	if("APPSRV".equalsIgnoreCase(auth.getAAuthLevel())) authPath=authPath+"/"+nc.AuthServerNode;
        	else authPath=authPath+"/"+nc.AuthClientNode;
        	DMLog.logD(this, "cacheURI: "+authPath);
        	// AAuthData arrives Base64-encoded and is stored decoded, as a "bin" leaf; ISO-8859-1
        	// carries every byte through the String unchanged.
        	addOrReplaceleafNode(authPath+"/AAuthData","bin", null,new String(Base64.decodeBase64(auth.getAAuthData().getBytes()), StandardCharsets.ISO_8859_1));
            // A null secret, type or name leaves the matching existing leaf unchanged.
            addOrReplaceleafNode(authPath+"/AAuthSecret", null,null,auth.getAAuthSecret());
            addOrReplaceleafNode(authPath+"/AAuthType", null,null,auth.getAAuthType());
            addOrReplaceleafNode(authPath+"/AAuthName", null,null,auth.getAAuthName());
        }
        
        //Here commit
        try {
            // Committed once, after all leaves are written. A commit failure reaches the caller.
            mTree.writeToPersistentStorage();
        }
        catch(VdmException ve) {
            ve.printStackTrace();
            // Wraps the tree error so callers see a single exception type; this method does not
            // undo the leaves it already added.
            throw new ProvisioningException("Commit failed: " + ve.getMessage());
        }
   }
    
    /**
     * Debug dump of an Application: its basic fields, each Resource's name and URI, and each
     * AppAuth's fields, with the secret shown as **** when one is present.
     */
    public void EchoApplication(Application app){
		DMLog.logD(this, "app.name: " + app.name);
		DMLog.logD(this, "app.address: " + app.address);
		DMLog.logD(this, "app.provider_ID: " + app.provider_ID);
		
		DMLog.logD(this, "app.init: " + Boolean.toString(app.init));

		for(Iterator <Resource> iterator=app.resourceList.iterator();iterator.hasNext();) {
			Resource res=iterator.next();
			DMLog.logD(this, "===========res=============");

			DMLog.logD(this, "res.name: " + res.getName());
			DMLog.logD(this, "res.Uri : " + res.getUri());
		}
		
		for(Iterator <AppAuth> iterator2=app.appauthList.iterator();iterator2.hasNext();) {
			AppAuth auth=iterator2.next();
			DMLog.logD(this, "=================== auth ===================");
			DMLog.logD(this, "auth.mAAuthLevel  : " + auth.getAAuthLevel());
			DMLog.logD(this, "auth.mAAuthType   : " + auth.getAAuthType());
			DMLog.logD(this, "auth.AAuthName    : " + auth.getAAuthName());
			DMLog.logD(this, "auth.mAAuthSecret : " + (auth.getAAuthSecret() != null ? "****" : null));
			DMLog.logD(this, "auth.mAAuthData   : " + auth.getAAuthData());
			DMLog.logD(this, "============================================");
		}
    	
    }
    
    
}
