/*
 * Parcelable that holds a download size and a string array of descriptor fields. Entry 11 of that
 * array is read as an install-param string of '&'-separated key=value pairs. Priority and
 * estimated install time are parsed from it on first request and then cached. Only the field array
 * and the size travel through the parcel, so the cached values are parsed again after
 * unparcelling.
 */
package com.teltario.dm;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

public final class RBDownloadDescriptor implements Parcelable {

    /**
     * Descriptor fields by position; index 11 is read as the install-param string.
     */
    public String[] field;
    public long size;
    
    /**
     * Parsed lazily from field[11]. Null means not parsed yet, so a descriptor with no priority is
     * parsed again on every call.
     */
    private String priority=null;
    /**
     * Install time in seconds, parsed lazily; 0 means it has not been computed yet.
     */
    private int installTime=0;
    
    public RBDownloadDescriptor(long pSize, String[] pField) {
    	
    	// Copies the array so later changes by the caller do not reach this object. The install
    	// getters need the array to have at least 12 entries.
    	field=pField.clone();
    	size=pSize;
    	
    }
    
    private RBDownloadDescriptor(Parcel pIn) {
    	
    	readFromParcel(pIn);
    	
    }
    
    /**
     * Reads in the order writeToParcel writes: the string array, then the size.
     */
    public void readFromParcel(Parcel in) {
		
		field = in.readStringArray();		
		size=in.readLong();
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		
		out.writeStringArray(field);
		out.writeLong(size);
	}

	@Override
	public int describeContents() {
		
		return 0;
	}
	
	public String getPriority() {
		if (priority==null) {
			priority=getInstallParamPriority(field[11]);
		}
		return priority;
	}
	
	public int getEstimatedInstallTime() {
		if (installTime==0) {
			installTime=
				getInstallParamEstimatedInstallTimeInSecs(field[11]);
		}
		return installTime;
	}
	
	/**
	 * Returns the rest of the first '&'-separated piece that starts with text, trimmed, or null
	 * when installParam is null or no piece matches. Both sides are lowercased before comparing,
	 * so the result is lowercase too. For example, text "priority=" on "Priority=High&x=1" gives
	 * "high".
	 */
	private static String getValue(String installParam,String text) {
		String[] tmpStrAry;
        String ret = null;
        
        String LowCaseText = text.toLowerCase();
        
        if(installParam != null) {
        	
        	tmpStrAry = installParam.toLowerCase().split("&");                
            
        	for(String tmpStr : tmpStrAry) {
            	
            	// This is a prefix test, so a space before the key inside a piece prevents a
            	// match.
            	if(tmpStr.startsWith(LowCaseText)) {                		
            		ret = tmpStr.substring(LowCaseText.length()).trim();                		
            		break;
            	}
            }
        }
        
        return ret;
		
	}

	/**
     * Get the priority value if install param of DD exist priority
     * 
     * @param installParam the value of InstallParam in Device Descriptor
     * 
     * @return priority value or null
     */
    
    public static String getInstallParamPriority(String installParam) {
    	
    	String s=null;
    	if(installParam == null) {
    		
            Log.i("RBDownloadDescriptor", "getPriority dd = null");            
        }
        else {
        	
        	String text="priority=";
            s=getValue(installParam,text);
        }

        return s;
    }
    
    /**
     * Get the Estimated Install Time in Serc value 
     * if install param of DD exist estimatedInstallTimeInSecs
     * 
     * @param installParam the value of InstallParam in Device Descriptor
     * 
     * @return estimatedInstallTimeInSecs value if exist, or default 10 minuten.
     */
    
    public static int getInstallParamEstimatedInstallTimeInSecs(String installParam) {
	    	
	    	// For example, "estimatedInstallTimeInSecs=300" gives 300. A missing key keeps 600,
	    	// and a non-numeric value such as "ten" is logged and also keeps 600.
	    	int ret=600;
	        
	        if(installParam == null) {
	        	
	            Log.i("RBDownloadDescriptor", "getEstimatedInstallTimeInSecs dd = null");            
	        }
	        else {
	        	String text="estimatedInstallTimeInSecs=";
	        	
	        	String tmpStr=getValue(installParam,text);
	        	if (tmpStr!=null) {
			        
			        try {
			        	ret=Integer.parseInt(tmpStr);
			        } 
			        catch (Exception e) {
			        	Log.e("RBDownloadDescriptor", "EstimatedInstallTime parse error");
			        }
	        	}

	        }

	        return ret;
    }
    
    /**
     * Rebuilds an instance through the private Parcel constructor.
     */
    public static final Parcelable.Creator<RBDownloadDescriptor> CREATOR = 
    	new Parcelable.Creator<RBDownloadDescriptor>() {

        public RBDownloadDescriptor createFromParcel(Parcel pIn) {

        	return new RBDownloadDescriptor (pIn);
        }

        public RBDownloadDescriptor[] newArray(int pSize) {

            return new RBDownloadDescriptor[pSize];
        }
    };
    

	
}
