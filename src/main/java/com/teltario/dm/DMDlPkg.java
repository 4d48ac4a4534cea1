/*
 * Gives the library one fixed download package name, "dlpkgfile", whatever the package id, so
 * every package is stored under the same file name.
 */
package com.teltario.dm;

import android.content.Context;

import com.teltario.dm.util.DMLog;
import com.teltario.dmlib.vdm.PLDlPkg;

/**
 * PL implementation. Destination file
 */
public class DMDlPkg implements PLDlPkg{

    private Context mContext= null;

    // constructor
    public DMDlPkg(Context pContext){
        mContext= pContext;
    }

	@Override
	public String getFilename(String packageId) {
        DMLog.logD(getClass().getSimpleName(), "getFilename() of DMDlPkg");

        return "dlpkgfile";
	}    
}
