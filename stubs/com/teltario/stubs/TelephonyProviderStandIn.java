/*
 * Rows sit in an in-memory SQLite database with no file name, unlike the platform's stored one;
 * update ignores its selection and takes the URI's last segment as the _id.
 */
package com.teltario.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Stand-in for the telephony APN provider (authority "telephony"): content://telephony/carriers
 * and its rows, and /carriers/preferapn for the preferred APN, kept in SQLite.
 */
public class TelephonyProviderStandIn extends ContentProvider {
	private SQLiteOpenHelper mDb;

	@Override
	public boolean onCreate() {
		mDb = new SQLiteOpenHelper(getContext(), null, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE carriers (_id INTEGER PRIMARY KEY, name TEXT, apn TEXT, user TEXT,"
						+ " password TEXT, type TEXT, mcc TEXT, mnc TEXT, proxy TEXT, port TEXT, mmsc TEXT,"
						+ " mmsproxy TEXT, mmsport TEXT, preferred INTEGER DEFAULT 0)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if ("preferapn".equals(uri.getLastPathSegment()))
			return mDb.getReadableDatabase().query("carriers", projection, "preferred = 1", null, null, null, "_id");
		return mDb.getReadableDatabase().query("carriers", projection, selection, selectionArgs, null, null,
				sortOrder == null ? "_id" : sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return ContentUris.withAppendedId(uri, mDb.getWritableDatabase().insert("carriers", null, values));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return mDb.getWritableDatabase().update("carriers", values, "_id = ?",
				new String[] { uri.getLastPathSegment() });
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return mDb.getWritableDatabase().delete("carriers", selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
