/*
 * Builds a set of ad-targeting values from three sources: values cached in UserSettings, the app's
 * private SharedPreferences, and TelephonyManager. A JSON response from a server endpoint can also
 * supply them. loadParams runs on construction and on reloadParams; it refreshes device-derived
 * values when the cache is empty or older than fifteen minutes, and stamps the time of the load.
 * getData downloads and parses the JSON, then stores most of the values in UserSettings. getMap
 * turns non-empty values into request parameters. forceUpdate clears the stamp so the next load
 * refreshes everything.
 */
package com.cyrilor.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AdTargetInfo
{
    private static final String LOG_TAG = AdTargetInfo.class.getSimpleName ( );

    //these are the app specific parameters

	public String contentId,
    			  contentType,
    			  themeId,
    			  sponsorshipId,
    			  profile,
    			  searchTerm,
    			  category,
    			  age,
    			  gender,
    			  birthYear,          //TARGETING_PARAM_DOB
    			  carrier,
    			  postalCode,
    			  areaCode,
    			  dmaCode,
    			  city,
    			  networkName,
    			  networkCode,
    			  manufacturerId,
    			  userID,
    			  countryCode,
    			  latitude,
    			  longitude,
				  siteArea,
				  channel;


    private static final int MIN_MINUTES_BETWEEN_TARGETING_UPDATES = 15;

    public AdTargetInfo()
    {
        loadParams ( );
    }

    public void reloadParams()
    {
        loadParams ( );
    }

    /**
     * Each value is read from UserSettings first; where a fallback source exists, it is consulted
     * when the cached value is missing or a refresh is forced. Whatever passes that source's check
     * is written to UserSettings and read back into the field.
     */
    private void loadParams()
    {
    	//Determine if targeting data should be re-loaded regardless of whether or not it is found
    	String lastTargetingDataAtString = UserSettings.getString ( "TARGETING_DATA_LAST_UPDATED", null );
    	// With no stored timestamp (first run, or after forceUpdate), every fallback section runs.
    	boolean updateTargetingDataForced = lastTargetingDataAtString == null ? true : false;

    	// The stamp is parsed back with the same Date string form that the end of this method
    	// writes with toGMTString.
    	Date lastTargetingDate = lastTargetingDataAtString == null ? null : new Date ( lastTargetingDataAtString );
    	Calendar cal = Calendar.getInstance ( );
        // The cutoff is fifteen minutes before now: if the last load was at 10:00 and it is now
        // 10:20, the cutoff of 10:05 is after 10:00, so the refresh is forced; at 10:10 the cutoff
        // of 9:55 is not, so cached values stand.
        cal.add ( Calendar.MINUTE, -MIN_MINUTES_BETWEEN_TARGETING_UPDATES );
        Date minRequiredDateSinceUpdates = cal.getTime ( );

        //determine if update is going to be forced & log it
        if ( lastTargetingDate != null )
        {
        	if ( minRequiredDateSinceUpdates.after ( lastTargetingDate ) ) updateTargetingDataForced = true;
        }

        Log.d ( LOG_TAG, String.format ( "Loading (Update: %s)", updateTargetingDataForced ) );

        // Both handles start null and are created lazily by whichever section needs them first,
        // then reused by later sections.
        SharedPreferences prefSettings = null;
        TelephonyManager telMgr = null;
        //AGE
        age = UserSettings.getString ( "AGE", null );

        //GENDER
        gender = UserSettings.getString ( "GENDER", null );

        //POSTAL_CODE //ZIP
        postalCode = UserSettings.getString ( "ZIP", null );
        if ( postalCode == null || updateTargetingDataForced  )
        {
            if ( prefSettings == null )
            {
                prefSettings = CyrilorApplication.getContext ( ).getSharedPreferences ( "com.cyrilor.android.sharedPreferences", Context.MODE_PRIVATE );
            }

            String preferenceTargetingData = prefSettings.getString ( "zip", null );
            // Only a five-character ZIP from preferences is accepted; anything else leaves
            // postalCode as read from UserSettings, which may be null.
            if ( preferenceTargetingData != null && preferenceTargetingData.length ( ) == 5 )
            {
                if ( Constants.DEVELOPER_MODE ) preferenceTargetingData = "60502";
                UserSettings.setString ( "ZIP", preferenceTargetingData );

                //reload
                postalCode = UserSettings.getString ( "ZIP", null );
            }
        }

        //AREA_CODE //AREACODE
        areaCode = UserSettings.getString ( "AREACODE", null );
		// Besides a missing value or a forced refresh, a stored "555" also triggers a reread from
		// the phone line number.
		if ( areaCode == null || areaCode.equals ( "555" ) || updateTargetingDataForced )
		{
			if ( telMgr == null )
			{
				telMgr = (TelephonyManager) CyrilorApplication.getContext ( ).getSystemService ( Context.TELEPHONY_SERVICE );
			}

			String lineNum = telMgr.getLine1Number ( );
			String countryCode = telMgr.getNetworkCountryIso ( );
			// A line number is used only when it has at least three characters and the network
			// country ISO is "us" in any letter case.
			if ( lineNum != null && lineNum.length ( ) >= 3 && countryCode.toLowerCase ( ).equals ( "us" ) )
			{
				// A 10-character number yields its first three characters; an 11-character number
				// skips the first character and takes the next three. Any other length writes back
				// the current areaCode, which may be null. In developer mode a fixed code is
				// stored instead.
				UserSettings.setString ( "AREACODE", Constants.DEVELOPER_MODE ? "630" : ( lineNum.length ( ) == 10 ? lineNum.substring ( 0, 3 ) : ( lineNum.length ( ) == 11 ? lineNum.substring ( 1, 4 ) : areaCode ) ) );

	            //reload
	            areaCode = UserSettings.getString ( "AREACODE", null );
			}
		}

        //COUNTRY_CODE
        countryCode = UserSettings.getString ( "COUNTRY_CODE", null );
        if ( countryCode == null || updateTargetingDataForced  )
        {
        	if ( prefSettings == null )
            {
                prefSettings = CyrilorApplication.getContext ( ).getSharedPreferences ( "com.cyrilor.android.sharedPreferences", Context.MODE_PRIVATE );
            }

            String preferenceTargetingData = prefSettings.getString ( "country", null );
            // Only a two-character country value from preferences is accepted.
            if ( preferenceTargetingData != null && preferenceTargetingData.length ( ) == 2 )
            {
                if ( Constants.DEVELOPER_MODE ) preferenceTargetingData = "us";
                UserSettings.setString ( "COUNTRY_CODE", preferenceTargetingData );

                //reload
                countryCode = UserSettings.getString ( "COUNTRY_CODE", null );
            }
        }

        //DMA_CODE
        dmaCode = UserSettings.getString ( "DMA_CODE", null );

        //CITY
        city = UserSettings.getString ( "CITY", null );
        if ( city == null || updateTargetingDataForced )
        {
        	if ( prefSettings == null )
            {
                prefSettings = CyrilorApplication.getContext ( ).getSharedPreferences ( "com.cyrilor.android.sharedPreferences", Context.MODE_PRIVATE );
            }

            String preferenceTargetingData = prefSettings.getString ( "city", null );
            // Any non-empty city string from preferences is accepted.
            if ( TextUtils.isEmpty ( preferenceTargetingData ) == false )
            {
                if ( Constants.DEVELOPER_MODE ) preferenceTargetingData = "Deerfield Beach";
                UserSettings.setString ( "CITY", preferenceTargetingData );

                //reload
                city = UserSettings.getString ( "CITY", null );
            }
        }

        //MANUFACTURERID
        manufacturerId = UserSettings.getString ( "MANUFACTURERID", null );

        //CARRIER
        carrier = UserSettings.getString ( "CARRIER", null );
        // A stored "undefined" is cleared in UserSettings, while the field itself keeps the value
        // read above. Any other non-null carrier is written back unchanged.
        if ( carrier != null )
        {
            if ( carrier.equals ( "undefined" ) )
            {
                UserSettings.setString ( "CARRIER", null );
            }
            else
            {
                UserSettings.setString ( "CARRIER", carrier );
            }
        }

        //NETWORK_NAME
        networkName = UserSettings.getString ( "NETWORK_NAME", null );
        if ( networkName == null || updateTargetingDataForced  )
        {
            if ( telMgr == null )
            {
                telMgr = (TelephonyManager) CyrilorApplication.getContext ( ).getSystemService ( Context.TELEPHONY_SERVICE );
            }

            String preferenceTargetingData = telMgr.getNetworkOperatorName ( );
            // The operator name is stored only when non-empty.
            if ( preferenceTargetingData != null && preferenceTargetingData.length ( ) > 0 )
            {
                if ( Constants.DEVELOPER_MODE ) preferenceTargetingData = "Verizon Wireless";
                UserSettings.setString ( "NETWORK_NAME", preferenceTargetingData );

                //reload
                networkName = UserSettings.getString ( "NETWORK_NAME", null );
            }
        }

        //NETWORK_CODE
        networkCode = UserSettings.getString ( "NETWORK_CODE", null );
        if ( networkCode == null || updateTargetingDataForced  )
        {
        	if ( telMgr == null )
    		{
                telMgr = (TelephonyManager) CyrilorApplication.getContext ( ).getSystemService ( Context.TELEPHONY_SERVICE );
            }

            //fall back to the network operator when the SIM operator is missing or a placeholder
            String prefTargetingData = telMgr.getSimOperator ( );
            // The same "31000" check is applied after the fallback, so that value is never stored
            // even if the network operator reports it.
            if ( prefTargetingData == null || prefTargetingData.equals ( "31000" ) ) prefTargetingData = telMgr.getNetworkOperator ( );
            if ( prefTargetingData != null )
            {
            	if ( prefTargetingData.equals ( "31000" ) == false )
            	{
            		if ( Constants.DEVELOPER_MODE ) prefTargetingData = "310005";
            		UserSettings.setString ( "NETWORK_CODE", prefTargetingData );

            		//reload
            		networkCode = UserSettings.getString ( "NETWORK_CODE", null );
            	}
            }
        }

		latitude = UserSettings.getString ( "LATITUDE", null );
		longitude = UserSettings.getString ( "LONGITUDE", null );
		// Latitude and longitude are refreshed together, and only when preferences hold both, so
		// the pair stays from one source.
		if ( latitude == null || longitude == null || updateTargetingDataForced )
		{
			if ( prefSettings == null )
			{
				prefSettings = CyrilorApplication.getContext ( ).getSharedPreferences ( "com.cyrilor.android.sharedPreferences", Context.MODE_PRIVATE );
			}

			String preferenceTargetingDataLat = prefSettings.getString ( "latitude", null );
			String preferenceTargetingDataLong = prefSettings.getString ( "longitude", null );
			if ( preferenceTargetingDataLat != null && preferenceTargetingDataLong != null )
			{
				// In developer mode each coordinate is overwritten with a fixed value before it is
				// stored.
				if ( Constants.DEVELOPER_MODE ) preferenceTargetingDataLat = "41.756";
				UserSettings.setString ( "LATITUDE", preferenceTargetingDataLat );

				//reload
				latitude = UserSettings.getString ( "LATITUDE", null );

				if ( Constants.DEVELOPER_MODE ) preferenceTargetingDataLong = "-88.242";
				UserSettings.setString ( "LONGITUDE", preferenceTargetingDataLong );

				//reload
				longitude = UserSettings.getString ( "LONGITUDE", null );
			}
		}

        //USER_ID
        userID = UserSettings.getString ( "USER_ID", null );

        //DOB
        cal = Calendar.getInstance ( );
        int currYear = cal.get ( Calendar.YEAR );
        // birthYear is the current year minus the stored age; an age of "30" gives the current
        // year minus 30. A non-numeric age makes parseInt throw NumberFormatException.
        if ( TextUtils.isEmpty ( age ) == false )
		{
        	int intAge = Integer.parseInt ( age );
			birthYear = Integer.toString ( currYear - intAge );
		}

        // The stamp is written after every load, forced or not, so it resets the fifteen-minute
        // window.
        UserSettings.setString ( "TARGETING_DATA_LAST_UPDATED", new Date ( ).toGMTString ( ) );
    }

	/**
	 * Clearing the stamp makes the next loadParams treat the cache as stale, whether it comes from
	 * the constructor or from reloadParams.
	 */
	public static void forceUpdate()
	{
		UserSettings.setString ( "TARGETING_DATA_LAST_UPDATED", null );
	}

    /**
     * Returns null only if the URL cannot be built, and throws when the download yields null or an
     * empty string. Nine of the parsed values are then stored in UserSettings, including nulls the
     * response lacked. Network, location and user ID values are not stored.
     */
    public static AdTargetInfo getData() throws Exception
    {
        URL url = null;

        try
        {
            url = new URL ( Constants.WEB_URL_GET_DATA + "?action=getTargetingData" );
        }
        catch ( MalformedURLException ex )
        {
            Log.e ( LOG_TAG, "getData MalformedURLException this is odd" );
        }

        if ( url == null ) return null;

        AdTargetInfo newData = null;
        String data = NetUtility.downloadUrl ( url, true );

        if ( data == null || data.equals ( "" ) ) throw new Exception ( "Oops, check your internet connection and try again" );

        // Parsing errors propagate as exceptions, so nothing below runs for a bad response.
        newData = getDataFromString ( data );

        //now store
        UserSettings.setString ( "AGE", newData.age );
        UserSettings.setString ( "AREACODE", newData.areaCode );
        UserSettings.setString ( "CARRIER", newData.carrier );
        UserSettings.setString ( "COUNTRY_CODE", newData.countryCode );
        UserSettings.setString ( "DMA_CODE", newData.dmaCode );
        UserSettings.setString ( "GENDER", newData.gender );
        UserSettings.setString ( "MANUFACTURERID", newData.manufacturerId );
        UserSettings.setString ( "ZIP", newData.postalCode );
        UserSettings.setString ( "CITY", newData.city );

        return newData;
    }

    /**
     * Expects an object with a boolean "isError" and an object "package". A missing "isError" or
     * "package" raises JSONException and counts as an error. A true "isError" is reported to
     * Analytics and still ends in the thrown exception below.
     */
    public static AdTargetInfo getDataFromString(String strJson) throws Exception
    {
        AdTargetInfo data = null;

        boolean hasError = false;
        JSONObject dataPackage = null;
        try
        {
            JSONObject jdata = new JSONObject ( strJson );

            hasError = jdata.getBoolean ( "isError" );
            if ( hasError )
            {
                Analytics.reportError ( "AdTargetInfo isError from server", "JSONStr: " + strJson, "ServerError" );
            }
            dataPackage = jdata.getJSONObject ( "package" );
        }
        catch ( JSONException e )
        {
            Analytics.reportError ( "AdTargetInfo JSONException", "JSONStr: " + strJson + " - Message: " + e.getMessage ( ), "JSONException" );
            hasError = true;
            Log.e ( LOG_TAG, e.getMessage ( ) );
        }

        if ( hasError ) throw new Exception ( "Something went wrong, please try another item." );

        Gson g = new Gson ( );
        // Gson maps the package's keys onto the public fields by name. Because a no-argument
        // constructor exists, Gson calls it, so loadParams runs first and the JSON values then
        // overwrite matching fields.
        data = g.fromJson ( dataPackage.toString ( ), AdTargetInfo.class );

        return data;
    }

    /**
     * Insertion order of the LinkedHashMap keeps the keys in the order listed here. Null or empty
     * fields are skipped, as are a contentId or age of "0" and a gender of "NotSet" in any case.
     * birthYear, location, network, country, user and channel values are never added.
     */
    public Map<String, String> getMap()
    {
        Map<String, String> requestParams = new LinkedHashMap<String, String>();

        if ( TextUtils.isEmpty ( contentId ) == false )
        {
        	if ( contentId.equals ( "0" ) == false )
        	{
        		requestParams.put ( "CONTENT_ID", contentId );
        	}
        }

        if ( TextUtils.isEmpty ( contentType ) == false )
        {
        	requestParams.put ( "CONTENT_TYPE", contentType );
        }

        if ( TextUtils.isEmpty ( themeId ) == false )
        {
        	requestParams.put ( "THEME_ID", themeId );
        }

        if ( TextUtils.isEmpty ( sponsorshipId ) == false )
        {
        	requestParams.put ( "SPONSORSHIP_ID", sponsorshipId );
        }

        if ( TextUtils.isEmpty ( profile ) == false )
        {
        	requestParams.put ( "PROFILE_ID", profile );
        }

        if ( TextUtils.isEmpty ( searchTerm ) == false )
        {
        	requestParams.put ( "SEARCH_TERM", searchTerm );
        }

        if ( TextUtils.isEmpty ( category ) == false )
        {
        	requestParams.put ( "CATEGORY", category );
        }

        if ( TextUtils.isEmpty ( age ) == false )
        {
        	if ( age.equals ( "0" ) == false )
        	{
        		requestParams.put ( "AGE", age );
        	}
        }

        if ( TextUtils.isEmpty ( gender ) == false )
        {
        	if ( gender.equalsIgnoreCase ( "NotSet" ) == false )
        	{
        		requestParams.put ( "GENDER", gender );
        	}
        }

        if ( TextUtils.isEmpty ( carrier ) == false )
        {
        	requestParams.put ( "CARRIER", carrier );
        }

        if ( TextUtils.isEmpty ( postalCode ) == false )
        {
        	requestParams.put ( "POSTAL_CODE", postalCode );
        }

        if ( TextUtils.isEmpty ( areaCode ) == false )
        {
        	requestParams.put ( "AREA_CODE", areaCode );
        }

        if ( TextUtils.isEmpty ( city ) == false )
        {
        	requestParams.put ( "CITY", city );
        }

        if ( TextUtils.isEmpty ( dmaCode ) == false )
        {
        	requestParams.put ( "DMA", dmaCode );
        }

        if ( TextUtils.isEmpty ( manufacturerId ) == false )
        {
        	requestParams.put ( "MANUFACTURER_ID", manufacturerId );
        }

        return requestParams;
    }

    /**
     * Groups the targeting key names. The keys getMap emits are written there as literals with the
     * same spellings as the content and demographic constants here.
     */
    private static class AdMarvelParams
    {
        private static final String TARGETING_PARAM_APP_VERSION = "APP_VERSION";
        private static final String TARGETING_PARAM_UNIQUE_ID = "UNIQUE_ID";
        private static final String TARGETING_PARAM_MARITAL = "MARITAL";
        private static final String TARGETING_PARAM_EDUCATION = "EDUCATION";
        private static final String TARGETING_PARAM_ETHNICITY = "ETHNICITY";
        private static final String TARGETING_PARAM_INCOME = "INCOME";
        private static final String TARGETING_PARAM_SEARCH = "SEARCH";
        private static final String TARGETING_PARAM_SEEKING = "SEEKING";
        private static final String TARGETING_PARAM_INT_TYPE = "INT_TYPE";
        private static final String TARGETING_PARAM_MSISDN = "MSISDN";
        private static final String TARGETING_PARAM_GEOLOCATION = "GEOLOCATION";

        private static final String TARGETING_PARAM_CONTENT_ID = "CONTENT_ID";
        private static final String TARGETING_PARAM_CONTENT_TYPE = "CONTENT_TYPE";
        private static final String TARGETING_PARAM_THEME_ID = "THEME_ID";
        private static final String TARGETING_PARAM_SPONSORSHIP_ID = "SPONSORSHIP_ID";
        private static final String TARGETING_PARAM_PROFILE_ID = "PROFILE_ID";
        private static final String TARGETING_PARAM_SEARCH_TERM = "SEARCH_TERM";
        private static final String TARGETING_PARAM_CATEGORY = "CATEGORY";
        private static final String TARGETING_PARAM_KEYWORDS = "KEYWORDS";

        private static final String TARGETING_PARAM_AGE = "AGE";
        private static final String TARGETING_PARAM_GENDER = "GENDER";
        private static final String TARGETING_PARAM_CARRIER = "CARRIER";
        private static final String TARGETING_PARAM_POSTAL_CODE = "POSTAL_CODE";
        private static final String TARGETING_PARAM_AREA_CODE = "AREA_CODE";
        private static final String TARGETING_PARAM_DMA = "DMA";
        private static final String TARGETING_PARAM_CITY = "CITY";
        private static final String TARGETING_PARAM_MANUFACTURER_ID = "MANUFACTURER_ID";
        private static final String TARGETING_PARAM_DOB = "DOB";
    }
}
