/*
 * Serves search suggestions by sending the typed prefix to the store's terms endpoint and turning
 * the reply into a cursor of suggestion rows. It answers queries only; every write method does
 * nothing.
 */
package com.cyrilor.android;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AutoCompleteProvider extends ContentProvider{

	private static final String LOG_TAG = "AutoCompleteProvider";
	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public boolean onCreate() {
		return false;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {

		String[] columns = new String[] { BaseColumns._ID,
				SearchManager.SUGGEST_COLUMN_QUERY,
				SearchManager.SUGGEST_COLUMN_TEXT_1,
				SearchManager.SUGGEST_COLUMN_ICON_1,
				SearchManager.SUGGEST_COLUMN_TEXT_2};

		MatrixCursor curse = new MatrixCursor(columns);
		// The last path segment is the typed text. When it equals the suggestion path itself,
		// nothing was typed, and the empty cursor is returned.
		String query = uri.getLastPathSegment().toLowerCase();
		if(query.equals(SearchManager.SUGGEST_URI_PATH_QUERY)){
			return curse;
		}
		
		JSONArray suggest=null;

		URL formedURL=null;
		try {
			// The lowercased prefix is URL-encoded, so "hip hop" is sent as terms.prefix=hip+hop.
			formedURL = new URL(Constants.WEB_URL_BASE + "/solr/store/terms?terms=true&terms.prefix="+URLEncoder.encode(query));
		} catch (MalformedURLException e1) {
			Log.e(LOG_TAG, "MalformedURLException");
			return curse;
		}

		String responseBody=NetUtility.downloadUrl(formedURL, false);
		try {
			// Reads the second element of the "terms" array; a reply of any other shape gives an
			// empty cursor.
			suggest = new JSONObject(responseBody).getJSONArray("terms").getJSONArray(1);
		} catch (JSONException e) {
			Log.e(LOG_TAG, "JSONException");
			return curse;
		}
	    
		Log.i(LOG_TAG, "suggest array : "+suggest.toString());
		if(suggest!=null){
		// the terms array alternates term and item count
		for(int i=0;i<suggest.length();i+=2 ){
				try {
				
					curse.addRow(new Object[]{i,suggest.getString(i),suggest.getString(i),
														R.drawable.search,"("+suggest.getInt(i+1)+" items)"});
				} catch (JSONException e) {
					Log.e(LOG_TAG, "JSONException form suggest array");
					return curse;
				}
			}
		}
		return curse;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection,
			String[] selectionArgs) {
		return 0;
	}

}
