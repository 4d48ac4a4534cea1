/*
 * Verifies a downloaded package with Android's RecoverySystem and hands it to recovery, replacing
 * UnPack's header-based unpacking. do_unpack remembers the package file and deletes it if
 * verification fails; bootToRecovery installs that same remembered file, so it must follow a
 * successful do_unpack.
 */
package com.teltario.dm.fota;

import android.content.Context;
import android.os.RecoverySystem;

import com.teltario.dm.DMCRegistryManager;
import com.teltario.dm.util.DMLog;
import com.teltario.dm.util.WipeStoper;

import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;

public class GoogleUnpack extends UnPack {

	/**
	 * Set by do_unpack and read by bootToRecovery; null until do_unpack has run.
	 */
	private File mPackageFile;
	
	public GoogleUnpack(Context pContext) {
		super(pContext);
	}

	@Override
	public ResultCode do_unpack(String packageFileName) {
		ResultCode ret = ResultCode.SUCCESS;

		RecoverySystem.ProgressListener listener = new RecoverySystem.ProgressListener(){
			@Override
			public void onProgress(int progress) {
				DMLog.logD("GoogleUnpack", "read progress --> " + progress);
			}
		};

		mPackageFile = new File(packageFileName);
		try{
			// An I/O failure maps to DELTA_FILE_ERROR and a signature failure to SIGNATURE_ERROR;
			// either way the package file is deleted.
			RecoverySystem.verifyPackage(mPackageFile, listener, null);
		} catch (IOException e) {
			e.printStackTrace();
			ret = ResultCode.DELTA_FILE_ERROR;
			mPackageFile.delete();
		} catch (GeneralSecurityException e) {
			e.printStackTrace();
			ret = ResultCode.SIGNATURE_ERROR;
			mPackageFile.delete();
		}

		return ret;
	}
	
	@Override
	public void bootToRecovery() {
		DMCRegistryManager regMgr = DMCRegistryManager.getInstance(mContext);
		DMLog.logD("GoogleUnpack", "bootToRecovery: " + WipeStoper.readCRACmd());
		try {
			WipeStoper.tryClearWipeStoper(regMgr);
			DMLog.logD("GoogleUnpack", "read CAR: " + WipeStoper.readCRACmd());
			RecoverySystem.installPackage(mContext, mPackageFile);
			WipeStoper.trySetWipeStoper(regMgr);
		} catch (IOException e) {
			e.printStackTrace();
			WipeStoper.trySetWipeStoper(regMgr);
		}
	}
}
