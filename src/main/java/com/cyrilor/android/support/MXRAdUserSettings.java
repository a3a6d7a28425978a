/*
 * Static typed accessors over one app-wide SharedPreferences file that holds the ad targeting
 * values, keyed by the constants declared here. Each call looks the file up again through the
 * application context, so values written by setString are visible to every later getter.
 */
package com.cyrilor.android.support;

import android.content.SharedPreferences;

import com.cyrilor.android.MXRApplication;

public class MXRAdUserSettings {

    // Preferences file holding the ad targeting settings
    private static final String PREF_GEOPIX = "SharedUserPreferences_Cyrilor";

    public static final String AGE = "AGE";
    public static final String AREA_CODE = "AREACODE";
    public static final String POSTAL_CODE = "ZIP";
    public static final String STATION_ID = "STATION_ID";
    public static final String STATION_VISITING = "STATION_VISITING";
    public static final String STATION_GENRE = "STATION_GENRE";
    public static final String RINGTONE_CATEGORY_VISITING = "CATEGORY";
    public static final String TONE_ARTIST_ID = "TONE_ARTIST_ID";
    public static final String GENDER = "GENDER";

    public static final String CARRIER = "CARRIER";
    public static final String CITY = "CITY";
    public static final String NETWORK_NAME = "NETWORK_NAME";
    public static final String NETWORK_CODE = "NETWORK_CODE";
    public static final String TARGETING_DATA_LAST_UPDATED = "TARGETING_DATA_LAST_UPDATED";

    public static final String COUNTRY_CODE = "COUNTRY_CODE";
    public static final String LATITUDE = "LATITUDE";
    public static final String LONGITUDE = "LONGITUDE";

    public static final String MANUFACTURER_ID = "MANUFACTURERID";

    public static final String DMA_CODE = "DMA_CODE";

    public static boolean getBoolean(String setting, boolean defValue) {

        return getSettings().getBoolean(setting, defValue);
    }

    /**
     * Mode 0 is Context.MODE_PRIVATE; the application context must be available before any
     * accessor is called.
     */
    private static SharedPreferences getSettings() {

        SharedPreferences settings = MXRApplication.getAppContext()
                .getSharedPreferences(PREF_GEOPIX, 0);

        return settings;
    }

    public static int getInt(String setting, int defValue) {

        return getSettings().getInt(setting, defValue);
    }

    /**
     * commit writes synchronously and its boolean result is dropped; passing null removes the key,
     * so a later getString returns the default.
     */
    public static void setString(String setting, String newValue) {

        SharedPreferences.Editor editor = getSettings().edit();

        editor.putString(setting, newValue);

        editor.commit();
    }

    public static String getString(String setting, String defValue) {

        return getSettings().getString(setting, defValue);
    }


}
