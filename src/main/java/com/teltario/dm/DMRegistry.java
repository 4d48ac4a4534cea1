/*
 * Backs the library's key-value registry with the private preference file "vdm.reg". It reads and
 * writes int and string values and logs every access.
 */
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
		// A missing key reads as 0, so an absent key cannot be told apart from a stored 0.
		Integer value= mPreferences.getInt(pKey, 0);

		DMLog.logD(this, "getIntValue(" + pKey + ") = " + value);

		return value;
	}

	@Override
	public String getStringValue(String pKey){
		// A missing key returns null.
		String value= mPreferences.getString(pKey, null);

		DMLog.logD(this, "getStringValue(" + pKey + ") = " + value);

		return value;
	}

	@Override
	public void setIntValue(String pKey, int pValue){
		// commit writes synchronously before returning, so the value is stored once the setter
		// returns.
		mPreferences.edit().putInt(pKey, pValue).commit();

		DMLog.logD(this, "setIntValue(" + pKey + ", " + pValue + ")");
	}

	@Override
	public void setStringValue(String pKey, String pValue){
		// A null value removes the key under SharedPreferences rules, so a later read returns
		// null.
		mPreferences.edit().putString(pKey, pValue).commit();

		DMLog.logD(this, "setStringValue(" + pKey + ", " + pValue + ")");
	}
}
