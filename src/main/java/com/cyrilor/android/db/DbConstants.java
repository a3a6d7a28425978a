package com.cyrilor.android.db;

/**
 * Names shared by CyrilorDbHelper's schema and CyrilorDbAdapter's queries; renaming a column here
 * changes both, while existing databases keep the old name unless onUpgrade migrates it.
 */
public final class DbConstants
{
	// database
	public static final String DATABASE_NAME 	= "cyrilor.db";

    public static final String CONTENT_TABLE_NAME	= "content";

    // content table columns
    public static final String CONTENT_COLUMN_ID 				= "id";
    public static final String CONTENT_COLUMN_CONTENT_ID 		= "content_id";
    public static final String CONTENT_COLUMN_FILE 				= "file";
    public static final String CONTENT_COLUMN_TITLE 			= "title";
    public static final String CONTENT_COLUMN_DURATION 			= "duration";
    public static final String CONTENT_COLUMN_TYPE 				= "type";
    public static final String CONTENT_COLUMN_STATUS 			= "status";
    public static final String CONTENT_COLUMN_DATE_ADDED 		= "date_added";
    public static final String CONTENT_COLUMN_FAILED_REASON 	= "failed_reason";
    
    public static final String CONTENT_COLUMN_URL 				= "url";
    public static final String CONTENT_COLUMN_IS_ALBUM 			= "is_album";
    public static final String CONTENT_COLUMN_ITEMS_JSON 		= "items_json";
    
    public static final String CONTENT_COLUMN_ALBUM_NAME		= "album_name";
    public static final String CONTENT_COLUMN_TRACK_NAME		= "track_name";
    public static final String CONTENT_COLUMN_ARTIST_NAME		= "artist_name";
    
    public static final String CONTENT_COLUMN_CONTENT_DATA		= "content_data_json";
}
