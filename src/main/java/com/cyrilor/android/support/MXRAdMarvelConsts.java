package com.cyrilor.android.support;

/**
 * Ad server settings: the partner id, fixed targeting values for developer mode, rotation
 * intervals and site ids for each screen.
 */
public class MXRAdMarvelConsts {

    // Admarvel AdServer connection constants
    public static final String ADMARVEL_PARTNER_ID = "ADMARVEL_PARTNER_ID_PLACEHOLDER";

    public static final boolean DEVELOPER_MODE = false; // Must be 'false' on
                                                      // release builds

    public static final String DEVELOPER_AD_AREACODE = "630";
    /**
     * Coordinates are decimal-degree strings, the same form getMap joins into a geolocation pair.
     */
    public static final String DEVELOPER_AD_LATITUDE = "41.756";
    public static final String DEVELOPER_AD_LONGITUDE = "-88.242";
    public static final String DEVELOPER_AD_POSTALCODE = "60502";
    public static final String DEVELOPER_AD_NETWORK_NAME = "Verizon Wireless";
    public static final String DEVELOPER_AD_NETWORK_OPERATOR = "310005";
    public static final String DEVELOPER_AD_COUNTRY_CODE = "us";
    public static final String DEVELOPER_AD_CITY = "Deerfield Beach";

    /**
     * Both rotation intervals are in milliseconds: 90000 ms is 90 seconds.
     */
    public static final int AD_ROTATION_TIME_MS = 90000;
    public static final int PLAYER_AD_ROTATION_TIME_MS = 90000;

    //profile site constants
    public static final String ADMARVEL_SITE_ID_PROFILE = "84846";
    
    //feedback site constants
    public static final String ADMARVEL_SITE_ID_FEEDBACK = "84844";
    
    //about site constants
    public static final String ADMARVEL_SITE_ID_ABOUT = "84845";

    // RT Home
    public static final String ADMARVEL_SITE_ID_RT_HOME = "66092";

    // RT Other
    public static final String ADMARVEL_SITE_ID_RT_OTHER = "66040";

    // RT Search
    public static final String ADMARVEL_SITE_ID_RT_SEARCH = "66036";

    // RT Popular
    public static final String ADMARVEL_SITE_ID_RT_POPULAR = "66034";

    // RT Categories
    public static final String ADMARVEL_SITE_ID_RT_CATEGORIES = "66035";

    // RT Download
    public static final String ADMARVEL_SITE_ID_RT_DOWNLOAD = "66038";

    // RT Creates
    public static final String ADMARVEL_SITE_ID_RT_CREATE = "66039";

    // RT Tone Item
    public static final String ADMARVEL_SITE_ID_TONE_ITEM = "66033";

    // RT Interstitial Home
    public static final String ADMARVEL_SITE_ID_RT_INTERSTITIAL_HOME = "66042";

    // RT Interstitial Download
    public static final String ADMARVEL_SITE_ID_RT_INTERSTITIAL_DOWNLOAD = "66041";

    // Radio Home
    public static final String ADMARVEL_SITE_ID_RD_HOME = "67662";

    // Genre Grid Home
    public static final String ADMARVEL_SITE_ID_STATION_GRID = "77566";

    // Now Playing
    public static final String ADMARVEL_SITE_ID_RD_NOW_PLAYING = "68739";

    // Station
    public static final String ADMARVEL_SITE_ID_RD_STATION = "67663";

    // Radio Home Interstitial
    public static final String ADMARVEL_SITE_ID_RADIO_HOME_INTERSTITIAL = "66042";

    // Ringtone downloaded interstitial
    public static final String ADMARVEL_SITE_ID_RINGTONE_DOWNLOADED_INTERSTITIAL = "66041";

    // Location setting keys
    public static final String SETTING_LATITUDE = "latitude";
    /**
     * These keys are lowercase, matching the "latitude" and "longitude" keys AdTargetInfo reads
     * from the app's shared preferences file. They are not the uppercase keys of
     * MXRAdUserSettings.
     */
    public static final String SETTING_LONGITUDE = "longitude";
}
