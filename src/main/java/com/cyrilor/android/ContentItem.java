/*
 * Holds one content record built from JSON by Gson, which matches each JSON key to the field of
 * exactly the same name, case included. contentItemFromJson logs the raw text, then parses it.
 */
package com.cyrilor.android;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.net.URL;

public class ContentItem {
	public String Title;
	public String ArtistName;
	public String Desc;
	public String PreviewUrl;
	public String ThumbnailSrc;
	public int Duration;
	public double Price;
	public int ContentId;
	public String ContentType;
	/**
	 * Gson builds these fields from JSON strings through its URL adapter, so the text must be a
	 * URL that java.net.URL accepts.
	 */
	public URL BuyUrl;
	public URL PayPalUrl;
	public int AlbumId;
	public String AlbumName;
	public int RingtoneId;

	public static ContentItem contentItemFromJson(String jsonString) {
		Log.d("ContentItem contentItemFromJson start:", jsonString);
		GsonBuilder gsonBuilder = new GsonBuilder();
		Gson g = gsonBuilder.create();
		return g.fromJson(jsonString, ContentItem.class);
	}
}
