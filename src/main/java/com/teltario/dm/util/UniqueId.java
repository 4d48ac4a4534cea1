/*
 * Supplies a device identifier and caches it in the registry. A cached value always wins;
 * otherwise the "ro.carrier" property picks the Wi-Fi MAC for wifi-only devices or the telephony
 * device ID for the rest. isReadyToUse is the check to make before getId. On a wifi-only device
 * with no MAC yet, that check may switch Wi-Fi on, and the next getWifiMac switches it off again
 * through the shared mIsWifiStartedByUs flag. Each getId also hands its result to writeDevAddr,
 * which stores it in a file unless a long enough one is already there.
 */
package com.teltario.dm.util;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemProperties;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.teltario.dm.DMCRegistryManager;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

public class UniqueId {
	/**
	 * Set only when isWifiReadyToUse switched Wi-Fi on; getWifiMac reads it and clears it.
	 */
	private boolean mIsWifiStartedByUs = false;
	private static UniqueId mUId = null;
	private Context mContext =null;
	private DMCRegistryManager mRegMgr;
	private UniqueId(Context pContext) {
		mContext = pContext;
		mRegMgr = DMCRegistryManager.getInstance(pContext);
	}
	/**
	 * Creates the single instance on first use; the context from that first call is kept and later
	 * contexts are ignored.
	 */
	public static UniqueId getInstances(Context pContext) {
		if(mUId == null) {
			mUId = new UniqueId(pContext);
		}
		return mUId;
	}

	/**
	 * Returns true at once when an ID is cached; otherwise it reports whether the source chosen by
	 * device type can give one yet.
	 */
	public boolean isReadyToUse() {
		if(mRegMgr.getUniqueId() != null) {
			DMLog.logD(this, "use cached uniqueID");
			return true;
        }

        String deviceType = SystemProperties.get("ro.carrier");

        if("wifi-only".equalsIgnoreCase(deviceType)){
        	return isWifiReadyToUse();
        }else{
        	return isTelephonyReadyToUse();
        }

	}
	
    /**
     * Returns the upper-cased ID, or null if the source gave none; only the Wi-Fi path stores its
     * value into the registry cache.
     */
    public String getId() {
		String id = null;
		if(mRegMgr.getUniqueId() != null) {
			DMLog.logD(this, "get cached uniqueID");
			id = mRegMgr.getUniqueId();
        } else {
	        String deviceType = SystemProperties.get("ro.carrier");
	        
	        if("wifi-only".equalsIgnoreCase(deviceType)){
	        	id = getWifiMac();
	        }else{
	        	id = getModemIMEI();
	        }
        }
        if(id != null) {
			id = id.toUpperCase();
        }
        // A null or empty ID is skipped inside writeDevAddr, so nothing is written for it.
        writeDevAddr(id);
        return id;
    }
    
	private void writeDevAddr(String pString) {
		if(pString == null || pString.length() == 0) {
			return ;
		}
		final String FILE_NAME = "/data/device_addr";

		File file = new File(FILE_NAME);

		if (file.exists()) {
			// A file already holding 12 or more characters is left as is; a shorter one is
			// rewritten.
			if (file.length() >= 12) {// length(mac_address) == 12
				return;
			}
		}

		BufferedWriter tmp = null;
		try {
			boolean newfile = file.createNewFile();
			// Readable by everyone, writable by the owner only.
			boolean readable = file.setReadable(true, false);
			boolean writable = file.setWritable(true, true);

			DMLog.logD(this, "newfile: " + newfile + ", readable: " + readable
					+ ", writable: " + writable);

			// FileWriter truncates, so shorter earlier content is replaced rather than appended
			// to.
			tmp = new BufferedWriter(new FileWriter(FILE_NAME));
			tmp.write(pString);

		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (tmp != null) {
				try {
					tmp.flush();
					tmp.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}
    
	
	private boolean isTelephonyReadyToUse() {
		TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);

		if(tm == null) {
			DMLog.logD(this,"===== TelephonyManager is NULL.");
			return false;
		}
		if(tm.getDeviceId() == null) {
			DMLog.logD(this,"===== TelephonyManager.getDeviceId() is NULL.");
			return false;
		}
		return true;
	}

	private String getModemIMEI() {
		TelephonyManager tm = (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
		return tm.getDeviceId();
	}

	private boolean isWifiReadyToUse() {
		boolean ready = false;
		WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		
		if(wifiManager == null){
			return ready;
		}else{
			if(wifiManager.getConnectionInfo() == null){
				return ready;
			}else{
				String mac = wifiManager.getConnectionInfo().getMacAddress();
				if(mac != null && !TextUtils.isEmpty(mac)){
					ready = true;
					return true;
				}else{
					// With no MAC and Wi-Fi off, Wi-Fi is turned on and false is returned, so a
					// later call can find the MAC once the radio is up.
					if (wifiManager.isWifiEnabled() == false) {
						wifiManager.setWifiEnabled(true);
						mIsWifiStartedByUs = true;
					}
				}
			}
		}
		
		return ready;
	}
	
	private String getWifiMac() {        
		WifiManager wifiManager = (WifiManager) mContext.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		String mac = wifiInfo.getMacAddress();
		if(mac != null ) {
			mac = mac.toUpperCase();
			// Colons are stripped except on the two listed models, so "aa:bb:cc:dd:ee:ff" becomes
			// "AABBCCDDEEFF", 12 characters, matching writeDevAddr's length check.
			if(!"TF101".equals(getEpadModelName()) && !"SL101".equals(getEpadModelName())){
				mac = mac.replaceAll(":", "");
			}
			// Caching here lets later isReadyToUse and getId calls skip the hardware.
			mRegMgr.setUniqueId(mac);
		}
		if(mIsWifiStartedByUs){
			// Wi-Fi that the readiness check switched on goes off again
			wifiManager.setWifiEnabled(false);
			mIsWifiStartedByUs=false;
		}

		return mac;
	}
	

	public String getEpadModelName(){
		String ret = SystemProperties.get("ro.epad.model", "");
		if(TextUtils.isEmpty(ret)){
			DMLog.logD(this, "Cannot get ro.epad.model");
		}		
		return ret;
	}
}
