/*
 * Stores played tracks in a local SQLite table and reads them back as MXRPlayHistoryDBItem
 * objects. addTrack flattens an MXRPlayerItem and its MXRStation into one row stamped with the
 * current time in milliseconds, and getAllTracks walks every row and copies the columns by
 * position into items. SQLiteOpenHelper calls onCreate the first time the database is opened and
 * onUpgrade when DB_VERSION rises, and an upgrade discards all stored history.
 */
package com.cyrilor.android.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.android.myxer.core.utils.L;
import com.cyrilor.android.api.models.MXRStation;
import com.cyrilor.android.radio.MXRPlayerItem;

import java.util.ArrayList;
import java.util.List;

public class MXRTrackHistorySQLiteHelper extends SQLiteOpenHelper {
	// Database Version
	private static final int DB_VERSION = 1;
	private static final String DB_NAME = "TrackPlayHistory";
	// Table name
	private static final String TABLE_NAME = "play_history";
	// Field names
	private static final String KEY_ID = "id";
	private static final String KEY_TRACK_TITLE = "title";
	private static final String KEY_ALBUM_TITLE = "album_title";
	private static final String KEY_ARTIST_NAME = "artist";
	private static final String KEY_TRACK_ID = "track_id";
	private static final String KEY_STATION_ID = "station_id";
	private static final String KEY_STATION_NAME = "station_name";
	private static final String KEY_FETCH_DATE_TIME = "fetch_date_time";
	private static final String KEY_TRACK_OFFSET_MS = "track_offset_ms";
	private static final String KEY_USER_ID = "user_id";
	private static final String KEY_API_ROOT_INDEX = "api_root_index";
		
	/**
	 * Column names in the same order as the CREATE TABLE statement; getAllTracks reads by
	 * positions 1 to 10, so this order cannot change unless those reads change with it.
	 */
	private static final String[] COLUMNS = {
		KEY_ID,
		KEY_TRACK_TITLE,
		KEY_ALBUM_TITLE,
		KEY_ARTIST_NAME,
		KEY_TRACK_ID,
		KEY_STATION_ID,
		KEY_STATION_NAME,
		KEY_FETCH_DATE_TIME,
		KEY_TRACK_OFFSET_MS,
		KEY_USER_ID,
		KEY_API_ROOT_INDEX};
		
	/**
	 * Passes a null cursor factory so the default Cursor type is used; the database file itself is
	 * opened only on the first getWritableDatabase call.
	 */
	public MXRTrackHistorySQLiteHelper(Context context) {
		// Creating a new database that can be queried and updated.
		super(context, DB_NAME, null, DB_VERSION);
	}
	// Creating Tables	
	@Override
	public void onCreate(SQLiteDatabase db) {
		String CREATE_PLAY_HISTORY_TABLE = 
				"CREATE TABLE " + TABLE_NAME + " ( "
				+ KEY_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ KEY_TRACK_TITLE + " TEXT, "
				+ KEY_ALBUM_TITLE + " TEXT, "
				+ KEY_ARTIST_NAME + " TEXT, "
				+ KEY_TRACK_ID + " LONG, "
				+ KEY_STATION_ID + " LONG, "
				+ KEY_STATION_NAME + " TEXT, "
				+ KEY_FETCH_DATE_TIME + " LONG, "
				+ KEY_TRACK_OFFSET_MS + " LONG, "
				+ KEY_USER_ID + " LONG, "
				+ KEY_API_ROOT_INDEX + " INT"
				+ " )";
		// A SQLException here is printed and swallowed rather than passed on to whichever call
		// opened the database.
		try {
			db.execSQL(CREATE_PLAY_HISTORY_TABLE);
		} catch (SQLException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Any version change drops every stored row and rebuilds an empty table; no history is carried
	 * across.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Drop the table if it exists.
		db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		// Recreate the table.
		this.onCreate(db);
	}
		
	/**
	 * This method adds a track to the play history database.
	 */
	public void addTrack(
			MXRPlayerItem trackItem,
			MXRStation parentStation,
			long userId,
			int firstRootIndex) {
		// Opens the database, creating it on first use; it is closed again at the end, so each
		// call pays the full open cost.
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(KEY_TRACK_TITLE, trackItem.title);
		values.put(KEY_ALBUM_TITLE, trackItem.album);
		values.put(KEY_ARTIST_NAME, trackItem.artist);
		values.put(KEY_TRACK_ID, trackItem.id);
		values.put(KEY_STATION_ID, parentStation.id);
		values.put(KEY_STATION_NAME, parentStation.name);
		// The timestamp comes from the wall clock at insert time, not from the track item.
		values.put(KEY_FETCH_DATE_TIME, System.currentTimeMillis());
		values.put(KEY_TRACK_OFFSET_MS, trackItem.offset_ms);
		values.put(KEY_USER_ID, userId);
		values.put(KEY_API_ROOT_INDEX, firstRootIndex);

		// insert returns -1 on failure; that case is only logged, and the method still returns
		// normally.
		if (-1 == db.insert(TABLE_NAME, null, values)) {
			L.d("ERROR: Could not insert track into track history DB");
		}
		db.close();
	}
	
	public List<MXRPlayHistoryDBItem> getAllTracks() {
		List<MXRPlayHistoryDBItem> trackHistoryList
		= new ArrayList<MXRPlayHistoryDBItem>();
		// Select All Query
		String selectQuery = "SELECT * FROM " + TABLE_NAME;
		SQLiteDatabase db = this.getWritableDatabase();
		Cursor cursor = db.rawQuery(selectQuery, null);
		// Looping through all rows and adding to list.
		if (cursor.moveToFirst()) {
			do {
				MXRPlayHistoryDBItem HistoryItem
				= new MXRPlayHistoryDBItem();
				// Index 0 is the autoincrement id and is skipped; indices 1 to 10 follow the
				// CREATE TABLE column order.
				HistoryItem.trackTitle = cursor.getString(1);
				HistoryItem.albumName = cursor.getString(2);
				HistoryItem.artistName = cursor.getString(3);
				// track_id is read as text and then parsed, so a null value in that column throws
				// NumberFormatException.
				HistoryItem.trackId = Long.parseLong(cursor.getString(4));
				HistoryItem.stationId = cursor.getLong(5);
				HistoryItem.stationName = cursor.getString(6);
				HistoryItem.timeAddedMS = cursor.getLong(7);
				HistoryItem.offset_ms = cursor.getLong(8);
				HistoryItem.userId = cursor.getLong(9);
				HistoryItem.apiRootIndex = cursor.getInt(10);
				// Adding track to list.
				trackHistoryList.add(HistoryItem);
			} while (cursor.moveToNext());
		}
		// Return track list.
		return trackHistoryList;
	}
	
}
