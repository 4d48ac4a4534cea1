/*
 * Binds a DM 1.1 account leaf to a DM 1.2 account node, so both views share one stored value. The
 * constructor turns the HandleType's relative path into mDm12Uri, and registerHandler puts the
 * handler on the DM 1.1 leaf. From then on, read and write forward to the DM 1.2 node, which
 * DMAccRootNodeHandler creates before binding.
 */
package com.teltario.dm.handler;

import com.teltario.dmlib.tree.DMNode;
import com.teltario.dmlib.tree.DMTree;
import com.teltario.dmlib.vdm.NodeIoHandler;
import com.teltario.dmlib.vdm.VdmConfig;
import com.teltario.dmlib.vdm.VdmException;
import com.teltario.dmlib.vdm.VdmTree;

/**
 * A DM 1.1 account leaf (./SyncML/DM/DMAcc/<acc>/<leaf>) that reads and writes the matching node
 * of the DM 1.2 account <dm12root>/<acc>.
 */
public class DMAccSubNodeHandler implements NodeIoHandler {

	public enum HandleType {
		/**
		 * Each constant pairs the DM 1.1 leaf name with its path below the DM 1.2 account, e.g.
		 * PORT_NBR maps <acc>/PortNbr to <acc>/AppAddr/APPSRV/Port/Port/PortNbr.
		 */
		ADDR("Addr", "AppAddr/APPSRV/Addr"), PORT_NBR("PortNbr", "AppAddr/APPSRV/Port/Port/PortNbr"),
		SERVER_ID("ServerId", "ServerID"), NAME("Name", "Name"), AUTH_PREF("AuthPref", "AppAuth/CLIENT/AAuthType"),
		USER_NAME("UserName", "AppAuth/CLIENT/AAuthName"), CLIENT_PW("ClientPW", "AppAuth/CLIENT/AAuthSecret"),
		CLIENT_NONCE("ClientNonce", "AppAuth/CLIENT/AAuthData"), SERVER_PW("ServerPW", "AppAuth/APPSRV/AAuthSecret"),
		SERVER_NONCE("ServerNonce", "AppAuth/APPSRV/AAuthData");

		private final String mNodeName;
		final String mDm12Path;

		HandleType(String pNodeName, String pDm12Path) {
			mNodeName = pNodeName;
			mDm12Path = pDm12Path;
		}

		public String getNodeName() {
			return mNodeName;
		}
	}

	private final VdmTree mTree;
	final String mDm12Uri;

	public DMAccSubNodeHandler(VdmTree pTree, HandleType pType, String pAccName) {
		mTree = pTree;
		mDm12Uri = VdmConfig.getInstance().getDmAccConfiguration().dm12root + "/" + pAccName + "/" + pType.mDm12Path;
	}

	public void registerHandler(String pNodeUri) {
		try {
			mTree.registerNodeIoHandler(pNodeUri, this);
		} catch (VdmException e) {
			e.printStackTrace();
		}
	}

	@Override
	public int read(int pOffset, byte[] pData) throws VdmException {
		// Follows APNHandler.read's protocol: a null buffer yields the length, otherwise bytes are
		// copied from pOffset.
		return APNHandler.read(mTree.getStringValue(mDm12Uri).getBytes(), pOffset, pData);
	}

	@Override
	public void write(int pOffset, byte[] pData, int pTotalSize) throws VdmException {
		// through the node itself, so its format and type stay
		DMNode node = DMTree.getDMTree().getDMNode(mDm12Uri);
		if (node == null)
			throw new VdmException("No Such Node: " + mDm12Uri);
		node.onWrite(new String(pData, 0, pTotalSize));
	}
}
