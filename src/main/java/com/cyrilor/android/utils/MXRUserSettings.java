/*
 * Static getters and setters over one private SharedPreferences file, fetched from the application
 * singleton on every call. Each setting pairs a key constant with a getter that supplies a default
 * and a setter that writes synchronously with commit(). The put* methods return commit's success
 * flag, while the set* methods discard it. Cookies are the exception: they are stored as a Gson
 * JSON array, and a static copy of the last string read or written lets unchanged saves skip the
 * disk write.
 */
package com.cyrilor.android.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.cyrilor.android.MXRApplication;
import com.cyrilor.android.utils.cookies.CookieList;

import java.util.List;

public class MXRUserSettings {

	/**
	 * Name of the single preferences file that every key below lives in.
	 */
	private static final String MXR_GLOBAL_PREFS = "Cyrilor";
	private static final String LAST_PLAYED_STATION_ID = "lastStation";
	private static final String LAST_SERVICE_CMD_DATA = "LAST_SERVICE_CMD_DATA";

	/**
	 * Last cookie JSON loaded or saved. It starts empty, so the first save after process start
	 * always writes unless getCookieStore ran first.
	 */
	private static String cookieString = "";
	private static final String SERIALIZED_COOKIES = "cookies";

	private static final String LAST_ATTEMPTED_EMAIL_LOGIN = "last_email_login_addr";
	private static final String ENABLE_DIAGNOSTIC_PREF = "diagnostics";
	private static final String ENABLE_SUPPORT_INFO_PREF = "support_device_info";
	private static final String RADIO_ERROR_TEST_TYPE = "RADIO_ERROR_TEST_TYPE";
	private static final String API_ROOT_INDEX = "api_root_index";
	private static final String USER_ID = "user_id";
	private static final String HIGH_QUALITY_STREAMING = "hqStreaming";
	private static final String ENABLE_SSL = "ssl_enabled";
	private static final String ENABLE_RANDOM_PLAYER_ERRORS = "randomplayererrors";
	private static final String ENABLE_TOAST_MESSAGING = "toast_messaging_enabled";
	private static final String SHOW_WALLPAPER_DIALOG = "show_wallpaper_dialog";
	private static final String PROMPT_CUSTOM_API = "prompt_custom_api";
	private static final String CUSTOM_API_STRING = "custom_api_string";
	private static final String LAST_ATTEMPTED_EMAIL_PASSWORD = "last_email_login_password";
	
	/**
	 * Looked up on each call rather than held in a field, so every method depends on
	 * MXRApplication.getInstance() returning the live application.
	 */
	private static SharedPreferences getSettings(){
		return MXRApplication.getInstance().getSharedPreferences(
				MXR_GLOBAL_PREFS, Context.MODE_PRIVATE);
	}
	
	// Set the users preferred streaming quality preferences
	public static boolean putHighQualityStreamingFlag(boolean hiQualityAudio) {
		// commit() writes synchronously and returns true only if the write reached storage; that
		// flag is passed back to the caller.
		SharedPreferences prefs = getSettings();
		return prefs.edit().putBoolean(HIGH_QUALITY_STREAMING, hiQualityAudio)
				.commit();
	}

	// Return if the user has enabled High Quality Streaming Preference
	public static boolean getHighQualityStreamingFlag() {
		return getSettings().getBoolean(
				HIGH_QUALITY_STREAMING, false);
	}
	
	// Store the last player controller intent for service scenarios
	public static boolean putLastPlayerControllerIntent(String lastPlayerIntent) {
		SharedPreferences prefs = getSettings();
		return prefs.edit().putString(LAST_SERVICE_CMD_DATA, lastPlayerIntent).commit();
	}

	// Get the last player controller intent being used by the service
	public static String getLastPlayerControllerIntent() {
		return getSettings().getString(
				LAST_SERVICE_CMD_DATA, "");
	}

	// Store the last player station choice
	public static boolean putLastPlayedStationId(long id) {
		SharedPreferences prefs = getSettings();
		return prefs.edit().putLong(LAST_PLAYED_STATION_ID, id).commit();
	}

	// Get the last player station choice
	public static long getLastPlayedStationId() {
		// Returns 0 when no station was stored, so callers cannot tell that apart from a stored id
		// of 0.
		return getSettings().getLong(
				LAST_PLAYED_STATION_ID, 0);
	}

	// Store whether the diagnostics view is enabled
	public static boolean putEnabledDiagnosticsView(boolean enabled) {
		SharedPreferences prefs = getSettings();
		return prefs.edit().putBoolean(ENABLE_DIAGNOSTIC_PREF, enabled).commit();
	}

	// Get whether the diagnostics view is enabled
	public static boolean getEnabledDiagnosticsView() {
		return getSettings().getBoolean(
				ENABLE_DIAGNOSTIC_PREF, false);
	}

	// Store whether the support device info log is enabled
	public static boolean putEnabledSupportLog(boolean enabled) {
		SharedPreferences prefs = getSettings();
		return prefs.edit().putBoolean(ENABLE_SUPPORT_INFO_PREF, enabled).commit();
	}

	// Get whether the support device info log is enabled
	public static boolean getEnabledSupportLog() {
		// Unlike the other flags, the support log defaults to enabled.
		return getSettings().getBoolean(
                ENABLE_SUPPORT_INFO_PREF, true);
	}

	// Store the numeric index of the last used Api Root
	public static boolean putIndexForAPIRoot(int index) {
		SharedPreferences prefs = getSettings();
		return prefs.edit().putInt(API_ROOT_INDEX, index).commit();
	}

	// Get the numeric index of the last used Api Root
	public static int getIndexForAPIRoot() {
		// Defaults to index 0 when nothing has been stored.
		return getSettings().getInt(API_ROOT_INDEX, 0);
	}

	// Store the last logged in user
	public static boolean putLoggedInUserId(long id) {
		SharedPreferences prefs = getSettings();
		return prefs.edit().putLong(USER_ID, id).commit();
	}

	// Get the last logged in user
	public static long getLoggedInUserId() {
		// Returns 0 when no user id was stored, the same as a stored id of 0.
		return getSettings().getLong(
				USER_ID, 0);
	}

	// Indicates if SSL Is enabled
    public static boolean getSSLEnabled() {
        // SSL defaults to enabled when the key is absent.
        return getSettings().getBoolean(ENABLE_SSL, true);
    }

    // Sets the SSL enabled state
    public static void setSSLEnabled(boolean state) {
        // Unlike the put* methods, the set* methods here ignore commit()'s result.
        getSettings().edit().putBoolean(ENABLE_SSL, state).commit();
    }

    public static void setToastMessagingEnabled(boolean state) {
        getSettings().edit().putBoolean(ENABLE_TOAST_MESSAGING, state).commit();
    }

    public static boolean getToastMessagingEnabled() {
        return getSettings().getBoolean(ENABLE_TOAST_MESSAGING, false);
    }

    /**
     * Reads the ENABLE_RANDOM_PLAYER_ERRORS key and defaults to false.
     */
    public static boolean getRadioAPIPlayerErrorEnabled() {
        return getSettings().getBoolean(ENABLE_RANDOM_PLAYER_ERRORS, false);
    }

    public static void setRadioAPIPlayerErrorsEnabled(boolean state) {
        getSettings().edit().putBoolean(ENABLE_RANDOM_PLAYER_ERRORS, state).commit();
    }

	public static boolean setIndexForAPIErrorTest(int type) {
		return getSettings().edit().putInt(RADIO_ERROR_TEST_TYPE, type).commit();
	}

	// The numeric index of the ApiError type used to generate the error
	public static int getIndexForAPIErrorTest() {
		// Defaults to 0 when no error type has been stored.
		return getSettings().getInt(RADIO_ERROR_TEST_TYPE, 0);
	}

    public static boolean hasCookieStore() {
        // Only checks presence: any non-empty stored string counts, even "[]", which holds no
        // cookies.
        return !TextUtils.isEmpty(getSettings().getString(SERIALIZED_COOKIES, ""));
    }

	public static CookieList[] getCookieStore() {
		// Refreshing the cache here means the next saveCookieStore compares against what is
		// actually on disk. Gson returns null for an empty string, so with nothing stored this
		// method returns null rather than an empty array.
		cookieString = getSettings().getString(SERIALIZED_COOKIES, "");
		return new Gson().fromJson(cookieString, CookieList[].class);
	}

	public static void saveCookieStore(List<CookieList> store) {
		// Check to see if something actually changed
	    String newCookieString = new Gson().toJson(store);	
		// Skips the write when the new JSON matches the cache exactly. Example: load a store, save
		// the same list unchanged, and nothing is written.
		if (!cookieString.equals(newCookieString)) {
		    cookieString = newCookieString;
		    getSettings().edit().putString(SERIALIZED_COOKIES, new Gson().toJson(store)).commit();
		}		
	}

    public static String getLastAttemptedEmailLogin() {
        return getSettings().getString(LAST_ATTEMPTED_EMAIL_LOGIN, "");
    }
    
    public static void setLastAttemptedEmailLogin(String email){
        getSettings().edit().putString(LAST_ATTEMPTED_EMAIL_LOGIN, email).commit();
    }
    
    public static boolean getShouldShowWallpaperDialogAccess() {
        // The key stores "do not show", so the result is inverted. When the key is absent the
        // value reads false and this returns true, so the dialog shows until
        // setDoNotShowWallpaperDialog runs; no method here clears it.
        return !getSettings().getBoolean(SHOW_WALLPAPER_DIALOG, false);
    }
    
    public static void setDoNotShowWallpaperDialog(){
        getSettings().edit().putBoolean(SHOW_WALLPAPER_DIALOG, true).commit();
    }
    
    public static boolean getPromptCustomAPI() {
        // Prompting defaults to on.
        return getSettings().getBoolean(PROMPT_CUSTOM_API, true);
    }
    
    public static void setPromptCustomAPI(boolean prompt){
        getSettings().edit().putBoolean(PROMPT_CUSTOM_API, prompt).commit();
    }
    
    public static String getCustomAPIString() {
        // When no custom root has been saved, this returns the fixed label "Custom Root API"
        // rather than an empty string.
        return getSettings().getString(CUSTOM_API_STRING, "Custom Root API");
    }
    
    public static void setCustomAPIString(String api){
        getSettings().edit().putString(CUSTOM_API_STRING, api).commit();
    }
    
    /**
     * Returns an empty string until setLastAttemptedEmailPassword has stored a value. The setter
     * ignores commit()'s result, like the other set* methods.
     */
    public static String getLastAttemptedEmailPassword() {
        return getSettings().getString(LAST_ATTEMPTED_EMAIL_PASSWORD, "");
    }
    
    public static void setLastAttemptedEmailPassword(String password){
        getSettings().edit().putString(LAST_ATTEMPTED_EMAIL_PASSWORD, password).commit();
    }



}
