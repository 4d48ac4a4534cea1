package com.teltario.dm;

import android.content.Context;
import android.content.SharedPreferences;

import com.teltario.dm.util.DMLog;
import com.teltario.dmlib.vdm.PLRegistry;

/**
 * PL implementation. Registry
 *
 */
public class DMRegistry implements PLRegistry{
	private SharedPreferences mPreferences; 
	
	DMRegistry(Context context){
		// All values live in the preference file "vdm.reg".
		mPreferences= context.getSharedPreferences("vdm.reg", Context.MODE_PRIVATE);
	}
	
	@Override
	public Integer getIntValue(String pKey){
		// A missing key reads as 0; getStringValue returns null instead.
		Integer defaultValue= 0;
		defaultValue= mPreferences.getInt(pKey, defaultValue);

		DMLog.logD(this, "getIntValue(" + pKey + ") = " + defaultValue);

		return defaultValue;
	}

	@Override
	public String getStringValue(String pKey){
		String defaultValue= null;
		defaultValue= mPreferences.getString(pKey, defaultValue);

		DMLog.logD(this, "getStringValue(" + pKey + ") = " + defaultValue);

		return defaultValue;
	}

	@Override
	public void setIntValue(String pKey, int pValue){
		// commit() blocks until the value is written.
		mPreferences.edit().putInt(pKey, pValue).commit();

		DMLog.logD(this, "setIntValue(" + pKey + ", " + pValue + ")");
	}

	@Override
	public void setStringValue(String pKey, String pValue){
		mPreferences.edit().putString(pKey, pValue).commit();

		DMLog.logD(this, "setStringValue(" + pKey + ", " + pValue + ")");
	}
}
