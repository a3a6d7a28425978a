/*
 * Creates and migrates the on-device database behind CyrilorDbAdapter. SQLiteOpenHelper calls
 * onCreate for a new database and onUpgrade when the stored version is lower than
 * DATABASE_VERSION. onCreate builds the full current table, so new installs never run the ALTER
 * steps.
 */
package com.cyrilor.android.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class CyrilorDbHelper extends SQLiteOpenHelper
{
	
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade with the stored and new versions. Any
	 * schema change must add a matching step there.
	 */
	private static final int DATABASE_VERSION = 8;

	public CyrilorDbHelper(Context context)
	{
		super(context, DbConstants.DATABASE_NAME, null, DATABASE_VERSION);
	}
	
	@Override
	public void onCreate(SQLiteDatabase db)
	{
		// Already includes failed_reason and content_data_json, the columns that the version 7 and
		// 8 upgrade steps add.
		String sql = "CREATE TABLE " + DbConstants.CONTENT_TABLE_NAME + "( "
				+ DbConstants.CONTENT_COLUMN_ID				+ " integer primary key autoincrement, "
				+ DbConstants.CONTENT_COLUMN_CONTENT_ID 	+ " integer, "
				+ DbConstants.CONTENT_COLUMN_FILE 			+ " varchar(100), "
				+ DbConstants.CONTENT_COLUMN_TITLE 			+ " varchar(100), "
				+ DbConstants.CONTENT_COLUMN_URL 			+ " varchar(100), "
				+ DbConstants.CONTENT_COLUMN_IS_ALBUM 		+ " tinyint, "
				+ DbConstants.CONTENT_COLUMN_ITEMS_JSON 	+ " text, "
				+ DbConstants.CONTENT_COLUMN_ALBUM_NAME 	+ " varchar(100), "
				+ DbConstants.CONTENT_COLUMN_TRACK_NAME 	+ " varchar(100), "
				+ DbConstants.CONTENT_COLUMN_ARTIST_NAME 	+ " varchar(100), "
				+ DbConstants.CONTENT_COLUMN_DURATION 		+ " integer, "
				+ DbConstants.CONTENT_COLUMN_TYPE 			+ " tinyint, "
				+ DbConstants.CONTENT_COLUMN_STATUS 		+ " tinyint, "
				+ DbConstants.CONTENT_COLUMN_FAILED_REASON 	+ " tinyint, "
				+ DbConstants.CONTENT_COLUMN_DATE_ADDED 	+ " datetime,"
				+ DbConstants.CONTENT_COLUMN_CONTENT_DATA	+ " text "
				+ ");";
		
		final String tag = "CyrilorDbHelper";
		Log.d(tag,  "onCreate: " + sql);
		
		db.execSQL(sql);
		
		
		
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
	{
		boolean bNukeDatabase = false;
		
		if (bNukeDatabase)
		{
			String sql = "DELETE FROM " + DbConstants.CONTENT_TABLE_NAME 
					+ " WHERE " + DbConstants.CONTENT_COLUMN_ID + " > 0";
			db.execSQL(sql);
		}
		
		// Each step runs when the upgrade passes its version, so a database several versions
		// behind gets every step it missed, in order.
		if (oldVersion < 7 && newVersion >= 7)
		{
			// Adds the column to the existing table; rows already stored get NULL in it.
			String sql = "ALTER TABLE " + DbConstants.CONTENT_TABLE_NAME + " ADD "
					+ DbConstants.CONTENT_COLUMN_CONTENT_DATA + " text ";
			db.execSQL(sql);
		}
		
		// A version 6 database runs both steps; a version 7 one runs only this step.
		if (oldVersion < 8 && newVersion >= 8)
		{
			String sql = "ALTER TABLE " + DbConstants.CONTENT_TABLE_NAME + " ADD "
					+ DbConstants.CONTENT_COLUMN_FAILED_REASON + " tinyint ";
			db.execSQL(sql);
		}
		
	}


}
