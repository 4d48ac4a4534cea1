/*
 * Extracts a package made of a serialized Header followed by up to three raw sections (ua, fs,
 * fw), writing each to /data/dm and checking it against an HMAC-SHA1 in the header. do_unpack
 * drives readAllFromFile, which fills mHeader and the include flags; any failure wipes /data/dm
 * and resets the flags. bootToRecovery then turns the flags into a recovery argument, so it needs
 * a prior successful do_unpack on the same instance.
 */
package com.teltario.dm.fota;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.teltario.dm.exception.PathNotCreateException;
import com.teltario.dm.util.DMLog;
import com.teltario.dm.util.DMUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class UnPack {
	Header mHeader;
	protected Context mContext;
	boolean misReadFromFile = false;
	/**
	 * Set as each section is written, cleared together on failure, and encoded by getUpdateText.
	 */
	private boolean mIsIncludeFS = false;
	private boolean mIsIncludeFW = false;
	private boolean mIsIncludeUA = false;
	private String UPDATE_CMD_ARG = "--fota_update=";

	public enum ResultCode{
		SUCCESS,
		DELTA_FILE_ERROR,
		SIGNATURE_ERROR,
	}
	
	public UnPack(Context pContext) {
		mContext = pContext;
	}
	
	private boolean isIncludeFS() {
		return mIsIncludeFS;
	}

	private boolean isIncludeFW() {
		return mIsIncludeFW;
	}

	private boolean isIncludeUA() {
		return mIsIncludeUA;
	}

	/**
	 * Copies length bytes (fewer if the stream ends) in chunks of at most 1024 while feeding them
	 * to HMAC-SHA1 keyed with Common.KEY, returning the MAC of what was copied; length 2500 reads
	 * 1024, 1024, then 452. A non-positive length writes nothing and returns null.
	 */
	private byte [] writeToDeltaFile(FileInputStream fis, String file, int length) throws FileNotFoundException, IOException, NoSuchAlgorithmException, InvalidKeyException {
		if( length > 0 ) {
			byte [] buffer = new byte[1024];
			byte [] sig = null;
			
			Mac hmacSha1 = Mac.getInstance("HmacSHA1");
			Key key = new SecretKeySpec(Common.KEY, 0, Common.KEY.length, hmacSha1.getAlgorithm());
			hmacSha1.init(key);

			FileOutputStream fos = new FileOutputStream(file);

			// read file
			int readCount = 0;
			try {
				do{
					int l = fis.read(buffer, 0, Math.min(1024, length - readCount));
					
					if(l != -1){
						hmacSha1.update(buffer, 0, l);
						fos.write(buffer, 0, l);
					}else{
						break;
					}
					readCount += l;
				}while(readCount < length);
			} finally {
				fos.close();
			}
			sig = hmacSha1.doFinal();

			return sig;
		}

		return null;
	}

	/**
	 * Returns DELTA_FILE_ERROR for a missing package or one with no section, SIGNATURE_ERROR for a
	 * MAC mismatch, otherwise SUCCESS; it throws only when /data/dm cannot be created.
	 */
	ResultCode readAllFromFile(final String packageFile) throws PathNotCreateException{
		byte [] ua = null;
		byte [] fs = null;
		byte [] fw = null;
		ResultCode ret = ResultCode.SUCCESS;
		File dir = new File("/data/dm/");
		
		if( !dir.exists() ) {
			if(!dir.mkdirs()) {
				throw new PathNotCreateException();
			}
		}

		File f = new File(packageFile);
		if (!f.exists()) {
			Log.v("UnPack", "File not found: " + packageFile);
			ret = ResultCode.DELTA_FILE_ERROR;
		}else{
			FileInputStream fis = null;
			try {
				fis = new FileInputStream(f);
				// Only the header's own types may be read from a downloaded package.
				ObjectInputStream ois = new ObjectInputStream(fis) {
					@Override
					protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
						// "[B" is the JVM name for byte[], used by the signature fields, and Enum
						// is listed because a serialized enum names it as its superclass.
						if (!Arrays.asList(Header.class.getName(), Common.priority.class.getName(), Enum.class.getName(), "[B")
								.contains(desc.getName())) {
							throw new InvalidClassException(desc.getName(), "not a package header type");
						}
						return super.resolveClass(desc);
					}
				};
				mHeader = (Header) ois.readObject();
				Log.v("UnPack",  mHeader.toString());
				// Sections follow the header in the same stream in ua, fs, fw order, so this order
				// must match the package layout; a zero length skips a section.
				if(mHeader.ua_length > 0) {
					Log.v("UnPack", "write ua");
					ua = writeToDeltaFile(fis, "/data/dm/ua", mHeader.ua_length);
					mIsIncludeUA = true;
				}
				if(mHeader.fs_length > 0) {
					Log.v("UnPack", "write fs");
					fs = writeToDeltaFile(fis, "/data/dm/fs", mHeader.fs_length);
					mIsIncludeFS = true;
				}
				if(mHeader.fw_length > 0) {
					Log.v("UnPack", "write fw");
					fw = writeToDeltaFile(fis, "/data/dm/fw", mHeader.fw_length);
					mIsIncludeFW = true;
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (ClassNotFoundException e) {
				e.printStackTrace();
			} catch (InvalidKeyException e) {
				e.printStackTrace();
			} catch (NoSuchAlgorithmException e) {
				e.printStackTrace();
			} finally {
				if (fis != null) {
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if(ua!=null || fs!=null || fw!=null) {
					if(!Arrays.equals(ua, mHeader.ua_sig)){
						Log.e("UnPack", "ua sig error;");
						ret = ResultCode.SIGNATURE_ERROR;
					} else if(!Arrays.equals(fs, mHeader.fs_sig)) {
						Log.e("UnPack", "fs sig error;");
						ret = ResultCode.SIGNATURE_ERROR;
					} else if(!Arrays.equals(fw, mHeader.fw_sig)) {
						Log.e("UnPack", "fw sig error;");
						ret = ResultCode.SIGNATURE_ERROR;
					}
				}else {
					Log.e("UnPack", "no file in update package;");
					ret = ResultCode.DELTA_FILE_ERROR;
				}
				// On failure every file in /data/dm is removed, not just this package's sections.
				if( ret != ResultCode.SUCCESS ) {
					Log.e("UnPack", "delete all files");
					deleteUpdates();
					mIsIncludeUA = mIsIncludeFW = mIsIncludeFS = false;
				}
				// The downloaded package is deleted whether or not unpacking succeeded.
				deleteFile(f);
			}
		}
		
		return ret;
	}
	
	private static void deleteFile(File f) {
		if(f != null && f.exists())
			f.delete();
	}

	public ResultCode do_unpack(String packageFile) {
		ResultCode ret;
		try {
			ret = readAllFromFile(packageFile);
			if(ret != ResultCode.SUCCESS) {
				return ret;
			}
		}catch (PathNotCreateException e) {
			Log.e("UnPack", "Path not create.");
			ret = ResultCode.DELTA_FILE_ERROR;
			return ret;
		}
		misReadFromFile = true;
		ret = ResultCode.SUCCESS;
		
		return ret;
		
	}
	
	/**
	 * Deletes only the direct entries of /data/dm; if that path is a plain file, it is deleted
	 * instead.
	 */
	static void deleteUpdates(){
		DMLog.logD("UnPack", "Delete all Update Files.");
		
		File dmDir = new File("/data/dm/");
		if (dmDir.exists()) {
			if (dmDir.isDirectory()) {
				File [] files = dmDir.listFiles();
				for(File f : files){
					deleteFile(f);
				}
			} else {
				dmDir.delete();
			}
		}
	}
	
	/**
	 * Built only after DMUtils.waitforCall returns. CASE0 when ua is present, otherwise fw adds 1
	 * and fs adds 2, so fw plus fs gives CASE3, fs alone CASE2, and no flags CASE0.
	 */
	private String getUpdateText(){
		// waiting call
		DMUtils.waitforCall();

		String updateString ;
		if(isIncludeUA()){
			updateString = "CASE0";
		} else {
			int cnt = 0;
			if(isIncludeFW()){
				cnt |= 1;
			}
			if(isIncludeFS()){
				cnt |= 2;
			}
			updateString = "CASE" + cnt;
		}
		return UPDATE_CMD_ARG + updateString;
	}

    /**
     * Sends the argument in a broadcast instead of rebooting directly.
     */
    public void bootToRecovery() {
        final Intent intent = new Intent("com.teltario.dm.action.fotareboot");
        intent.putExtra("com.teltario.dm.fotareboot.args", getUpdateText());

        mContext.sendBroadcast(intent);
    }
}
