/*
 * Checked exception that carries only a message describing how the tree file or node does not fit.
 */
package com.teltario.dmlib.tree;

/**
 * The tree file or a node added to the tree does not fit the tree.
 */
public class TreePaserException extends Exception {
	public TreePaserException(String pMsg) {
		super(pMsg);
	}
}
