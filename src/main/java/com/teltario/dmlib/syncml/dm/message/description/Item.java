package com.teltario.dmlib.syncml.dm.message.description;

import com.teltario.dmlib.syncml.dm.InputStreamItem;
import com.teltario.dmlib.syncml.message.common.Source;
import com.teltario.dmlib.syncml.message.common.Target;
import com.teltario.dmlib.util.DMLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.kxml2.io.KXmlParser;
import org.kxml2.wap.Wbxml;
import org.kxml2.wap.WbxmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 *
 * Item
 * the <code>Item</code> element is a child of the following elements: <code>Add</code>, 
 * <code>Atomic</code>, <code>Delete</code>, <code>Replace</code>, <code>Status</code>
 * <br>An <code>Item</code> is composed of the following elements:
 * <ul>
 * <li>a <code>Target</code> element, which can be composed of the following elements, or left empty:
 * [<code>LocURI</code>] [<code>LocName</code>]
 * <li>a <code>Source</code> element, which can be composed of the following elements, or left empty:
 * [<code>LocURI</code>] [<code>LocName</code>]
 * <li>a <code>Meta</code> element, which can be left empty or present one time in a <code>Item</code>:
 * [<code>Meta</code>]
 * <li>a <code>Data</code> element, which can be left empty or present one time in a <code>Item</code>:
 * [<code>Data</code>]
 * <li>a <code>MoreData</code> element, which can be left empty or present one time in a <code>Item</code>:
 * [<code>MoreData</code>]
 * </ul>
 * <code>Data</code> is used to carry data, when required by the command to which <code>Item</code> is a parent.
 * An empty child element is used where the presence of a child element is required, but no specific
 * value can be specified for the child. 
 */
public class Item {

    private Target mTarget;
    private Source mSource;
    private Meta mMeta;
    
    private String mData;
    private boolean mMoreData;
    
    private String mSourceParent;
    private String mTargetParent;
    
    private int m_size=0;
    private InputStreamItem mInStreamItem=null;

	/**
     * Constructor:
     * constructs an item without initial content.
     * It fills nothing,it just prepare the item.
     */
    public Item() {
    	mMoreData=false;
    }
    
    /**
     * Constructor:
     * Contructs an item from parser which is positioning on 'Item' start tag.
     * @param parser
     */
    public Item(XmlPullParser parser){
    	mMoreData=false;
    	boolean condition = true;
    	String curTag = null;
    	while(condition)
    	{
    		try {
    			switch (parser.nextToken()) {
	                case XmlPullParser.START_TAG:
	                	// curTag keeps the last start tag seen, so later text is assigned to the
	                	// field named by the most recently opened element.
	                	curTag = parser.getName();
	                	if(curTag.equals("Target"))
	                		mTarget = new Target(parser);
	                	else if ("Source".equals(curTag))
	                		mSource = new Source(parser);
	                	else if ("Meta".equals(curTag))
	                		mMeta = new Meta(parser);
	                	else if ("MoreData".equals(curTag))
	                		mMoreData=true;
	                	break;
	                case XmlPullParser.TEXT:
	                case XmlPullParser.CDSECT:
	                case WbxmlParser.WAP_EXTENSION:
	                	
	                	String data = null;
	                	// Only KXmlParser and WbxmlParser yield data. With any other parser, the
	                	// field named by curTag is set to null.
	                	if(parser instanceof KXmlParser)
	                	{
		                	// whitespace-only text leaves the fields untouched
		                	if(parser.isWhitespace())
		                		break;
		                	data = parser.getText();
	                	}
	                	else if (parser instanceof WbxmlParser)
	                	{
	                		// From WBXML, only opaque data carries data; any other code also sets
	                		// the field named by curTag to null.
	                		if(((WbxmlParser)parser).getWapCode() == Wbxml.OPAQUE)
	                			data = new String((byte[]) ((WbxmlParser)parser).getWapExtensionData());
	                	}
	                	
	        			if ("SourceParent".equals(curTag)) 
	        				mSourceParent = data;
	        			else if ("TargetParent".equals(curTag)) 
	        				mTargetParent = data;
	            		else if ("Data".equals(curTag)) 
	            			mData = data;
	            		break;
	                    
	                case XmlPullParser.END_TAG:
	                	if("Item".equals(parser.getName())) 
	                		condition = false;
	                	break;
                	}
		    }
        	catch (XmlPullParserException e) {
				DMLog.logException(e);
				throw new IllegalStateException("bad Item", e);
			}
	    	catch (IOException e) {
	    		DMLog.logException(e);
	    		throw new IllegalStateException("bad Item", e);
			}
        }
	}

    /**
     * Return The target of the item.
     * 
     * @return The target URI of the item.
     */
    public Target getTarget() {
        return mTarget;
    }
	
    /**
     * Return The source of the item, may be null.
     * 
     * @return The source URI of the item.
     */
    public Source getSource() {
        return mSource;
    }

    /**
     * Set The source of the item.
     * 
     * @param source The source URI of the item.
     */
	public void setSource(Source source) {
		this.mSource = source;
	}

    /**
     * Return Retrieves the meta information for this item.
     * 
     * @return The meta information for this item.
     */
    public Meta getMeta() {
        return mMeta;
    }
    
	public void setMeta(Meta meta) {
		this.mMeta = meta;
	}

    /**
     * Returns the data associated with this item. If no data was 
     * associated with this item, null is returned.
     * 
     * @return The item's data or null.
     */
    public String getData() {
        return mData;
    }

    /**
     * Sets the data associated with this item.
     * 
     * @param data The source data for this item.
     */
    public void setData(String data) {
        mData = data;
    }
    
	@Override
	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("<Item>");
		if (mTarget != null) {
			sb.append(mTarget.toString());
		}
		if (mSource != null) {
			sb.append(mSource.toString());
		}
		if (mMeta != null) {
			sb.append(mMeta.toString());
		}
		
		if (mData != null) {
			// toString omits SourceParent and TargetParent, which toByteArray does write.
			sb.append("<Data><![CDATA[").append(mData).append("]]></Data>");
		}
		if (mMoreData) {
			sb.append("<MoreData/>");
		}
		sb.append("</Item>");
		return sb.toString();
	}

    public byte[] toByteArray(String szEncoding)
    		throws UnsupportedEncodingException, IOException{
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        // SourceParent, TargetParent and MoreData do not count here. An item holding only those is
        // written as the single byte 20 and loses them.
        if (mTarget == null && mSource == null && mData == null&& mMeta == null) 
        {
	        // Output an EMPTY TAG
        	baos.write(20);

        	return baos.toByteArray();
        }
        
        
        // Children follow in a fixed order: Target, Source, SourceParent, TargetParent, Meta,
        // Data, MoreData, then the closing END.
        baos.write(84);

        // Target
        if (mTarget != null) {
            baos.write(mTarget.toByteArray(szEncoding));
        }
        // Source
        if (mSource != null) {
            baos.write(mSource.toByteArray(szEncoding));
        }
        // SourceParent
        if (mSourceParent != null) {
        	baos.write(121);
            baos.write(Wbxml.OPAQUE);
            // The parent fields use the same multi-byte length form as Data.
            doWriteDataLength(mSourceParent.getBytes().length, baos);
            baos.write(mSourceParent.getBytes());
        	baos.write(Wbxml.END);
        }
        	
        // TargetParent
        if (mTargetParent != null) {
        	baos.write(122);
        	baos.write(Wbxml.OPAQUE);
            doWriteDataLength(mTargetParent.getBytes().length, baos);
            baos.write(mTargetParent.getBytes());
        	baos.write(Wbxml.END);
        }
        	
        // Meta
        if (mMeta != null)
            baos.write(mMeta.toByteArray(szEncoding));

        // Data
        if (mData != null) {
            baos.write(79);
            baos.write(Wbxml.OPAQUE);
            // The length counts bytes in the platform default encoding, matching the bytes written
            // next; szEncoding is not used for Data.
            int nbOfByte = mData.getBytes().length;
            doWriteDataLength(nbOfByte,baos);
            baos.write(mData.getBytes());
            baos.write(Wbxml.END);
        }
        
        //MoreData
        if(mMoreData){
        	baos.write(52);
        }
        
        baos.write(Wbxml.END);

        return baos.toByteArray();
    }
    
    /**
     * Writes a length as 7-bit groups, most significant first, with the high bit set on every byte
     * but the last. For example, 300 becomes 0x82 0x2C and 20000 becomes 0x81 0x9C 0x20. Lengths
     * of 2^28 or more throw IOException.
     */
    private void doWriteDataLength(int nbOfByte,ByteArrayOutputStream baos) throws IOException{
    	if(nbOfByte < 128){
    		baos.write((byte)nbOfByte);
    	} else if(nbOfByte >= 128 && nbOfByte < 16384)
    	{
    		/* bits 8-14 ... 2 byte length */
    		baos.write( 0x80 /*10000000*/ | ((nbOfByte >> 7) ));
    		baos.write( nbOfByte & 0x7f /*01111111*/);
    	}else if(nbOfByte >= 16384 && nbOfByte < 2097152) {
    		/* bits 15-21 ... 3 byte length */
    		baos.write( 0x80 /*10000000*/ | (nbOfByte >> 14) );
    		// The 0xFF mask keeps eight bits: bit 7 from 0x80, and bits 0 to 6 taken from bits 7
    		// to 13 of the length.
    		baos.write( 0xFF & (0x80 /*10000000*/ | (nbOfByte >> 7) ));
    		baos.write( nbOfByte & 0x7f /*01111111*/);
    	}else if(nbOfByte >= 2097152 && nbOfByte < 268435456) //2^28
    	{
    		/* bits 22-28 ... 4 byte length */
    		baos.write( 0x80 /*10000000*/ | (nbOfByte >> 21) );
    		baos.write( 0xFF & (0x80 /*10000000*/ | (nbOfByte >> 14)));
    		baos.write( 0xFF & (0x80 /*10000000*/ | (nbOfByte >> 7) ));
    		baos.write( nbOfByte & 0x7f /*01111111*/);
    	}else throw new IOException("Item: Too big message");
    }
    
    
}
