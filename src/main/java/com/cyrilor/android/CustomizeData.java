/*
 * Turns a server JSON reply into a CustomizeData that holds preview URLs and segments.
 * getDataForContentId and getDataForSong each build a request URL, download the reply with
 * NetUtility.downloadUrl and pass any non-empty text to getDataFromString. getDataFromString
 * checks the "isError" flag, takes the nested "package" object and maps it onto the public fields
 * with Gson. An empty download, a server error flag and malformed JSON all reach the caller as a
 * CustomizeDataException carrying a message for the user.
 */
package com.cyrilor.android;

import android.util.Log;

import com.google.gson.Gson;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONException;
import org.json.JSONObject;

public class CustomizeData {
	public CustomizeData() {
	}

	public CustomizeData(String previewImageUrl, String previewUrl, Segment[] segments) {
		this.previewImageUrl = previewImageUrl;
		this.previewUrl = previewUrl;
		this.segments = segments;
	}
	
	public String previewImageUrl;
	public String previewUrl;
	public Segment[] segments;
	
	private static final String LOG_TAG = "CustomizeData";
	
	/**
	 * The reply must have an "isError" boolean and a "package" object. A missing key, unparseable
	 * text or isError set to true all lead to the same exception, so a returned value always comes
	 * from a successful reply. Gson fills the fields by matching names inside the package object.
	 */
	public static CustomizeData getDataFromString(String strJson) throws CustomizeDataException {
		CustomizeData cd = null;
		JSONObject j = null;
		boolean isError = false;
		try {
			j = new JSONObject(strJson);
			isError = j.getBoolean("isError");
			if (isError) {				
				Analytics.reportError("CustomizeData isError from server", "JSONStr: " + strJson, "ServerError");
			}
			j = j.getJSONObject("package");
		} catch (JSONException e) {
			Analytics.reportError("CustomizeData JSONException", "JSONStr: " + strJson + " - Message: " + e.getMessage(), "JSONException");
			isError = true;
			Log.e(LOG_TAG, e.getMessage());
		}
		if (isError) {
			// CustomizeDataException is an inner, non-static class, so this static method needs a
			// throwaway outer instance to construct it.
			throw (new CustomizeData()).new CustomizeDataException("Something went wrong, please try another item.");
		} else {
			Gson g = new Gson();
	    	cd = g.fromJson(j.toString(), CustomizeData.class);
	    	return cd;
		}
	}
	
	/**
	 * Returns null only when the URL cannot be built. A null or empty download throws instead of
	 * returning null.
	 */
	public static CustomizeData getDataForContentId(int contentId) throws CustomizeDataException {
		URL url = null;
		try {
			url = new URL(Constants.WEB_URL_GET_DATA + "?action=getPreviewPackage&c=" + contentId);
		} catch (MalformedURLException e) {
			Log.e(LOG_TAG, "getDataForContentId MalformedURLException this is odd");
		}
		CustomizeData cd = null;
		if (url != null) {
			String strJson = NetUtility.downloadUrl(url, true);
			if (strJson != null && !strJson.equals("")) {
				cd = getDataFromString(strJson);
			} else {
				throw (new CustomizeData()).new CustomizeDataException("Oops, check your internet connection and try again");
			}
		}
		return cd;
	}
	
	public static CustomizeData getDataForSong(String artistName, String trackName, double durationMS) throws CustomizeDataException {
		CustomizeData cd = null;
		// If either name is null or the duration is zero, no request is made and the method
		// returns null without throwing.
		if (trackName != null && artistName != null && durationMS != 0.0) {
			URL url = null;
			String strJson = null;
			try {
				// The names are encoded with the one-argument URLEncoder.encode, which uses the
				// platform default charset. The duration is appended as Java prints a double, so
				// 215000 becomes "215000.0".
				url = new URL(Constants.WEB_URL_GET_DATA + "?action=popularSegmentsFromMetaData&artistName=" + 
						URLEncoder.encode(artistName) + "&trackName=" + 
						URLEncoder.encode(trackName) + "&duration=" +
						durationMS);
			} catch (MalformedURLException e) {
				Log.e(LOG_TAG, "getDataForSong MalformedURLException this is odd");
			} catch (Exception e) {
				Analytics.reportError("getDataForSong bad url", e.getMessage(), e.getClass().toString());
			}
			if (url != null) {
				strJson = NetUtility.downloadUrl(url, false);			
				if (strJson != null && !strJson.equals("")) {
					cd = getDataFromString(strJson);
				} else {
					throw (new CustomizeData()).new CustomizeDataException("Oops, check your internet connection and try again");
				}
			}
		}
		return cd;
	}
	
	public class CustomizeDataException extends Exception {
		private static final long serialVersionUID = 4914895664277159292L;

		public CustomizeDataException(String string) {
			super(string);
		}
	}
}
