/*
 * Wraps an already-open SQLiteDatabase to store and read Content records in the content table.
 * Writes convert a Content into ContentValues through one shared mapping. Every read builds SQL
 * text, with or without a WHERE clause, and passes it to _doLookup. _doLookup copies each cursor
 * row back into a new Content. Failures are caught and logged rather than thrown. Writes then
 * return -1, and reads return whatever items were collected.
 */
package com.cyrilor.android.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.cyrilor.android.models.Content;

import java.util.ArrayList;

public class CyrilorDbAdapter
{
	
    public String	url					= null;
    public boolean	isAlbum				= false;
    public String	itemsJson			= null;
    public String	albumName			= null;
    public String	trackName			= null;
    public String	artistName			= null;
    
	private SQLiteDatabase _myDb = null;
    
	
	public CyrilorDbAdapter(SQLiteDatabase sd)
	{
		_myDb = sd;
	}
	
	/**
     * Add content item to database
     *
     * @param content Content item
     * @return Identifier for newly-inserted content item;
     *         -1 if failed to add content item.
     */
    public long addContent(Content content)
    {
        // Stays -1 when an exception is caught; SQLiteDatabase.insert also returns -1 itself when
        // the insert fails.
        long rowId = -1;

        try
        {
            ContentValues cv = getContentValuesFromContent(content);

            // content_id is the null-column hack: the column SQLite sets to NULL if cv were ever
            // empty.
            rowId = _myDb.insert(DbConstants.CONTENT_TABLE_NAME,
                    	DbConstants.CONTENT_COLUMN_CONTENT_ID, cv);
        }
        catch(Exception err)
        {
        	String tag = "CyrilorDbAdapter";
        	Log.e(tag, "addContent() - " + err.getMessage());
        }

        return rowId;
    }
    
    /**
     * Update an existing content item in database
     *
     * @param content Content item
     * @return Number of rows updated; -1 on failure.
     */
    public int updateContent(Content content)
    {
        int iReturn = -1;

        try
        {
            ContentValues cv = getContentValuesFromContent(content);

            // Rows are matched on the autoincrement id column, not content_id. content.id must
            // therefore come from an earlier lookup or insert, and a Content with id 0 updates
            // nothing and returns 0.
            iReturn = _myDb.update(DbConstants.CONTENT_TABLE_NAME, cv,
        			DbConstants.CONTENT_COLUMN_ID +" = ?",
                    new String[] {
                        String.valueOf(content.id)
                    });
        }
        catch(Exception err)
        {
        	String tag = "CyrilorDbAdapter";
        	Log.e(tag, "addContent() - " + err.getMessage());
        }

        return iReturn;
    }
    
	private ContentValues getContentValuesFromContent(Content content)
	{
		// The mapping leaves out id, so inserts get a new autoincrement key and updates never
		// change the row key.
		ContentValues cv = new ContentValues();
		
		cv.put(DbConstants.CONTENT_COLUMN_CONTENT_ID, content.contentId);
		cv.put(DbConstants.CONTENT_COLUMN_FILE, content.file);
		cv.put(DbConstants.CONTENT_COLUMN_TITLE, content.title);
		cv.put(DbConstants.CONTENT_COLUMN_DURATION, content.duration);
		cv.put(DbConstants.CONTENT_COLUMN_TYPE, content.type);
		cv.put(DbConstants.CONTENT_COLUMN_STATUS, content.status);
		cv.put(DbConstants.CONTENT_COLUMN_FAILED_REASON, content.failedReason);
		cv.put(DbConstants.CONTENT_COLUMN_DATE_ADDED, content.dateAdded);
		
		cv.put(DbConstants.CONTENT_COLUMN_URL, content.url);
		cv.put(DbConstants.CONTENT_COLUMN_IS_ALBUM, content.isAlbum);
		cv.put(DbConstants.CONTENT_COLUMN_ITEMS_JSON, content.itemsJson);
		cv.put(DbConstants.CONTENT_COLUMN_ALBUM_NAME,  content.albumName);
		cv.put(DbConstants.CONTENT_COLUMN_TRACK_NAME,  content.trackName);
		cv.put(DbConstants.CONTENT_COLUMN_ARTIST_NAME, content.artistName);
		cv.put(DbConstants.CONTENT_COLUMN_CONTENT_DATA, content.contentData);
		
		return cv;
	}
	
	/**
     * Get all content items from database that match the supplied criteria
     *
     * @param contentId Unique content identifier - pass in 0 to get all content items regardless of content ID
     * @return ArrayList of content items
     */
    public ArrayList<Content> getContent(int contentId)
    {
    	String baseQuery = "SELECT * FROM " + DbConstants.CONTENT_TABLE_NAME;
        // A nonzero id is spliced into the SQL as a number, so 42 gives "SELECT * FROM content
        // WHERE content_id = 42". Passing 0 selects every row.
        String selection = (contentId != 0) ? " WHERE " + DbConstants.CONTENT_COLUMN_CONTENT_ID + " = " + contentId : "";

        String cmdQuery = baseQuery + selection;
        
        return _doLookup(cmdQuery);
    }
    
    /**
     * Get all content items from database that match the supplied criteria
     *
     * @param albumId Unique album identifier - pass in 0 to get all items regardless of album ID
     * @param isAlbum Not used
     * @return ArrayList of content items
     */
    public ArrayList<Content> getContent(int albumId, boolean isAlbum)
    {
    	String baseQuery = "SELECT * FROM " + DbConstants.CONTENT_TABLE_NAME;
        // The isAlbum argument never reaches the query, and 7 produces " WHERE album_id = 7".
        String selection = (albumId != 0) ? " WHERE album_id = " + albumId : "";

        String cmdQuery = baseQuery + selection;
        
        return _doLookup(cmdQuery);
    }
    
    /**
     * Get all content items from database that match the supplied criteria
     *
     * @param url Unique Cyrilor download URL
     * @return ArrayList of content items that match criteria
     */
    public ArrayList<Content> getContent(String url)
    {
    	String baseQuery = "SELECT * FROM " + DbConstants.CONTENT_TABLE_NAME;
        // The URL is bound through "?" instead of being pasted into the SQL text. A null URL gives
        // no WHERE clause and null arguments, which selects all rows.
        String selection = (url != null) ? " WHERE " + DbConstants.CONTENT_COLUMN_URL + " = ?" : "";

        String cmdQuery = baseQuery + selection;
        
        return _doLookup(cmdQuery, (url != null) ? new String[] { url } : null);
    }

    private ArrayList<Content> _doLookup(String query)
    {
        return _doLookup(query, null);
    }
	
    private ArrayList<Content> _doLookup(String query, String[] selectionArgs)
	{
        Cursor c = null;

        ArrayList <Content> contentItems = new ArrayList <Content> ();

        try
        {
			// Every getContent overload ends here, so all reads share the same mapping and error
			// handling.
			c = _myDb.rawQuery(query, selectionArgs);
            
			if (c != null)
            {
				// set up field mapping
				int colId 					= c.getColumnIndex(DbConstants.CONTENT_COLUMN_ID);
				int colContentId			= c.getColumnIndex(DbConstants.CONTENT_COLUMN_CONTENT_ID);
				int colFile 				= c.getColumnIndex(DbConstants.CONTENT_COLUMN_FILE);
				int colTitle				= c.getColumnIndex(DbConstants.CONTENT_COLUMN_TITLE);
				int colDuration				= c.getColumnIndex(DbConstants.CONTENT_COLUMN_DURATION);
				int colType					= c.getColumnIndex(DbConstants.CONTENT_COLUMN_TYPE);
				int colStatus				= c.getColumnIndex(DbConstants.CONTENT_COLUMN_STATUS);
				int colFailedReason			= c.getColumnIndex(DbConstants.CONTENT_COLUMN_FAILED_REASON);
				int colDateAdded			= c.getColumnIndex(DbConstants.CONTENT_COLUMN_DATE_ADDED);
				
				int colUrl					= c.getColumnIndex(DbConstants.CONTENT_COLUMN_URL);
				int colIsAlbum				= c.getColumnIndex(DbConstants.CONTENT_COLUMN_IS_ALBUM);
				int colItemsJson			= c.getColumnIndex(DbConstants.CONTENT_COLUMN_ITEMS_JSON);
				int colAlbumName			= c.getColumnIndex(DbConstants.CONTENT_COLUMN_ALBUM_NAME);
				int colTrackName			= c.getColumnIndex(DbConstants.CONTENT_COLUMN_TRACK_NAME);
				int colArtistName			= c.getColumnIndex(DbConstants.CONTENT_COLUMN_ARTIST_NAME);
				int colContentData			= c.getColumnIndex(DbConstants.CONTENT_COLUMN_CONTENT_DATA);

				c.moveToFirst();

                // moveToFirst is false for an empty result, which leaves the list empty.
                if (c != null && c.moveToFirst())
                {
					int iCount = c.getCount();

                	Content content;

                    // The loop runs getCount times, and moveToNext advances the cursor once per
                    // row.
                    for (int i = 0; i < iCount; i++)
                    {
                    	content = new Content();

                    	content.id 				= c.getLong(colId);
                    	content.contentId 		= c.getInt(colContentId);
                    	content.file 			= c.getString(colFile);
                    	content.title 			= c.getString(colTitle);
                    	content.duration 		= c.getInt(colDuration);
                    	content.type 			= c.getInt(colType);
                    	content.status 			= c.getInt(colStatus);
                    	content.failedReason 	= c.getInt(colFailedReason);
                    	content.dateAdded 		= c.getString(colDateAdded);

                    	content.url 			= c.getString(colUrl);
                    	content.isAlbum 		= c.getInt(colIsAlbum);
                    	content.itemsJson 		= c.getString(colItemsJson);
                    	content.albumName 		= c.getString(colAlbumName);
                    	content.trackName 		= c.getString(colTrackName);
                    	content.artistName 		= c.getString(colArtistName);
                    	content.contentData 	= c.getString(colContentData);

                    	contentItems.add(content);
                        c.moveToNext();
                    }
                }
            }
        }
        catch (Exception err)
        {
            // On an exception the list built so far is returned, possibly empty, but never null.
            System.err.println(err.getMessage());
        }

        // The close comes after the try-catch, so the cursor is closed whether the lookup
        // succeeded or failed.
        if (c != null)
        {
            c.close();
        }

        return contentItems;
    }

    public ArrayList<Content> getContent()
    {
    	// null can only match the String overload, which then returns every row.
    	return getContent(null);
    }

}
