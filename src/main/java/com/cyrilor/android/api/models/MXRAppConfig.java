/*
 * Holds the server app configuration as a lazily created singleton, plus static state that chooses
 * the API base URL. The root index is stored in private shared preferences and cached in a static
 * field. setInstance re-reads the index and loads the Facebook app id. isLoaded is true only once
 * a config with station_tags is installed, so the empty instance that getInstance creates does not
 * count.
 */
package com.cyrilor.android.api.models;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.cyrilor.android.R;
import com.cyrilor.android.utils.MXRConstants;
import com.cyrilor.android.utils.MXREqualityUtil;
import com.cyrilor.android.utils.MXRUserSettings;

import java.util.ArrayList;

public class MXRAppConfig {

	public static MXRAppConfig config_singleton;
	public static final String PACKAGE_NAME = MXRAppConfig.class.getPackage().getName();
	private static String FACEBOOK_APP_ID;

	/**
	 * Marks the cached index as not yet read; getAPIRootURL treats it like any out-of-range value.
	 */
	private static final int UNSET_ROOT_ID = 999;

	//for testing playback errors
	public static boolean forcePlaybackErrorCurrentSong = false;
	public static boolean forcePlaybackErrorNextSong = false;

	/** Lazily created singleton instance **/
	public static MXRAppConfig getInstance() {
		if (config_singleton == null)
		{
			config_singleton = new MXRAppConfig();
		}
		return config_singleton;
	}

	/**
	 * Replaces the singleton and refreshes static state; getFacebookAppId returns null until this
	 * has run.
	 */
	public static void setInstance(Context context, MXRAppConfig config) {
		config_singleton = config;
		apiRootIndex = readIndexForAPIRoot(context);
		FACEBOOK_APP_ID = context.getString(R.string.fb_appid);
	}

	public static boolean isLoaded() {
		return config_singleton != null && config_singleton.station_tags != null;
	}

	public enum eMXRApiVersion {MXR_API_V2}

	public int valid_minutes;
	public String google_image_domain;
	public ArrayList<String> station_tags;
	public ArrayList<String> ringtone_tags;

	private static int apiRootIndex = UNSET_ROOT_ID;

	private static boolean mHasEmailSupport = true;
	
	public MXRRingtoneProviders ringtone_providers;

	@Override
	public boolean equals(Object other) {
		boolean result = false;
		if (other instanceof MXRAppConfig) {
			MXRAppConfig that = (MXRAppConfig) other;
			result = valid_minutes == that.valid_minutes && MXREqualityUtil.isEqual(google_image_domain, that.google_image_domain) && MXREqualityUtil.isEqual(station_tags, that.station_tags);
		}
		return result;
	}


	/**
	 * Goes to preferences only while the cache still holds the unset marker.
	 */
	public int getIndexForAPIRoot(Context ctx) {
		if (apiRootIndex == UNSET_ROOT_ID) {
			apiRootIndex = readIndexForAPIRoot(ctx);
		}
		return apiRootIndex;
	}

	public int getAPIRootIndex() {
		return apiRootIndex;
	}

	/**
	 * The cached index changes even if commit fails; the return value is the synchronous commit
	 * result.
	 */
	public static boolean writeIndexForAPIRoot(Context ctx, int newAPIIndex) {
		apiRootIndex = newAPIIndex;
		SharedPreferences settings = ctx.getSharedPreferences("Cyrilor", Context.MODE_PRIVATE);
		SharedPreferences.Editor apiRootEditor = settings.edit();
		return apiRootEditor.putInt("API_ROOT", newAPIIndex).commit();
	}

	private static int readIndexForAPIRoot(Context ctx) {
		SharedPreferences settings = ctx.getSharedPreferences("Cyrilor", Context.MODE_PRIVATE);
		apiRootIndex = settings.getInt("API_ROOT", 0);
		return apiRootIndex;
	}

	public String getAPIRootURL(eMXRApiVersion apiVersion) {
		String rootNode = "";
		// Indices 0 to 4 pick the matching MXR_API_ROOTS entry; anything else, including 999,
		// falls back to entry 0.
		switch (apiRootIndex) {
		case 0:
			rootNode = MXRConstants.MXR_API_ROOTS[0];
			break;
		case 1:
			rootNode = MXRConstants.MXR_API_ROOTS[1];
			break;
		case 2:
			rootNode = MXRConstants.MXR_API_ROOTS[2];
			break;
		case 3:
			rootNode = MXRConstants.MXR_API_ROOTS[3];
			break;
		case 4:
			rootNode = MXRConstants.MXR_API_ROOTS[4];
			break;
		default:
			rootNode = MXRConstants.MXR_API_ROOTS[0];
			break;
		}

		// replace changes every "https" in the root to "http".
		if (!hasEmailSupport() || !MXRUserSettings.getSSLEnabled()) {
			rootNode = rootNode.replace("https", "http");
		}

		rootNode += "api/";

		// For MXR_API_V2 the result is the root followed by "api/client/".
		if (apiVersion == eMXRApiVersion.MXR_API_V2)
			rootNode += "client/";

		return rootNode;
	}
	
	public void setHasEmailSupport(boolean hasSupport){
		mHasEmailSupport = hasSupport;
	}
	
	/**
	 * On SDK levels up to GINGERBREAD_MR1, every call clears the flag and turns off the SSL
	 * setting, so getAPIRootURL always uses http there.
	 */
	public boolean hasEmailSupport(){
		//forcing HTTP as device OS is too old
		if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1){
			mHasEmailSupport = false;
			MXRUserSettings.setSSLEnabled(false);
		}
		return mHasEmailSupport;
	}
	
	public String getFacebookAppId(){
		return FACEBOOK_APP_ID;
	}
	
	/**
	 * The built-in default is used only when ringtone_providers is null.
	 */
	public String getRingtoneSolrSearchURL(){
		String searchUrl = "http://search.tones.example/solr/live/";
		if(ringtone_providers != null){
			searchUrl = ringtone_providers.m.search_root_url;
		}
		return searchUrl;
	}

	public String getRingtoneProtocolURL(){
		String protocolUrl = "http://tones.example";
		if(ringtone_providers != null){
			protocolUrl = ringtone_providers.m.api_root_url;
		}
		return protocolUrl;
	}
}
