/*
 * Keeps the usage sessions in one SQLite table of analytics.db and serves it as a content
 * provider, where a uri names either the whole table or one row by id. Query, update and delete
 * pass the caller's selection through where(), which narrows it to the row id for an item uri and
 * rejects any other uri. Insert always adds to the table and returns the new row's item uri.
 */
package com.arcsoft.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;

/**
 * Usage sessions: one row per session with its open and close times in ms; close is -1 while the
 * session is open.
 */
public class AnalyticsProvider extends ContentProvider {
	public static final String AUTHORITY = "com.arcsoft.provider.analytics";
	private static final String TABLE = "sessions";
	private static final int SESSIONS = 1;
	private static final int SESSION_ID = 2;
	private static final UriMatcher sMatcher = new UriMatcher(UriMatcher.NO_MATCH);
	static {
		sMatcher.addURI(AUTHORITY, TABLE, SESSIONS);
		// The # matches a numeric segment, so a uri ending in sessions/5 names row 5.
		sMatcher.addURI(AUTHORITY, TABLE + "/#", SESSION_ID);
	}

	public static class AnalyticsUri {
		public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + TABLE);
	}

	private SQLiteOpenHelper mHelper;

	@Override
	public boolean onCreate() {
		// Version 1: onCreate makes the table when the database file is first created, and
		// onUpgrade leaves it as it is.
		mHelper = new SQLiteOpenHelper(getContext(), "analytics.db", null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, open INTEGER, close INTEGER)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		return true;
	}

	/** The selection of the uri: all rows, or the one row its id names. */
	private String where(Uri uri, String selection) {
		switch (sMatcher.match(uri)) {
		case SESSIONS:
			return selection;
		case SESSION_ID:
			String byId = "_id=" + ContentUris.parseId(uri);
			// The caller's selection is kept in parentheses so that an OR in it stays inside the
			// id test; for row 7 and "close <> ?" this gives "_id=7 AND (close <> ?)".
			return selection == null ? byId : byId + " AND (" + selection + ")";
		default:
			throw new IllegalArgumentException("Unknown uri " + uri);
		}
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Cursor c = mHelper.getReadableDatabase().query(TABLE, projection, where(uri, selection), selectionArgs, null, null, sortOrder);
		// Ties the cursor to this uri for change notices.
		c.setNotificationUri(getContext().getContentResolver(), uri);
		return c;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id = mHelper.getWritableDatabase().insert(TABLE, null, values);
		// SQLite's insert returns -1 on failure, which gives null; otherwise the row uri is built
		// on CONTENT_URI, whatever uri was passed in.
		return id < 0 ? null : ContentUris.withAppendedId(AnalyticsUri.CONTENT_URI, id);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return mHelper.getWritableDatabase().update(TABLE, values, where(uri, selection), selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return mHelper.getWritableDatabase().delete(TABLE, where(uri, selection), selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		// Any uri that is not a single row gets the directory type, including one that matches
		// nothing.
		return sMatcher.match(uri) == SESSION_ID ? "vnd.android.cursor.item/vnd.arcsoft.session" : "vnd.android.cursor.dir/vnd.arcsoft.session";
	}
}
