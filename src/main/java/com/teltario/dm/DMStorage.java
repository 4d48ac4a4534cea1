/*
 * Maps each storage item type to a file and opens streams on it. The delta package is kept in the
 * system download cache directory, and every other item in the app's private files directory.
 * getFileName gives the base name and getFullName the absolute path. openOutputStream turns the
 * library's access mode into a Context mode. It writes the delta through a plain FileOutputStream,
 * because openFileOutput only opens files in the private files directory.
 */
package com.teltario.dm;

import android.content.Context;
import android.os.Environment;

import com.teltario.dm.util.DMLog;
import com.teltario.dmlib.vdm.PLStorage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;

/**
 * PL implementation. Internal storage file
 */
public class DMStorage implements PLStorage{

	private Context mContext;

	public DMStorage(Context pContext){
		mContext= pContext;
	}

    /**
     * Static, so callers can get the delta path without an instance; a slash is added only when
     * the directory path lacks one, so "/d" becomes "/d/dlpkgfile".
     */
    public static String getDeltaFullName() {
        String f = Environment.getDownloadCacheDirectory().getAbsolutePath();
        String name = "dlpkgfile";

        StringBuilder builder = new StringBuilder();
        if (!f.endsWith("/")) f = f + "/";

        return builder.append(f).append(name).toString();
    }

    @Override
    public String getFullName(ItemType pType) {
        String result = "";

        // Only FUMODELTA leaves the private files directory; every other type is joined to
        // getFilesDir.
        if (pType == ItemType.FUMODELTA) {
            result = getDeltaFullName();
        } else {
            String f = mContext.getFilesDir().getAbsolutePath();
            String name = getFileName(pType);

            StringBuilder builder = new StringBuilder();
            if (!f.endsWith("/")) f = f + "/";

            result = builder.append(f).append(name).toString();
        }

        return result;
    }

	@Override
	public String getFileName(ItemType pType) {
        String result= "";

        switch(pType) {
            case TEMP_DMTREE          :       result= "tmp_tree.xml"; break;
            case DLRESUME           :       result= "dlresume.dat"; break;
            case CONN_ERROR           :       result= "conn_error.xml"; break;
            case FUMODELTA    :
                result= "dlpkgfile";
                break;
            // Any type not listed above falls back to "tree.xml".
            default  :       result= "tree.xml"; break;
        }

        return result;
	}

	@Override
	public void delete(ItemType pType) {
		// The boolean result of File.delete is dropped, so deleting a file that does not exist is
		// silent.
		new File(getFullName(pType)).delete();
	}

	@Override
	public InputStream openkeyStore() {
		return mContext.getResources().openRawResource(R.raw.keystore);
	}

	@Override
	public FileInputStream openInputStream(ItemType pItemType)
			throws FileNotFoundException {
		DMLog.logD(getClass().getSimpleName(), "invoke openInputStraem() of DMStorage.....");

		// Throws FileNotFoundException if the item's file does not exist yet.
		return new FileInputStream(getFullName(pItemType));
	}

	@Override
	public FileOutputStream openOutputStream(ItemType pItemType,
			AccessMode pAccessMode) throws FileNotFoundException {
        DMLog.logD(getClass().getSimpleName(), "invoke openInputStraem() of DMStorage.....");

        String filename= getFileName(pItemType);
		int accessMode= Context.MODE_PRIVATE;

		// APPEND appends, WRITE truncates in private mode, and any other value selects
		// MODE_WORLD_READABLE.
		if (pAccessMode == AccessMode.APPEND){
			accessMode= Context.MODE_APPEND;
		}else if (pAccessMode == AccessMode.WRITE){
			accessMode= Context.MODE_PRIVATE;
		}else{
			accessMode= Context.MODE_WORLD_READABLE;
		}

        if (pItemType == ItemType.FUMODELTA) {
            // For the delta, only the append choice carries over; every mode other than APPEND
            // truncates the file.
            return new FileOutputStream(getFullName(pItemType), accessMode == Context.MODE_APPEND);
        }

        return mContext.openFileOutput(filename, accessMode);
	}
}
