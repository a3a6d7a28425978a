/*
 * Reads and writes typed values in one private SharedPreferences file, keyed by the public
 * constants. Each read reopens the file through getSettings and returns the caller's default when
 * the key is absent. Each write makes a single put followed by commit.
 */
package com.cyrilor.android;

import android.app.Activity;
import android.content.SharedPreferences;

public class UserSettings
{

	/**
	 * This is the file name on the device; changing it leaves every previously stored value
	 * unreachable.
	 */
	private static final String PREF_GEOPIX = "SharedUserPreferences_Cyrilor";

	/*
	* User details
	*/
	public static final String USER_ID = "USER_ID";
	public static final String NETWORK_CODE = "NETWORK_CODE";
	public static final String NETWORK_NAME = "NETWORK_NAME";
	
	public static final String IS_AUTH = "IS_AUTH";
	public static final String TIMES_APP_STARTED = "TIMES_APP_STARTED";
	public static final String IS_KNOWN_USER = "IS_KNOWN_USER";
	
	public static final String CARRIER = "CARRIER";
	public static final String MANUFACTURER_ID = "MANUFACTURERID";
	
	/*
	* User preferences
	*/
	public static final String POSTAL_CODE = "ZIP";
	public static final String AREA_CODE = "AREACODE";
	public static final String AGE = "AGE";
	public static final String GENDER = "GENDER";
	public static final String DMA_CODE = "DMA_CODE";
	public static final String COUNTRY_CODE = "COUNTRY_CODE";

	/*
	* User Location
	*/
	public static final String LATITUDE = "LATITUDE";
	public static final String LONGITUDE = "LONGITUDE";
	public static final String CITY = "CITY";
	public static final String TARGETING_DATA_LAST_UPDATED = "TARGETING_DATA_LAST_UPDATED";
	

	public static boolean getBoolean(String setting, boolean defaultVal)
	{
		// Reading a key through a getter of a different type than it was stored with throws
		// ClassCastException.
		return getSettings().getBoolean(setting, defaultVal);
	}

	public static void setBoolean(String setting, boolean value)
	{
		SharedPreferences.Editor editor = getSettings().edit();
		editor.putBoolean(setting, value);
		// commit writes synchronously, so the call blocks its thread until the value is saved.
		editor.commit();
	}

	private static SharedPreferences getSettings()
	{
		// Every call reopens the same private preferences file through
		// CyrilorApplication.getInstance(), so that instance must exist before any getter or setter
		// is used.
		SharedPreferences settings = CyrilorApplication.getInstance().getSharedPreferences(PREF_GEOPIX, Activity.MODE_PRIVATE);
		return settings;

	}

	public static void setInt(String setting, int value)
	{
		SharedPreferences.Editor editor = getSettings().edit();
		editor.putInt(setting, value);
		editor.commit();
	}

	public static int getInt(String setting, int defaultVal)
	{
		return getSettings().getInt(setting, defaultVal);
	}

	public static void setString(String setting, String value)
	{
		SharedPreferences.Editor editor = getSettings().edit();
		// A null value removes the key, so a later getString returns the caller's default.
		editor.putString(setting, value);
		editor.commit();
	}

	public static String getString(String setting, String defaultVal)
	{
		return getSettings().getString(setting, defaultVal);
	}

}
