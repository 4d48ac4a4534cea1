/*
 * Loads carrier rows into MobileConnections, one per cursor row, querying the preferapn path when
 * only the preferred APN is wanted.
 */
package com.teltario.dm.settings;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import java.util.ArrayList;

/**
 * The APNs of the telephony provider, or only the preferred one.
 */
public class MobileConnectionList extends ArrayList<MobileConnection> {

	public MobileConnectionList(Context pContext) {
		this(pContext, false);
	}

	public MobileConnectionList(Context pContext, boolean pPreferredOnly) {
		Uri uri = pPreferredOnly ? Uri.withAppendedPath(MobileConnection.CARRIERS, "preferapn")
				: MobileConnection.CARRIERS;
		Cursor cursor = pContext.getContentResolver().query(uri, MobileConnection.COLUMNS, null, null, null);
		// A null cursor leaves the list empty.
		if (cursor == null)
			return;
		try {
			while (cursor.moveToNext()) {
				add(new MobileConnection(pContext, cursor));
			}
		} finally {
			// Closed even when building a connection fails.
			cursor.close();
		}
	}
}
