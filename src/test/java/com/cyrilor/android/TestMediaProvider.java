/*
 * Stands in for the device's media store, backed by one in-memory SQLite table; tests register it
 * under the authority "media". The first path segment of a URI is kept as the row's volume, and a
 * fourth segment, when present, is the row id. Every query, update and delete is limited to that
 * volume and id, with the caller's selection added on top.
 */
package com.cyrilor.android;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/** The device's media store in the tests: one audio table in memory behind content://media/<volume>/audio/media. */
public class TestMediaProvider extends ContentProvider {
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		// create(null) makes an in-memory database, so rows last only as long as this provider.
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, volume TEXT, _data TEXT, title TEXT, title_key TEXT, artist TEXT, album TEXT, mime_type TEXT,"
				+ " _size INTEGER, duration INTEGER, date_added INTEGER, is_ringtone INTEGER, is_alarm INTEGER, is_notification INTEGER, is_music INTEGER)");
		return true;
	}

	private String where(Uri uri, String selection) {
		String w = "volume = '" + uri.getPathSegments().get(0) + "'" + (uri.getPathSegments().size() > 3 ? " AND _id = " + ContentUris.parseId(uri) : "");
		// The caller's selection goes in parentheses so that an OR inside it stays under the
		// volume filter.
		return selection == null ? w : w + " AND (" + selection + ")";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
		return db.query("audio", projection, where(uri, selection), args, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		values.put("volume", uri.getPathSegments().get(0));
		// title_key is filled from the title on every insert.
		values.put("title_key", values.getAsString("title"));
		// The new URI ends in the row id that insert returns, or -1 if the insert failed.
		return ContentUris.withAppendedId(uri, db.insert("audio", null, values));
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return db.delete("audio", where(uri, selection), args);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return db.update("audio", values, where(uri, selection), args);
	}

	@Override
	public String getType(Uri uri) {
		Cursor c = query(uri, new String[] { "mime_type" }, null, null, null);
		// Null when no row matches the URI.
		return c.moveToFirst() ? c.getString(0) : null;
	}
}
