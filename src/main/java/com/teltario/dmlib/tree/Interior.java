/*
 * Inner tree node keeping its children in insertion order; TreeManipulate fills and searches
 * mChildren.
 */
package com.teltario.dmlib.tree;

import java.util.ArrayList;

/**
 * An interior node; its value is the names of its children joined by '/'.
 */
public class Interior extends DMNode {
	final ArrayList<DMNode> mChildren = new ArrayList<DMNode>();

	@Override
	public String onRead() {
		StringBuilder sb = new StringBuilder();
		// E.g. children DevId and Man read as "DevId/Man".
		for (DMNode child : mChildren) {
			if (sb.length() > 0)
				sb.append('/');
			sb.append(child.mName);
		}
		return sb.toString();
	}

	@Override
	public void onWrite(String pValue) {
	}

	DMNode getChild(String pName) {
		for (DMNode child : mChildren) {
			if (child.mName.equals(pName))
				return child;
		}
		return null;
	}
}
