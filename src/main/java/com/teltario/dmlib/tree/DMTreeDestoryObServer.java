/*
 * Callback interface with one method, destory, taking no arguments and returning nothing.
 */
package com.teltario.dmlib.tree;

/**
 * Told when the DMTree it registered with is destroyed.
 */
public interface DMTreeDestoryObServer {
	void destory();
}
