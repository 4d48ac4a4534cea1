/*
 * Holds one telephony carriers row as column values and saves it back. Values read from a cursor
 * land in mValues, and set records each change in both mValues and mChanged. For an existing row,
 * save sends only mChanged; for a new one it sends the full mValues and then takes the row id the
 * provider returns.
 */
package com.teltario.dm.settings;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * One APN of the telephony provider (content://telephony/carriers). A connection built from a
 * Context alone is empty and becomes a new row when saved.
 */
public class MobileConnection {
	static final Uri CARRIERS = Uri.parse("content://telephony/carriers");
	/**
	 * _id must stay first, because the cursor constructor reads it by index 0 and the rest by
	 * name.
	 */
	static final String[] COLUMNS = { "_id", "name", "apn", "user", "password", "type", "mcc", "mnc",
			"proxy", "port", "mmsc", "mmsproxy", "mmsport" };
	private final Context mContext;
	/**
	 * -1 marks a connection with no provider row yet; once an id is set, save switches to an
	 * update.
	 */
	private long mId = -1;
	private final ContentValues mValues = new ContentValues();
	/** The columns set since the connection was read or last saved. */
	private final ContentValues mChanged = new ContentValues();

	public MobileConnection(Context pContext) {
		mContext = pContext;
	}

	MobileConnection(Context pContext, Cursor pCursor) {
		mContext = pContext;
		// The cursor must stand on a row; MobileConnectionList's query loop moves it there.
		mId = pCursor.getLong(0);
		for (int i = 1; i < COLUMNS.length; i++) {
			mValues.put(COLUMNS[i], pCursor.getString(pCursor.getColumnIndexOrThrow(COLUMNS[i])));
		}
	}

	/** The value of a provider column, "" when it has none. */
	public String get(String pColumn) {
		String value = mValues.getAsString(pColumn);
		return value == null ? "" : value;
	}

	public void set(String pColumn, String pValue) {
		mValues.put(pColumn, pValue);
		mChanged.put(pColumn, pValue);
	}

	public String getType() {
		return get("type");
	}

	public String getName() {
		return get("name");
	}

	public String getApn() {
		return get("apn");
	}

	public String getUser() {
		return get("user");
	}

	public String getPassword() {
		return get("password");
	}

	public void setApn(String pApn) {
		set("apn", pApn);
	}

	public void setUser(String pUser) {
		set("user", pUser);
	}

	public void setPassword(String pPassword) {
		set("password", pPassword);
	}

	/**
	 * Writes the columns set on the connection back to the provider, so that what another copy of
	 * the same APN saved stays; a new connection becomes a row. False when the provider refused.
	 */
	public boolean save() {
		if (mId >= 0) {
			// Only a matched row counts as saved. The changes are kept when none was updated, so a
			// later save sends them again.
			boolean saved = mContext.getContentResolver().update(Uri.withAppendedPath(CARRIERS, Long.toString(mId)),
					mChanged, null, null) > 0;
			if (saved)
				mChanged.clear();
			return saved;
		}
		Uri row = mContext.getContentResolver().insert(CARRIERS, mValues);
		if (row == null)
			return false;
		// The new row's id is the last segment of the returned URI, e.g. .../carriers/42 gives 42.
		mId = Long.parseLong(row.getLastPathSegment());
		mChanged.clear();
		return true;
	}
}
