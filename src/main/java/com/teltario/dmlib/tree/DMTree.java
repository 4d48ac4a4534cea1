/*
 * Holds the process-wide device management tree and exposes path-based reads, writes, node
 * additions and handler registration. Each path operation resolves the node through TreeManipulate
 * and fails with VdmException when the path is not found. getDMTree builds the single instance
 * lazily from the stored tree file named by the registry entry pref_key_tree_file.
 * writeToPersistentStorage saves through a temporary copy, so a complete file stays on record
 * while the main one is rewritten. destory notifies registered observers and drops the instance,
 * so the next getDMTree reloads from storage.
 */
package com.teltario.dmlib.tree;

import com.teltario.dmlib.util.DMLog;
import com.teltario.dmlib.util.HexDump;
import com.teltario.dmlib.vdm.NodeAddHandler;
import com.teltario.dmlib.vdm.NodeDeleteHandler;
import com.teltario.dmlib.vdm.NodeExecuteHandler;
import com.teltario.dmlib.vdm.NodeIoHandler;
import com.teltario.dmlib.vdm.PLRegistry;
import com.teltario.dmlib.vdm.PLStorage;
import com.teltario.dmlib.vdm.VdmEngine;
import com.teltario.dmlib.vdm.VdmException;
import com.teltario.dmlib.vdm.VdmTree;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParserException;

/**
 * The in Memory Device Management tree.  
 *
 */
public class DMTree implements VdmTree{
	/**
	 * Lazily created singleton; it stays null when loading fails, so every later getDMTree call
	 * tries again.
	 */
	private static DMTree mDMTree=null;
	/**
	 * Storage and registry are fetched from VdmEngine on first load and reused when saving.
	 */
	private static PLStorage mStorage=null;
	private static PLRegistry mRegistry=null;
	private TreeManipulate mTreeMan;
	/**
	 * Observers told by destory, in registration order.
	 */
	private ArrayList<DMTreeDestoryObServer> destoryLists;
	
	private DMTree(InputStream in) throws XmlPullParserException, IOException, TreePaserException{
		mTreeMan = new TreeManipulate(in);
		destoryLists = new ArrayList<DMTreeDestoryObServer>();
	}
	
	public static DMTree getDMTree(){
		//need attention, should noly be single instace in a dm process
		if(mDMTree == null){
			try{
				mStorage = VdmEngine.getStorage();
				mRegistry = VdmEngine.getRegistry();
				String tmpFileName = mRegistry.getStringValue("pref_key_tree_file");
				FileInputStream ins = null;
				// A stored file counts as complete only when its last 512 bytes contain the
				// closing rdmtree tag. The item named in the registry is tried first, then DMTREE,
				// and if neither passes the stream stays null.
				if(tmpFileName!=null&&isStringContain(getFileLastLine(mStorage.getFullName(PLStorage.ItemType.valueOf(tmpFileName)), 512),"</rdmtree>"))
					ins = mStorage.openInputStream(PLStorage.ItemType.valueOf(tmpFileName));
				else if(isStringContain(getFileLastLine(mStorage.getFullName(PLStorage.ItemType.DMTREE), 512),"</rdmtree>"))
					ins = mStorage.openInputStream(PLStorage.ItemType.DMTREE);
				// Any failure, including a registry value that is not an ItemType name, is logged
				// and leaves mDMTree null.
				mDMTree = new DMTree(ins);
			}catch (Exception e) {
				DMLog.logException(e);
			}
		}
		return mDMTree;
	}
	
	// read at most the last range bytes of the file, null if it does not exist
	public static String getFileLastLine(String fileName, int range)throws IOException{
		String lastLine = null;
		RandomAccessFile racfile = null;
		long filelength;
		byte[] bytes;
		try {
			racfile = new RandomAccessFile(fileName,"r");
			filelength = racfile.length();
			// Example: a 2000-byte file with range 512 seeks to 1488 and reads 512 bytes, while a
			// 300-byte file is read whole; the bytes decode with the platform default charset.
			if(filelength <=range)
			{
				racfile.seek(0);
				bytes = new byte[(int) filelength];
			}
			else
			{
				long start = filelength - range;
				long length = filelength - start;
				racfile.seek(start);
				bytes = new byte[(int) length];
			}
			racfile.read(bytes);
			lastLine = new String(bytes);
		} catch (FileNotFoundException e) { 
			// A missing file gives null, which isStringContain treats as not containing the tag.
			return null;
		}finally {
			if(racfile != null){
				try {
					racfile.close();
				} catch (Exception e) {}
			}
		}
		return lastLine;
	}
	
	public static boolean isStringContain(String origin, String endTag) {
		return origin != null && -1 != origin.indexOf(endTag);
	}
	
	/**
	 * clear the memory helper class here
	 */
	public void destory(){
		for(DMTreeDestoryObServer obj:destoryLists){
			obj.destory();
		}
		destoryLists = null;
		// Clearing the static reference makes the next getDMTree build a new tree from storage.
		mDMTree=null;
		DMLog.logI("DMTree", "DMTree destoried!!!");
	}

	//register with the allocated object, so destory could be called from DMTree
	public void registerDestoryNotifier(DMTreeDestoryObServer obj){
		destoryLists.add(obj);
	}
	
	//store the tree here
	@Override
	public void writeToPersistentStorage() throws VdmException {
		try {
			// The tree goes first to TEMP_DMTREE, and the registry is pointed at it, so if writing
			// DMTREE is cut short the next load finds the registry naming the complete temporary
			// copy. Only after DMTREE is written does the registry switch back and the copy get
			// deleted.
			FileOutputStream out =  mStorage.openOutputStream(PLStorage.ItemType.TEMP_DMTREE, PLStorage.AccessMode.WRITE);
			mTreeMan.writeToPersistor(out);
			mRegistry.setStringValue("pref_key_tree_file", PLStorage.ItemType.TEMP_DMTREE.name());
			out =  mStorage.openOutputStream(PLStorage.ItemType.DMTREE, PLStorage.AccessMode.WRITE);
			mTreeMan.writeToPersistor(out);
			mRegistry.setStringValue("pref_key_tree_file", PLStorage.ItemType.DMTREE.name());
			mStorage.delete(PLStorage.ItemType.TEMP_DMTREE);
		} catch (FileNotFoundException e) {
			DMLog.logException(e);
			throw new VdmException(e.getMessage());
		}
		
	}

	//interface to get node
	public DMNode getDMNode(String path){
		return mTreeMan.findByNodeURI(path);
	}
	
	//interface to delete a node and all below it
	public void deleteNode(DMNode node){
		mTreeMan.remove(node);
	}
	
	//interface to add child node
	public void addChildLeafNode(String rootPath,String key, String format, String type,byte[] value) throws VdmException{
		DMNode leaf = new Leaf();
		leaf.mParent = rootPath;
		leaf.mName = key;
		leaf.mFormat = format;
		leaf.mType = type;
		// The bytes are decoded with the platform default charset and stored as text.
		leaf.mValue = new String(value);
		// A node the tree rejects fails the add.
		try{
			mTreeMan.add(leaf);
		} catch (TreePaserException e) {
			DMLog.logException(e);
			throw new VdmException(e.getMessage());
		}
	}
	
	//add node
	public void addInteriorChildNode(String rootPath,String key, String type) throws VdmException{
		DMNode interior = new Interior();
		interior.mParent = rootPath;
		interior.mName = key;
		interior.mType = type;
		try{
			mTreeMan.add(interior);
		} catch (TreePaserException e) {
			DMLog.logException(e);
			throw new VdmException(e.getMessage());
		}
	}
	
	//add node
	public void addInteriorNode(String path,String type) throws VdmException{
		// Splits at the last slash, so ./A/B gives parent ./A and name B; the path needs at least
		// one slash or substring throws.
		int index = path.lastIndexOf('/');
		String parentUri = path.substring(0, index);
		String nodeName = path.substring(index + 1);
		DMLog.logD("DMTree","parentUri:" + parentUri);
		DMLog.logD("DMTree","nodeName:" + nodeName);
		addInteriorChildNode(parentUri,nodeName,type);	
	}
	
	
	@Override
	public void addLeafNode(String path, String format, String type,byte[] value)
			throws VdmException {
		// Same split as addInteriorNode, then the leaf is added under the parent URI.
		int index = path.lastIndexOf('/');
		String parentUri = path.substring(0, index);
		String nodeName = path.substring(index + 1);
		DMLog.logD("DMTree","parentUri:" + parentUri);
		DMLog.logD("DMTree","nodeName:" + nodeName);
		addChildLeafNode(parentUri,nodeName,format,type,value);
	}
	
	@Override
	public int getIntValue(String path) throws VdmException {
		DMNode dmnode = mTreeMan.findByNodeURI(path);
		if(dmnode == null){
			throw new VdmException("No Such Node: " + path);
		}
		int result;
		try{
			// A value that is not a decimal integer, or a null read, comes back as 0 instead of
			// failing.
			result = Integer.parseInt(dmnode.onRead());
		}catch (NumberFormatException e) {
			result = 0;
		}
		return result;
	}

	@Override
	public String getStringValue(String path) throws VdmException {
		DMNode dmnode = mTreeMan.findByNodeURI(path);
		if(dmnode == null){
			throw new VdmException("No Such Node: " + path);
		}
		return dmnode.onRead();
	}

	@Override
	public void registerAdd(String path, NodeAddHandler handler) throws VdmException {
		DMNode dmnode = mTreeMan.findByNodeURI(path);
		if(dmnode == null){
			throw new VdmException("No Such Node: " + path);
		}
		dmnode.setAddHandler(handler);		
	}
	
	@Override
	public void registerDelete(String path,NodeDeleteHandler handler) throws VdmException {
		DMNode dmnode = mTreeMan.findByNodeURI(path);
		if(dmnode == null){
			throw new VdmException("No Such Node: " + path);
		}
		dmnode.setDelHandler(handler);		
	}
	
	public void registerExecute(String path,NodeExecuteHandler handler) throws VdmException {
		DMNode dmnode = mTreeMan.findByNodeURI(path);
		if(dmnode == null){
			throw new VdmException("No Such Node: " + path);
		}
		dmnode.setExecHandler(handler);		
	}

	@Override
	public void registerNodeIoHandler(String path, NodeIoHandler handler) throws VdmException {
		DMNode dmnode = mTreeMan.findByNodeURI(path);
		if(dmnode == null){
			throw new VdmException("No Such Node: " + path);
		}
		dmnode.setIoHandler(handler);
	}

	@Override
	public void replaceBinValue(String path, byte[] newValue)
			throws VdmException {
		DMNode dmnode = mTreeMan.findByNodeURI(path);
		if(dmnode == null){
			throw new VdmException("No Such Node: " + path);
		}
		// The bytes are stored as the text HexDump.dumpHexString makes of them, and the node is
		// tagged bin.
		dmnode.onWrite(HexDump.dumpHexString(newValue));
		dmnode.setFormat("bin");
	}

	@Override
	public void replaceIntValue(String path, int newValue)
			throws VdmException {
		DMNode dmnode = mTreeMan.findByNodeURI(path);
		if(dmnode == null){
			throw new VdmException("No Such Node: " + path);
		}
		// The value is stored as decimal text and tagged int, which getIntValue parses back.
		dmnode.onWrite(Integer.toString(newValue));
		dmnode.setFormat("int");
	}

	@Override
	public void replaceStringValue(String path, String newValue)throws VdmException {
		DMNode dmnode = mTreeMan.findByNodeURI(path);
		if(dmnode == null){
			throw new VdmException("No Such Node: " + path);
		}
		dmnode.onWrite(newValue);
		// String writes are tagged chr; this format tag is what tells the three replace methods'
		// stored text apart.
		dmnode.setFormat("chr");
	}
}
