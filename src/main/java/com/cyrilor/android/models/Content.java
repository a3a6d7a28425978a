/*
 * Holds one stored content item as public fields, along with constants for failure reasons,
 * download states and content types. Numeric type codes 0 to 6 map to lowercase type names through
 * parseContentType and getContentTypeName. setContentData packs identifying values into the JSON
 * string kept in contentData.
 */
package com.cyrilor.android.models;

import android.provider.MediaStore;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Basic collection of all the properties found in a cyrilor content item.
 */
public class Content {
	public Long id;
	public Integer type;
	public String title;
	public String artistName;
	public String albumName;
	public Integer duration;
	public String url;
	public String trackName;
	public Integer status;
	public Integer failedReason;
	/**
	 * reference to the original content id received from the Cyrilor API if stored
	 */
	public Integer contentId;
	/**
	 * json string of content item metadata
	 */
	public String itemsJson;
	/**
	 * full path to stored file (not a URI)
	 */
	public String file;
	/**
	 * Boolean value (0/1) to denote whether this content item was downloaded
	 * from an Album.
	 */
	public Integer isAlbum;
	
	// date the content was added
	public String dateAdded;
	
	/**
	 * String (json) of content meta data to allow for advanced content
	 * interactions.
	 */
	public String contentData;

	/**
	 * Keys of the JSON object built by setContentData.
	 */
	public static final String CONTENT_DATA_PROFILE_ID = "ProfileId";
	public static final String CONTENT_DATA_CONTENT_ID = "ContentId";
	public static final String CONTENT_DATA_CONTENT_TYPE = "ContentType";
	public static final String CONTENT_DATA_CATEGORY = "Category";
	public static final String CONTENT_DATA_THEME_ID = "FeaturedInChannelId";

	public static final int FAILED_AUTH = 1;
	public static final int FAILED_CONN = 2;
	public static final int FAILED_OTHER = 10;

	public static final int NOT_DOWNLOADED = 0;
	public static final int DOWNLOADED = 1;
	public static final int DOWNLOAD_FAILED = 2;

	/**
	 * Type codes matching the names below; parseContentType and getContentTypeName convert between
	 * the two.
	 */
	public static final int RINGTONE = 0;
	public static final int WALLPAPER = 1;
	public static final int VIDEO = 2;
	public static final int MP3 = 3;
	public static final int SCREENSAVER = 4;
	public static final int GAME = 5;
	public static final int APP = 6;

	public static final String CONTENT_TYPE_RINGTONE = "ringtone";
	public static final String CONTENT_TYPE_WALLPAPER = "wallpaper";
	public static final String CONTENT_TYPE_VIDEO = "video";
	public static final String CONTENT_TYPE_MP3 = "mp3";
	public static final String CONTENT_TYPE_SCREENSAVER = "screensaver";
	public static final String CONTENT_TYPE_GAME = "game";
	public static final String CONTENT_TYPE_APP = "app";

	/**
	 * Builds a JSON object from the non-empty arguments only, stores its text in contentData and
	 * returns it. A contentId of "0" counts as absent. Example: ("12", "0", "Ringtone", "", null)
	 * gives an object holding only ProfileId "12" and ContentType "Ringtone".
	 */
	public String setContentData(String profileId, String contentId,
			String contentType, String category, String themeId)
			throws JSONException {
		JSONObject json = new JSONObject();

		if (!TextUtils.isEmpty(profileId)) {
			json.put(CONTENT_DATA_PROFILE_ID, profileId);
		}
		if (!TextUtils.isEmpty(contentId) && !contentId.equals("0")) {
			json.put(CONTENT_DATA_CONTENT_ID, contentId);
		}
		if (!TextUtils.isEmpty(contentType)) {
			json.put(CONTENT_DATA_CONTENT_TYPE, contentType);
		}
		if (!TextUtils.isEmpty(category)) {
			json.put(CONTENT_DATA_CATEGORY, category);
		}
		if (!TextUtils.isEmpty(themeId)) {
			json.put(CONTENT_DATA_THEME_ID, themeId);
		}

		// Overwrites any earlier contentData, even with "{}" when every argument is empty.
		this.contentData = json.toString();

		return this.contentData;
	}

	/**
	 * Lowercases the input and compares it with each type name; when nothing matches the result
	 * stays 0, so unknown names come back as RINGTONE. Example: "WallPaper" gives 1, and "ebook"
	 * gives 0. The argument must be non-null, since toLowerCase is called on it.
	 */
	public static int parseContentType(String contentType) {
		int icontentType = 0;
		//def ringtone
		if (contentType.toLowerCase().equals(Content.CONTENT_TYPE_RINGTONE)) {icontentType = RINGTONE;}		
		if (contentType.toLowerCase().equals(Content.CONTENT_TYPE_WALLPAPER)) {icontentType = WALLPAPER;} 
		if (contentType.toLowerCase().equals(Content.CONTENT_TYPE_VIDEO)) {icontentType = VIDEO;}				
		if (contentType.toLowerCase().equals(Content.CONTENT_TYPE_MP3)) {icontentType = MP3;}	
		if (contentType.toLowerCase().equals(Content.CONTENT_TYPE_SCREENSAVER)) {icontentType = SCREENSAVER;}
		if (contentType.toLowerCase().equals(Content.CONTENT_TYPE_GAME)) {icontentType = GAME;}
		if (contentType.toLowerCase().equals(Content.CONTENT_TYPE_APP)) {icontentType = APP;}

		return icontentType;
	}

	/**
	 * Inverse of parseContentType. Any code outside 0 to 6, such as 9, falls to the default and
	 * yields "ringtone".
	 */
	static public String getContentTypeName(int contentType) {
		String contentTypeName;	
				
		switch(contentType) {
		case Content.RINGTONE:
			contentTypeName = CONTENT_TYPE_RINGTONE;
			break;
		case Content.WALLPAPER:
			contentTypeName = CONTENT_TYPE_WALLPAPER;
			break;
		case Content.VIDEO:
			contentTypeName = CONTENT_TYPE_VIDEO;
			break;
		case Content.MP3:
			contentTypeName = CONTENT_TYPE_MP3;
			break;
		case Content.SCREENSAVER:
			contentTypeName = CONTENT_TYPE_SCREENSAVER;
			break;
		case Content.GAME:
			contentTypeName = CONTENT_TYPE_GAME;
			break;
		case Content.APP:
			contentTypeName = CONTENT_TYPE_APP;
			break;
		default:
			contentTypeName = CONTENT_TYPE_RINGTONE;
			break;
		}
		return contentTypeName;

	}

	/**
	 * Inherits MediaStore's audio column names; CONTENT_DATA points at the existing "composer"
	 * column, so the content JSON is kept in that column.
	 */
	public interface ContentColumns extends MediaStore.Audio.AudioColumns {
		/*
		 * This database column stores the key content data points as a json map.
		 */
		public static final String CONTENT_DATA = "composer";
	}

}
