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
 * The DM accounts of the tree. An account a DM 1.1 server adds under its root also appears
 * under the DM 1.2 root, so the engine can use it.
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
			pTree.registerAdd(pRootUri, handler);
		} catch (VdmException e) {
			e.printStackTrace();
		}
		return handler;
	}

	@Override
	public void onAdd(String pUri) throws VdmException {
		String rest = pUri.substring(mRootUri.length() + 1);
		if (rest.indexOf('/') < 0) {
			String root = VdmConfig.getInstance().getDmAccConfiguration().dm12root;
			DMTree tree = DMTree.getDMTree();
			if (tree.getDMNode(root + "/" + rest) == null)
				tree.addInteriorNode(root + "/" + rest, null);
		}
	}
}
