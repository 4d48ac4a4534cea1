/*
 * Loads the management tree from XML into Interior and Leaf nodes under a root named ".", looks
 * nodes up by URI, adds and removes them, and writes the tree back. Parsing recurses through
 * readChildren, giving each node its parent's URI. findByNodeURI walks names from the root, and
 * add and remove find the parent through it, so a node must carry the URI of an existing interior
 * parent.
 */
package com.teltario.dmlib.tree;

import android.util.Xml;

import com.teltario.dmlib.vdm.VdmException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Reads, searches, changes and writes the tree. The tree file is XML: under the root element
 * rdmtree, "interior" and "leaf" elements with the attributes name, format and type; a leaf's
 * text is its value.
 */
public class TreeManipulate {
	private final Interior mRoot = new Interior();

	public TreeManipulate(InputStream pIn) throws XmlPullParserException, IOException, TreePaserException {
		// A missing tree file is an error, not an empty tree.
		if (pIn == null)
			throw new TreePaserException("no tree file");
		mRoot.mName = ".";
		try {
			XmlPullParser parser = Xml.newPullParser();
			parser.setInput(pIn, "UTF-8");
			parser.nextTag();
			parser.require(XmlPullParser.START_TAG, null, "rdmtree");
			readChildren(parser, mRoot);
		} finally {
			// The stream is closed whether or not parsing succeeds.
			pIn.close();
		}
	}

	private void readChildren(XmlPullParser pParser, Interior pParent)
			throws XmlPullParserException, IOException, TreePaserException {
		// nextTag skips whitespace and stops at the parent's end tag, which ends this level.
		while (pParser.nextTag() == XmlPullParser.START_TAG) {
			String tag = pParser.getName();
			// Any tag other than interior becomes a leaf.
			DMNode node = "interior".equals(tag) ? new Interior() : new Leaf();
			node.mParent = pParent.getUri();
			node.mName = pParser.getAttributeValue(null, "name");
			node.mFormat = pParser.getAttributeValue(null, "format");
			node.mType = pParser.getAttributeValue(null, "type");
			if (node.mName == null)
				throw new TreePaserException("node without name in " + node.mParent);
			pParent.mChildren.add(node);
			// An interior's recursion ends on its own end tag, and nextText reads a leaf's text
			// through its end tag, so the loop resumes at the next sibling.
			if (node instanceof Interior)
				readChildren(pParser, (Interior) node);
			else
				node.mValue = pParser.nextText();
		}
	}

	/** The node at a URI such as "./DevInfo/DevId", null when there is none. */
	public DMNode findByNodeURI(String pUri) {
		if (pUri == null)
			return null;
		// E.g. "DevInfo/DevId/" becomes "./DevInfo/DevId" and splits into ".", "DevInfo" and
		// "DevId".
		if (pUri.endsWith("/"))
			pUri = pUri.substring(0, pUri.length() - 1);
		if (!pUri.equals(".") && !pUri.startsWith("./"))
			pUri = "./" + pUri;
		DMNode node = mRoot;
		for (String name : pUri.split("/")) {
			// The leading "." names the root itself.
			if (".".equals(name) && node == mRoot)
				continue;
			// A path running through a leaf finds no node.
			if (!(node instanceof Interior))
				return null;
			node = ((Interior) node).getChild(name);
			if (node == null)
				return null;
		}
		return node;
	}

	/** Places a node under its parent; 418 when it exists, 404 when the parent is missing. */
	public void add(DMNode pNode) throws TreePaserException, VdmException {
		DMNode parent = findByNodeURI(pNode.mParent);
		if (parent == null)
			throw new VdmException(404, "No parent for " + pNode.getUri());
		if (!(parent instanceof Interior))
			throw new TreePaserException("parent is a leaf: " + pNode.mParent);
		if (((Interior) parent).getChild(pNode.mName) != null)
			throw new VdmException(418, "Node exists: " + pNode.getUri());
		// Rewrites the parent URI in the tree's form, e.g. "DevInfo" becomes "./DevInfo", so
		// getUri matches later lookups.
		pNode.mParent = parent.getUri();
		((Interior) parent).mChildren.add(pNode);
	}

	/** Removes a node and everything under it. */
	public void remove(DMNode pNode) {
		DMNode parent = findByNodeURI(pNode.mParent);
		// The subtree goes with the node, since its children live inside it; a missing parent
		// leaves the tree unchanged.
		if (parent instanceof Interior)
			((Interior) parent).mChildren.remove(pNode);
	}

	public void writeToPersistor(OutputStream pOut) throws VdmException {
		try {
			XmlSerializer serializer = Xml.newSerializer();
			serializer.setOutput(pOut, "UTF-8");
			serializer.startDocument("UTF-8", null);
			serializer.text("\n");
			serializer.startTag(null, "rdmtree");
			writeChildren(serializer, mRoot, "\n");
			serializer.text("\n");
			serializer.endTag(null, "rdmtree");
			serializer.text("\n");
			serializer.endDocument();
			pOut.close();
		} catch (IOException e) {
			throw new VdmException("tree not written: " + e.getMessage());
		}
	}

	private void writeChildren(XmlSerializer pSerializer, Interior pParent, String pIndent) throws IOException {
		for (DMNode node : pParent.mChildren) {
			String tag = node instanceof Interior ? "interior" : "leaf";
			// Each level adds one space after a newline. The whitespace sits only between tags,
			// where nextTag skips it, so leaf values read back unchanged.
			pSerializer.text(pIndent + " ");
			pSerializer.startTag(null, tag);
			pSerializer.attribute(null, "name", node.mName);
			// Format and type are left out when null, so they read back as null.
			if (node.mFormat != null)
				pSerializer.attribute(null, "format", node.mFormat);
			if (node.mType != null)
				pSerializer.attribute(null, "type", node.mType);
			if (node instanceof Interior) {
				writeChildren(pSerializer, (Interior) node, pIndent + " ");
				pSerializer.text(pIndent + " ");
			} else if (node.mValue != null) {
				pSerializer.text(node.mValue);
			}
			pSerializer.endTag(null, tag);
		}
	}
}
