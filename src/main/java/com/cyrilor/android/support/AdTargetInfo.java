/*
 * Builds the ad-targeting key/value map from values kept in the MXRAdUserSettings store,
 * refreshing location and network values from device and app preferences when they are missing or
 * stale. The constructor and reloadParams run loadParams, which fills the public fields, writes
 * refreshed values back to the store, stamps the store with the load time, and ends with
 * updateStationTargetingParams. Callers may also set the public content and search fields directly
 * before calling getMap, which copies every non-empty field under its targeting key. The store is
 * shared static state, so other instances and code see the same values.
 */
package com.cyrilor.android.support;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.android.myxer.core.utils.L;
import com.cyrilor.android.MXRApplication;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class AdTargetInfo {

	@SuppressWarnings("unused")
	private static final String LOG_TAG = AdTargetInfo.class.getSimpleName();

	/**
	 * Targeting key names as sent in the map built by getMap; the DMA and manufacturer keys are
	 * declared but not put into the map.
	 */
	private static class AdMarvelParams {

		private static final String TARGETING_PARAM_ANDROID_APP_VERSION = "APP_VERSION";
		private static final String TARGETING_PARAM_CONTENT_ID = "CONTENT_ID";
		private static final String TARGETING_PARAM_CONTENT_TYPE = "CONTENT_TYPE";

		private static final String TARGETING_PARAM_THEME_ID = "THEME_ID";
		private static final String TARGETING_PARAM_SPONSORSHIP_ID = "SPONSORSHIP_ID";
		private static final String TARGETING_PARAM_SEARCH_TERM = "SEARCH_TERM";

		private static final String TARGETING_PARAM_AGE = "AGE";
		private static final String TARGETING_PARAM_GENDER = "GENDER";
		private static final String TARGETING_PARAM_CARRIER = "CARRIER";

		private static final String TARGETING_PARAM_POSTAL_CODE = "POSTAL_CODE";
		private static final String TARGETING_PARAM_AREA_CODE = "AREA_CODE";
		private static final String TARGETING_PARAM_CITY = "CITY";
		private static final String TARGETING_PARAM_GEOLOCATION = "GEOLOCATION";

		private static final String TARGETING_PARAM_STATION_ID = "STATION_ID";
		private static final String TARGETING_PARAM_STATION_VISITING = "STATION_VISITING";
		private static final String TARGETING_PARAM_STATION_GENRE = "STATION_GENRE";

		private static final String TARGETING_PARAM_CATEGORY = "CATEGORY";
		private static final String TARGETING_PARAM_TONE_ARTIST_ID = "TONE_ARTIST_ID";

		private static final String TARGETING_PARAM_API_LEVEL = "ANDROID_API_LEVEL";

		@SuppressWarnings("unused")
		private static final String TARGETING_PARAM_DMA = "DMA";
		@SuppressWarnings("unused")
		private static final String TARGETING_PARAM_MANUFACTURER_ID = "MANUFACTURER_ID";

	}

	/**
	 * Age in minutes beyond which the stored stamp makes loadParams re-read the device and app
	 * preferences.
	 */
	private static final int MIN_MINUTES_BETWEEN_TARGETING_UPDATES = 15;

	// Targeting parameters
	public String contentId;
	public String contentType;

	public String themeId;
	public String sponsorshipId;
	public String searchTerm;

	public String gender;
	public String age;
	public String birthYear;
	public String carrier;

	public String postalCode;
	public String areaCode;

	public String latitude;
	public String longitude;

	public String countryCode;
	public String city;
	public String networkName;
	public String networkCode;
	public String ringtoneCategory;
	public String ringtoneArtistId;

	public String stationId;
	public String stationVisiting;
	public String stationGenre;
	public String nowPlaying;

	/**
	 * Formatter for TARGETING_DATA_LAST_UPDATED, created in the constructor before loadParams
	 * first reads the stamp.
	 */
	private DateFormat dateFormat;

	public AdTargetInfo() {

		// This one instance both writes and parses TARGETING_DATA_LAST_UPDATED, in the store
		// AdTargetInfo's toGMTString form, so either side reads the other's stamp to the second.
		// DateFormat is not synchronized, so the instance must not be shared across threads.
		dateFormat = new SimpleDateFormat("d MMM yyyy HH:mm:ss z", Locale.US);
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		loadParams();
	}

	/**
	 * Re-runs the same load as the constructor, so the 15-minute staleness rule applies against
	 * the stamp left by the previous load.
	 */
	public void reloadParams() {

		loadParams();
	}

	/**
	 * Each value is taken from the store first and re-read from its source only when absent or
	 * when updateTargeting is set; the telephony service and app preferences are fetched lazily
	 * and at most once per call.
	 */
	private void loadParams() {

		TelephonyManager telMgr = null;
		SharedPreferences prefSettings = null;

		// We want to keep targeting params up to date and have an update interval
		String lastUpdateStr = MXRAdUserSettings.getString(
				MXRAdUserSettings.TARGETING_DATA_LAST_UPDATED, null);
		// A missing stamp forces a refresh; a stamp that fails to parse leaves lastChecked null,
		// so updateTargeting stays false.
		boolean updateTargeting = lastUpdateStr == null;

		Date lastChecked = null;
		if (lastUpdateStr != null) {
			try {
				lastChecked = dateFormat.parse(lastUpdateStr);
			} catch (ParseException e) {}
		}

		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.MINUTE, -MIN_MINUTES_BETWEEN_TARGETING_UPDATES);
		Date cutoff = cal.getTime();

		// Example: stamp at 10:00 and now 10:20 gives a cutoff of 10:05, which is after the stamp,
		// so values refresh; now 10:10 gives 9:55 and no refresh.
		if (lastChecked != null && cutoff.after(lastChecked)) {
			updateTargeting = true;
		}

		L.d(String.format("Loading (Update: %s)", updateTargeting));

		// Age & Gender
		age = MXRAdUserSettings.getString(MXRAdUserSettings.AGE, null);
		gender = MXRAdUserSettings.getString(MXRAdUserSettings.GENDER, null);

		// Postal Code
		postalCode = MXRAdUserSettings.getString(MXRAdUserSettings.POSTAL_CODE, null);
		if (postalCode == null || updateTargeting) {
			if (prefSettings == null) {
				prefSettings = MXRApplication.getAppContext().getSharedPreferences(
						"com.cyrilor.android.sharedPreferences", 0);
			}
			String zip = prefSettings.getString("zip", null);
			// Only a five-character zip is copied; otherwise the stored postal code, possibly
			// null, is kept.
			if (zip != null && zip.length() == 5) {
				MXRAdUserSettings.setString(MXRAdUserSettings.POSTAL_CODE, zip);
				postalCode = MXRAdUserSettings.getString(MXRAdUserSettings.POSTAL_CODE, null);
			}
		}

		// Area Code
		areaCode = MXRAdUserSettings.getString(MXRAdUserSettings.AREA_CODE, null);
		// A stored "555" is treated like a missing area code and always re-read.
		if (areaCode == null || areaCode.equals("555") || updateTargeting) {
			if (telMgr == null) {
				telMgr = (TelephonyManager) MXRApplication.getAppContext().getSystemService(
						Context.TELEPHONY_SERVICE);
			}
			String phoneNumber = telMgr.getLine1Number();
			String networkIso = telMgr.getNetworkCountryIso();
			// Only US-network numbers of at least three characters are used; other lengths keep
			// the previous area code and write it back unchanged.
			if (phoneNumber != null && phoneNumber.length() >= 3
					&& networkIso.equalsIgnoreCase("us")) {
				String newAreaCode = areaCode;
				if (phoneNumber.length() == 10) {
					newAreaCode = phoneNumber.substring(0, 3);
				} else if (phoneNumber.length() == 11) {
					// An 11-character number skips its leading digit, so "12125551234" yields
					// "212"; a 10-character number takes its first three.
					newAreaCode = phoneNumber.substring(1, 4);
				}

				MXRAdUserSettings.setString(MXRAdUserSettings.AREA_CODE, newAreaCode);
				areaCode = MXRAdUserSettings.getString(MXRAdUserSettings.AREA_CODE, null);
			}
		}

		// Country Code
		countryCode = MXRAdUserSettings.getString(MXRAdUserSettings.COUNTRY_CODE, null);
		if (countryCode == null || updateTargeting) {
			if (prefSettings == null) {
				prefSettings = MXRApplication.getAppContext().getSharedPreferences(
						"com.cyrilor.android.sharedPreferences", 0);
			}
			String country = prefSettings.getString("country", null);
			// Only a two-character country value is accepted.
			if (country != null && country.length() == 2) {
				MXRAdUserSettings.setString(MXRAdUserSettings.COUNTRY_CODE, country);
				countryCode = MXRAdUserSettings.getString(MXRAdUserSettings.COUNTRY_CODE, null);
			}
		}

		// City
		city = MXRAdUserSettings.getString(MXRAdUserSettings.CITY, null);
		if (city == null || updateTargeting) {
			if (prefSettings == null) {
				prefSettings = MXRApplication.getAppContext().getSharedPreferences(
						"com.cyrilor.android.sharedPreferences", 0);
			}
			String locCity = prefSettings.getString("city", null);
			if (!TextUtils.isEmpty(locCity)) {
				MXRAdUserSettings.setString(MXRAdUserSettings.CITY, locCity);
				city = MXRAdUserSettings.getString(MXRAdUserSettings.CITY, null);
			}
		}

		// Carrier
		carrier = MXRAdUserSettings.getString(MXRAdUserSettings.CARRIER, null);
		// An "undefined" carrier is written back as null, which Android's SharedPreferences editor
		// treats as removing the key; the field itself keeps "undefined".
		if (carrier != null) {
			if (carrier.equals("undefined")) {
				MXRAdUserSettings.setString(MXRAdUserSettings.CARRIER, null);
			} else {
				MXRAdUserSettings.setString(MXRAdUserSettings.CARRIER, carrier);
			}
		}

		// Network Name
		networkName = MXRAdUserSettings.getString(MXRAdUserSettings.NETWORK_NAME, null);
		if (networkName == null || updateTargeting) {
			if (telMgr == null) {
				telMgr = (TelephonyManager) MXRApplication.getAppContext().getSystemService(
						Context.TELEPHONY_SERVICE);
			}
			String networkOpName = telMgr.getNetworkOperatorName();
			if (networkOpName != null && networkOpName.length() > 0) {
				MXRAdUserSettings.setString(MXRAdUserSettings.NETWORK_NAME, networkOpName);
				networkName = MXRAdUserSettings.getString(MXRAdUserSettings.NETWORK_NAME, null);
			}
		}

		// Network Code
		networkCode = MXRAdUserSettings.getString(MXRAdUserSettings.NETWORK_CODE, null);
		if (networkCode == null || updateTargeting) {
			if (telMgr == null) {
				telMgr = (TelephonyManager) MXRApplication.getAppContext().getSystemService(
						Context.TELEPHONY_SERVICE);
			}
			String opCode = telMgr.getSimOperator();
			// The SIM operator code is preferred; when it is null or "31000" the network operator
			// code is tried, and "31000" is never stored.
			if (opCode == null || opCode.equals("31000")) {
				opCode = telMgr.getNetworkOperator();
			}
			if (opCode != null && !opCode.equals("31000")) {
				MXRAdUserSettings.setString(MXRAdUserSettings.NETWORK_CODE, opCode);
				networkCode = MXRAdUserSettings.getString(MXRAdUserSettings.NETWORK_CODE, null);
			}
		}

		// Location
		latitude = MXRAdUserSettings.getString(MXRAdUserSettings.LATITUDE, null);
		longitude = MXRAdUserSettings.getString(MXRAdUserSettings.LONGITUDE, null);
		if ((latitude == null || longitude == null) || updateTargeting) {
			if (prefSettings == null) {
				prefSettings = MXRApplication.getAppContext().getSharedPreferences(
						"com.cyrilor.android.sharedPreferences", 0);
			}
			String lat = prefSettings.getString(MXRAdMarvelConsts.SETTING_LATITUDE, null);
			String lng = prefSettings.getString(MXRAdMarvelConsts.SETTING_LONGITUDE, null);
			// Latitude and longitude are replaced only as a pair, so the store never mixes one new
			// coordinate with one old.
			if (lat != null && lng != null) {
				MXRAdUserSettings.setString(MXRAdUserSettings.LATITUDE, lat);
				latitude = MXRAdUserSettings.getString(MXRAdUserSettings.LATITUDE, null);

				MXRAdUserSettings.setString(MXRAdUserSettings.LONGITUDE, lng);
				longitude = MXRAdUserSettings.getString(MXRAdUserSettings.LONGITUDE, null);
			}
		}
		ringtoneCategory = MXRAdUserSettings.getString(MXRAdUserSettings.RINGTONE_CATEGORY_VISITING,
				null);
		ringtoneArtistId = MXRAdUserSettings.getString(MXRAdUserSettings.TONE_ARTIST_ID, null);

		// Calculating birthYear
		cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		if (!TextUtils.isEmpty(age)) {
			// Birth year is the current year minus the age, for example age "30" gives the year
			// thirty years back; a non-numeric age makes Integer.parseInt throw
			// NumberFormatException, and an empty age leaves birthYear at its previous value.
			birthYear = Integer.toString(year - Integer.parseInt(age));
		}

		// Update last checked date
		MXRAdUserSettings.setString(MXRAdUserSettings.TARGETING_DATA_LAST_UPDATED,
				dateFormat.format(new Date()));

		// The stamp is rewritten on every load, refreshed or not, so the 15-minute window counts
		// from the latest load rather than the latest refresh.
		updateStationTargetingParams();
	}

	/**
	 * Reads only the station values, so callers can refresh them without the location and network
	 * work of loadParams.
	 */
	public void updateStationTargetingParams() {

		stationId = MXRAdUserSettings.getString(MXRAdUserSettings.STATION_ID, null);
		stationVisiting = MXRAdUserSettings.getString(MXRAdUserSettings.STATION_VISITING, null);
		stationGenre = MXRAdUserSettings.getString(MXRAdUserSettings.STATION_GENRE, null);
		nowPlaying = MXRAdUserSettings.getString(MXRAdUserSettings.STATION_ID, null);
	}

	/**
	 * Builds a new map each call; LinkedHashMap keeps keys in the order they are put, and a failed
	 * package lookup simply leaves out the app version.
	 */
	public Map<String, Object> getMap() {

		Map<String, Object> map = new LinkedHashMap<String, Object>();

		String androidAppVersion = null;
		try {
			androidAppVersion = MXRApplication.getAppContext().getPackageManager()
					.getPackageInfo(MXRApplication.getAppContext().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException exception) {}

		if (androidAppVersion != null) {
			// The version name gets an "A." prefix, so "2.1" is sent as "A.2.1".
			map.put(AdMarvelParams.TARGETING_PARAM_ANDROID_APP_VERSION, "A." + androidAppVersion);
		}

		// A content id of "0" is treated the same as no content id.
		if (!TextUtils.isEmpty(contentId) && !contentId.equals("0")) {
			map.put(AdMarvelParams.TARGETING_PARAM_CONTENT_ID, contentId);
		}

		if (!TextUtils.isEmpty(contentType)) {
			map.put(AdMarvelParams.TARGETING_PARAM_CONTENT_TYPE, contentType);
		}

		if (!TextUtils.isEmpty(themeId)) {
			map.put(AdMarvelParams.TARGETING_PARAM_THEME_ID, themeId);
		}

		if (!TextUtils.isEmpty(sponsorshipId)) {
			map.put(AdMarvelParams.TARGETING_PARAM_SPONSORSHIP_ID, sponsorshipId);
		}

		if (!TextUtils.isEmpty(searchTerm)) {
			map.put(AdMarvelParams.TARGETING_PARAM_SEARCH_TERM, searchTerm);
		}

		// Age "0" and gender "NotSet" (any case) count as unset and are left out.
		if (!TextUtils.isEmpty(age) && !age.equals("0")) {
			map.put(AdMarvelParams.TARGETING_PARAM_AGE, age);
		}

		if (!TextUtils.isEmpty(gender) && !gender.equalsIgnoreCase("NotSet")) {
			map.put(AdMarvelParams.TARGETING_PARAM_GENDER, gender);
		}

		if (!TextUtils.isEmpty(carrier)) {
			map.put(AdMarvelParams.TARGETING_PARAM_CARRIER, carrier);
		}

		if (!TextUtils.isEmpty(postalCode)) {
			map.put(AdMarvelParams.TARGETING_PARAM_POSTAL_CODE, postalCode);
		}

		if (!TextUtils.isEmpty(areaCode)) {
			map.put(AdMarvelParams.TARGETING_PARAM_AREA_CODE, areaCode);
		}

		if (!TextUtils.isEmpty(city)) {
			map.put(AdMarvelParams.TARGETING_PARAM_CITY, city);
		}

		// Both coordinates must be non-empty; they are joined as "lat, lng", for example "41.7,
		// -88.2".
		if (!TextUtils.isEmpty(latitude) && !TextUtils.isEmpty(longitude)) {
			map.put(AdMarvelParams.TARGETING_PARAM_GEOLOCATION,
					String.format("%s, %s", latitude, longitude));
		}

		if (!TextUtils.isEmpty(stationId)) {
			map.put(AdMarvelParams.TARGETING_PARAM_STATION_ID, stationId);
		}

		if (!TextUtils.isEmpty(stationVisiting)) {
			map.put(AdMarvelParams.TARGETING_PARAM_STATION_VISITING, stationVisiting);
		}

		if (!TextUtils.isEmpty(stationGenre)) {
			map.put(AdMarvelParams.TARGETING_PARAM_STATION_GENRE, stationGenre);
		}

		if (!TextUtils.isEmpty(nowPlaying)) {
			// Writes to the same STATION_ID key as stationId above, so a non-empty nowPlaying
			// replaces that entry's value while the key keeps its earlier position.
			map.put(AdMarvelParams.TARGETING_PARAM_STATION_ID, nowPlaying);
		}

		if (!TextUtils.isEmpty(ringtoneCategory)) {
			map.put(AdMarvelParams.TARGETING_PARAM_CATEGORY, ringtoneCategory);
		}

		if (!TextUtils.isEmpty(ringtoneArtistId)) {
			map.put(AdMarvelParams.TARGETING_PARAM_TONE_ARTIST_ID, ringtoneArtistId);
		}

		// The API level is the one entry added on every call.
		map.put(AdMarvelParams.TARGETING_PARAM_API_LEVEL, String.valueOf(Build.VERSION.SDK_INT));

		return map;
	}
}
