/*
 * Mirrors DM 1.1 accounts into the DM 1.2 account root. registerDMAddHandler hooks onAdd onto the
 * DM 1.1 root. An added account becomes an interior node under the DM 1.2 root. An added leaf that
 * DMAccSubNodeHandler knows gets its DM 1.2 node built, has a DMAccSubNodeHandler bound to it, and
 * has its value moved over.
 */
package com.teltario.dm.handler;

import android.content.Context;

import com.teltario.dm.util.DMUtils;
import com.teltario.dmlib.tree.DMTree;
import com.teltario.dmlib.vdm.NodeAddHandler;
import com.teltario.dmlib.vdm.VdmConfig;
import com.teltario.dmlib.vdm.VdmException;
import com.teltario.dmlib.vdm.VdmTree;

import java.util.ArrayList;

/**
 * The DM accounts of the tree. An account a DM 1.1 server adds under its root, and the leaves
 * it adds there that DMAccSubNodeHandler maps, also appear under the DM 1.2 root, so the engine
 * can use them.
 */
public class DMAccRootNodeHandler implements NodeAddHandler {
	private final String mRootUri;

	private DMAccRootNodeHandler(String pRootUri) {
		mRootUri = pRootUri;
	}

	/** The names of the accounts under VdmConfig's DM 1.2 root. */
	public static ArrayList<String> getDMAccSubNode(VdmTree pTree, Context pContext) {
		ArrayList<String> names = DMUtils.getAllChildURIs(pTree,
				VdmConfig.getInstance().getDmAccConfiguration().dm12root);
		names.remove("");
		return names;
	}

	public static NodeAddHandler registerDMAddHandler(VdmTree pTree, String pRootUri) {
		DMAccRootNodeHandler handler = new DMAccRootNodeHandler(pRootUri);
		try {
			// A failed registration is only printed; the handler is still returned.
			pTree.registerAdd(pRootUri, handler);
		} catch (VdmException e) {
			e.printStackTrace();
		}
		return handler;
	}

	@Override
	public void onAdd(String pUri) throws VdmException {
		// pUri must lie strictly below mRootUri: with mRootUri R and pUri R/acc1/Addr, rest is
		// acc1/Addr.
		String rest = pUri.substring(mRootUri.length() + 1);
		String root = VdmConfig.getInstance().getDmAccConfiguration().dm12root;
		DMTree tree = DMTree.getDMTree();
		// Without a slash, rest names an account, so its DM 1.2 interior node is created once.
		if (rest.indexOf('/') < 0) {
			if (tree.getDMNode(root + "/" + rest) == null)
				tree.addInteriorNode(root + "/" + rest, null);
			return;
		}
		// A leaf added under an account: its DM 1.2 node gets the value, and the leaf is bound to it.
		String account = rest.substring(0, rest.indexOf('/'));
		for (DMAccSubNodeHandler.HandleType type : DMAccSubNodeHandler.HandleType.values()) {
			if (!rest.equals(account + "/" + type.getNodeName()))
				continue;
			// The value is read before the handler is bound, because afterwards reads of pUri
			// would come from the still empty DM 1.2 node.
			String value = tree.getStringValue(pUri);
			DMAccSubNodeHandler handler = new DMAccSubNodeHandler(tree, type, account);
			String[] names = handler.mDm12Uri.split("/");
			String uri = names[0];
			// Creates every missing ancestor of the DM 1.2 leaf below the first path segment, e.g.
			// the account, AppAddr and APPSRV for ADDR.
			for (int i = 1; i < names.length - 1; i++) {
				uri += "/" + names[i];
				if (tree.getDMNode(uri) == null)
					tree.addInteriorNode(uri, null);
			}
			if (tree.getDMNode(handler.mDm12Uri) == null)
				tree.addLeafNode(handler.mDm12Uri, tree.getDMNode(pUri).mFormat, null, new byte[0]);
			handler.registerHandler(pUri);
			// Goes through the handler just bound, so the value lands in the DM 1.2 leaf.
			tree.getDMNode(pUri).onWrite(value);
		}
	}
}
