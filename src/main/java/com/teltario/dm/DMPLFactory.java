/*
 * Gives the library its platform implementations. Each getter builds a new registry,
 * download-package or storage object bound to the context passed to the constructor, so no
 * instance is shared between calls.
 */
package com.teltario.dm;

import android.content.Context;

import com.teltario.dmlib.vdm.PLDlPkg;
import com.teltario.dmlib.vdm.PLFactory;
import com.teltario.dmlib.vdm.PLRegistry;
import com.teltario.dmlib.vdm.PLStorage;

/**
 * Factory of PL implementation. Factory method pattern
 */
public class DMPLFactory implements PLFactory {

    private Context mContext = null;

    // constructor
    public DMPLFactory(Context pContext) {
        mContext = pContext;
    }

    @Override
    public PLRegistry getRegistry() {
        return new DMRegistry(mContext);
    }

    @Override
    public PLDlPkg getDownloadPkg() {
        return new DMDlPkg(mContext);
    }

    @Override
    public PLStorage getStorage() {
        return new DMStorage(mContext);
    }
}
