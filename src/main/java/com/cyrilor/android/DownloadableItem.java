/*
 * Describes one downloadable piece of content, with its type, ids, name, artist, URL and customize
 * flag, and builds lists of these items from server JSON. getDownloadableItemsFromJson reads the
 * "downloadableItems" array. An entry with a missing required key or a bad URL is logged and
 * skipped, so the list holds only complete items and may be empty.
 */
package com.cyrilor.android;

import android.util.Log;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DownloadableItem {
	private String _contentType;
	private int _contentId;
	private int _ringtoneId;
	private String _name;
	private String _artistName;
	private URL _downloadUrl;
	private boolean _isCustomize;
	
	public DownloadableItem(String contentType, int contentId, int ringtoneId, String name, String artistName, URL downloadUrl, boolean isCustomize) {
		set_contentType(contentType);
		set_contentId(contentId);
		set_ringtoneId(ringtoneId);
		set_name(name);
		set_downloadUrl(downloadUrl);
		set_artistName(artistName);
		set_isCustomize(isCustomize);
	}
	public DownloadableItem(){}
	
	/**
	 * Null or empty input, bad JSON or a missing array each return an empty list, never null.
	 */
	public static ArrayList<DownloadableItem> getDownloadableItemsFromJson(String strJson) {
		ArrayList<DownloadableItem> downloadableItemArray = new ArrayList<DownloadableItem>();
		if (strJson != null && !"".equals(strJson)) {
			JSONObject j = null;
			JSONArray a = null;
			
			try {
				j = new JSONObject(strJson);
				a = j.getJSONArray("downloadableItems");
			} catch (JSONException e) {
				Log.e("getDownloadableItemsFromJson JSONException getJSONArray downloadableItems ", e.getMessage());
				return downloadableItemArray;
			}
			
			for (int i = 0; i < a.length(); i++) {
				try {
					j = a.getJSONObject(i);
					String contentType = null, artistName = null;
					// Both keys are read in one try. If ContentType is missing, ArtistName is
					// never read and contentType stays null. Either way, a failure falls back to
					// the "Artist" key for the artist name when that key is present.
					try {
						contentType = j.getString("ContentType");
						artistName = j.getString("ArtistName");
					} catch (JSONException e) {
						// j.getString throws an exception, these attributes are optional
						Log.i("no worries - these properties are optional :: " +
								"getDownloadableItemsFromJson JSONException getJSONArray downloadableItems ", e.getMessage());
						if (j.has("Artist"))
							artistName = j.getString("Artist");
					}
					// ContentId, RingtoneId, Name, DownloadUrl and IsCustomize are required. Name
					// is URL-decoded with the default charset, so "My%20Song" and "My+Song" both
					// become "My Song".
					DownloadableItem d = new DownloadableItem(contentType,
															j.getInt("ContentId"),
															j.getInt("RingtoneId"),
															URLDecoder.decode(j.getString("Name")),
															artistName,
															new URL(j.getString("DownloadUrl")),
															j.getBoolean("IsCustomize"));
					downloadableItemArray.add(d);
				} catch (MalformedURLException e) {
					Log.e("getDownloadableItemsFromJson MalformedURLException ", e.getMessage());
				} catch (JSONException e) {
					Log.e("getDownloadableItemsFromJson JSONException getJSONArray downloadableItems ", e.getMessage());
				}
			}
		}
		return downloadableItemArray;
	}
	
	public void set_contentType(String _contentType) {
		this._contentType = _contentType;
	}
	public String get_contentType() {
		return _contentType;
	}
	public void set_contentId(int _contentId) {
		this._contentId = _contentId;
	}
	public int get_contentId() {
		return _contentId;
	}
	public void set_ringtoneId(int _ringtoneId) {
		this._ringtoneId = _ringtoneId;
	}
	public int get_ringtoneId() {
		return _ringtoneId;
	}
	public void set_name(String _name) {
		this._name = _name;
	}
	public String get_name() {
		return _name;
	}
	public void set_downloadUrl(URL downloadUrl) {
		this._downloadUrl = downloadUrl;
	}
	public URL get_downloadUrl() {
		return _downloadUrl;
	}
	public String get_artistName() {
		return _artistName;
	}
	public void set_artistName( String artistName ) {
		_artistName = artistName;
	}
	public boolean get_isCustomize() {
		return _isCustomize;
	}
	public void set_isCustomize(boolean isCustomize) {
		_isCustomize = isCustomize;
	}
}
