/*
 * Serves read-only device-information nodes, with the kind of node fixed by an integer given at
 * construction. read builds a string from the app's version name, system properties or the first
 * line of /proc/version, encodes it with the platform default charset and copies it into the
 * caller's buffer from an offset, or returns its length when the buffer is null. Multi-part values
 * join their parts with "..". Two helpers reshape property text: one decides whether the carrier
 * property gives way to a region-model-name string, the other inserts the build type into build
 * numbers that lack one. Any write throws VdmException.
 */
package com.teltario.dm.handler;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.SystemProperties;

import com.teltario.dm.util.DMLog;
import com.teltario.dmlib.vdm.NodeIoHandler;
import com.teltario.dmlib.vdm.VdmException;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VersionHandler implements NodeIoHandler{

    /**
     * Not range-checked here; a type outside 0 to 6 is rejected only when read reaches the default
     * case.
     */
    private int mVerType = -1;
    private Context mContext;
    public VersionHandler(int type, Context context){
        mVerType = type;
        mContext = context;
    }
    @Override
    public int read(int offset, byte[] data) throws VdmException {
        byte[] value = null;
        int readNum = 0;
        DMLog.logD(VersionHandler.class.getSimpleName(), "***** mVerType=" + mVerType + " *****", false);
        switch(mVerType){
        case 0: // software version
            // Both start as "1.3", but only swVersion is replaced, by the package's versionName
            // when the lookup succeeds; version 2.0 with serial X1 reads "2.0||X1..1.3".
            String swVersion = "1.3";
            String uiAlertVersion = "1.3";
            try {
                PackageInfo pinfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                if (pinfo != null) swVersion = pinfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                DMLog.logE(VersionHandler.class.getSimpleName(), "GetVersionName but get NameNotFoundException --> use default ");
            }
            // append the serial number to the software version
            swVersion  = swVersion +"||"+SystemProperties.get("ro.serialno", "Unknow");
            value = (swVersion + ".." + uiAlertVersion).getBytes();
            break;
        case 1: // baseband and kernel version
            String bb_ver = SystemProperties.get("gsm.version.baseband", "Unknow");
            String ker_ver = this.getFormattedKernelVersion();
            // The formatted kernel string joins the release directly to the user@host group, so
            // cutting at the first "@" keeps the release plus the user: "3.4.0", "builder@host"
            // and "#1" give "3.4.0builder@host #1", cut to "3.4.0builder". "Unavailable" passes
            // unchanged.
            String[] ker_Ary = ker_ver.split("@");
            ker_ver = ker_Ary[0];
            value = (bb_ver + ".." + ker_ver).getBytes();
            break;
        case 2: // firmware, build number and carrier
        	String fw_ver     = SystemProperties.get("ro.build.version.release", "Unknow");
        	String build_num  = checkBuildType(SystemProperties.get("ro.build.version.incremental", "Unknow"));
        	String carrier    = SystemProperties.get("ro.product.carrier", "Unknow");
        	// The carrier property is kept only in the a-b-c form; otherwise region, model and
        	// product name joined by dashes replace it.
        	if( useDefaultCarrierString(carrier) ) {
        		carrier = SystemProperties.get("ro.product.locale.region", "Unknow") + "-" + SystemProperties.get("ro.product.model", "Unknow") + "-" + SystemProperties.get("ro.product.name", "Unknow"); 
        	}
            value = ( fw_ver + ".." + build_num + ".." + carrier).getBytes();
            break;
        case 3: // hardware version
            String hw_ver = getHardwareVersion();
            value = hw_ver.getBytes();
            break;
        case 4: // model
            String mod = android.os.SystemProperties.get("ro.product.model", "Unknow");
            value = mod.getBytes();
            break;
        case 5: // manufacturer
            String man = android.os.SystemProperties.get("ro.product.manufacturer", "Unknow");
            value = man.getBytes();
            break;
        case 6: // carrier
            String carrier_info = android.os.SystemProperties.get("ro.product.carrier", "Unknow");
            if( useDefaultCarrierString(carrier_info) ) {
            	carrier_info = SystemProperties.get("ro.product.locale.region", "Unknow") + "-" + SystemProperties.get("ro.product.model", "Unknow") + "-" + SystemProperties.get("ro.product.name", "Unknow"); 
            }
            value = carrier_info.getBytes();
            break;
        default:
            throw new VdmException("Unknow handleType=" + mVerType);
        }
        
        if (null == value) {
            DMLog.logD(VersionHandler.class.getSimpleName(), "***** bytes is NULL *****", false);
            readNum = 0;
        } else {
            // A null buffer is a size query that returns the full value length.
            if (null == data) {
                DMLog.logD(VersionHandler.class.getSimpleName(), "***** data is NULL *****", false);
                readNum = value.length;
            } else {
                try {
                    ByteArrayInputStream baIn = new ByteArrayInputStream(value);
                    readNum = baIn.read(data, offset, data.length - offset);
                    baIn.close();
                }catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
        return readNum;
    }
    
    /**
     * Returns false only when the text has exactly two dashes: "US-ATT-X" gives start 2, end 6 and
     * middle "ATT", so it is kept; "ATT" (start = end = -1) and "A-B-C-D" (middle "B-C") both
     * return true.
     */
    private boolean useDefaultCarrierString( String carrier_str ) {
    	
    	boolean isDefaultFormat = true;
    	
    	if( null == carrier_str ) {
    		return true;
    	}
    	
    	int start = carrier_str.indexOf("-");
    	int end = carrier_str.lastIndexOf("-");
    	
    	if( start < end ) {
    		String tempStr = carrier_str.substring(start+1,end);
    		System.out.println(tempStr);
    		if( !tempStr.contains("-") ) {
    			isDefaultFormat = false;
    		}
    	} 
    	
    	
    	return isDefaultFormat;
    }
    
    private String checkBuildType(String build_num){
    	
    	// build format  2.13.40.33-14-user     do nothing
    	// build format  2.13.40.33-14-userdebug-gp   do nothing
    	// build format  2.13.40.33-14-gp   ===> the build type is inserted before the last part
    	if( build_num.contains("user") || build_num.contains("userdebug") || build_num.contains("eng")) {
    		return build_num;
    	}else {
    		String[] buildAry = build_num.split("-");
        	StringBuilder sb = new StringBuilder();
        	
        	int i=0;
        	for ( i=0; i<(buildAry.length - 1); i++ ) {
        		sb.append(buildAry[i]);
        		sb.append("-");
        	}
        	
        	sb.append(Build.TYPE);
        	sb.append("-");
        	sb.append(buildAry[i]);
        	
        	return sb.toString();
    	}
    	
    }

    @Override
    public void write(int offset, byte[] data, int totalSize)
            throws VdmException {
        // Every node this handler serves is read-only.
        throw new VdmException("Write Function NOT Implemented!!!");
    }
    
    private String getFormattedKernelVersion() {
        try {
            // Only the first line is parsed; the finally block closes the reader on every path,
            // and an IOException from opening or reading yields "Unavailable".
            BufferedReader br = new BufferedReader(new FileReader("/proc/version"), 256);
            try {
                String rawKernelVersion = br.readLine();
                // Group 1 is the kernel release, group 2 the user@host text in the first
                // parentheses with the host cut at its first dot, group 3 the token after the
                // second parenthesised part, and group 4 the rest after an optional PREEMPT; the
                // result uses only the first three.
                String PROC_VERSION_REGEX =
                        "\\w+\\s+"
                        + "\\w+\\s+"
                        + "([^\\s]+)\\s+"
                        + "\\(([^\\s@]+(?:@[^\\s.]+)?)[^)]*\\)\\s+"
                        + "\\([^)]+\\)\\s+"
                        + "([^\\s]+)\\s+"
                        + "(?:PREEMPT\\s+)?"
                        + "(.+)";
                Pattern p = Pattern.compile(PROC_VERSION_REGEX);
                Matcher m = p.matcher(rawKernelVersion);
                if (!m.matches()) {
                    DMLog.logE(VersionHandler.class.getSimpleName(), "Regex did not match on /proc/version: " + rawKernelVersion);
                    return "Unavailable";
                } else if (m.groupCount() < 4) {
                    DMLog.logE(VersionHandler.class.getSimpleName(), "Regex match on /proc/version only returned " + m.groupCount()
                            + " groups");
                    return "Unavailable";
                } else {
                    return (new StringBuilder(m.group(1)).append(m.group(2)).append(" ").append(m.group(3))).toString();
                }
            } finally {
                br.close();
            }
        } catch (IOException e) {
            DMLog.logE(VersionHandler.class.getSimpleName(), "IO Exception when getting kernel version for Device Info screen", e);

            return "Unavailable";
        }
    }
    
    /**
     * Defaults to "Unknown", unlike the "Unknow" used elsewhere, so with neither property set the
     * node reads "Unknown..Unknown".
     */
    private String getHardwareVersion() {
        // project name and board number
        String PRJ_Version = SystemProperties.get("PROJECT_NAME", "Unknown");
        String HW_Version  = SystemProperties.get("BOARD_NUMBER", "Unknown");
        
        return PRJ_Version + ".." + HW_Version;
    }

 }
