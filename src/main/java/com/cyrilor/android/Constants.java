/*
 * Holds the app-wide constants: fixed bundle keys, setting names and query strings, plus values
 * read once from Android resources. On the first use of the class, the static initializer gets the
 * application singleton and calls Configuration.init with its Resources to fill the nested class's
 * static fields. It then copies those fields into this class's blank finals and builds every
 * server URL from the root domain. Loading the class therefore requires
 * CyrilorApplication.getInstance() to return an instance already. If it does not, or a resource is
 * missing, the initializer throws and the class cannot be used.
 */
package com.cyrilor.android;

import android.content.res.Resources;
import android.util.Log;

import com.paypal.android.MEP.PayPal;

import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Constants {

	private static final String TAG = Constants.class.getSimpleName();

	public static final String PREF_MP3S = "com.cyrilor.android.sharedPreferences";

	/**
	 * The URL ends with an empty terms.prefix= parameter, so the typed prefix is appended directly
	 * after it.
	 */
	public static final String SOLR_SUGGEST_BASE_URL = "http://search.sample.example/solr/live/terms?terms=true&terms.prefix=";

	/**
	 * The HTTP request query string for the partnership id.
	 */
	public static final String ADMOB_SRC_QS = "am_src_prv=MxrApp&am_src_cmp=Android";

	/**
	 * Blank finals like this one are assigned exactly once, in the static block. Java requires
	 * every one of them to be set there.
	 */
	public static final String WEB_URL_BASE;
	protected static final String WEB_URL_HOME;
	protected static final String WEB_URL_VIDEOS;
	public static final String WEB_PATH_BASE;
	public static final String WEB_URL_GET_DATA;

	/**
	 * Unlike most web URLs here, this one is a fixed literal and does not depend on the
	 * root_domain resource.
	 */
	protected static final String WEB_URL_APPS = "http://m.apps.sample.example";
	protected static final String WEB_URL_WALLPAPERS;
	protected static final String WEB_URL_LOGIN;
	protected static final String WEB_URL_REGISTER;
	protected static final String WEB_URL_TERMS;

	public static final String WEB_URL_CYRILOR_AD_HANDLER;

	/**
	 * The static block builds WEB_PATH_BASE, the carrier URLs and the webview URLs from its own
	 * copies of this path text, not from this field.
	 */
	public static final String WEB_PATH_FRAGMENT = "/nativeapps/cyrilor/"; // must match the middle part of the WEB_PATH_BASE value
	public static final String WEB_URL_LOG_DOWNLOAD;
	/**
	 * These DEVELOPER_AD values are fixed literals that do not come from the device or from
	 * resources.
	 */
	public static final String DEVELOPER_AD_POSTALCODE = "00000";
	public static final String DEVELOPER_AD_AREACODE = "630";
	public static final String DEVELOPER_AD_CITY = "Sampletown";
	public static final String DEVELOPER_AD_LATITUDE = "0.000";
	public static final String DEVELOPER_AD_LONGITUDE = "0.000";
	public static final String DEVELOPER_AD_CARRIER = "Verizon";
	public static final String DEVELOPER_AD_NETWORK_OPERATOR = "310005"; // Verizon
	public static final String DEVELOPER_AD_NETWORK_NAME = "Verizon Wireless";
	public static final String DEVELOPER_AD_COUNTRY_CODE = "us";
	/**
	 * Set to null in the static block, so every run sees null.
	 */
	public static final String FAKE_LOCATION;
	public static final String CYRILOR_BASE_LIST_WEBVIEW_URL;
	public static final String CYRILOR_BASE_ARTIST_WEBVIEW_URL;
	public static final String CYRILOR_BASE_ALBUM_WEBVIEW_URL;

	/**
	 * Copied from the developer_mode boolean resource. When it is true, the static block also logs
	 * the whole Configuration dump.
	 */
	public static final boolean DEVELOPER_MODE;

	/**
	 * Should PayPal be enabled?
	 */
	public static final boolean PAYPAL_ENABLED = true;

	/**
	 * Can be actually one of the following: ENV_SANDBOX, ENV_LIVE, or ENV_NONE.
	 */
	public static final int PAYPAL_ENV;

	/**
	 * The AppId for this app (a unique identifier) (obtained from paypal)
	 */
	public static final String PAYPAL_APP_ID;

	/**
	 * The MerchantName for this app.
	 */
	public static final String PAYPAL_MERCHANT_NAME;

	/**
	 * The payee email address OR MobileNumber (with country code without the + sign).
	 */
	public static final String PAYPAL_RECIPIENT;

	public static final String PAYPAL_SECRET;

	public static final String ADMARVEL_ID;

	/**
	 * Each site id is looked up by its AdMarvelSite key in the map that Configuration.init fills.
	 */
	public static final String ADMARVEL_SITE_ID_HOME;
	public static final String ADMARVEL_SITE_ID_PROFILE;
	public static final String ADMARVEL_SITE_ID_CATEGORY;
	public static final String ADMARVEL_SITE_ID_ITEM;
	public static final String ADMARVEL_SITE_ID_ALBUM;
	public static final String ADMARVEL_SITE_ID_SEARCH;
	public static final String ADMARVEL_SITE_ID_INTERSTITIAL_HOME;
	public static final String ADMARVEL_SITE_ID_INTERSTITIAL_DOWNLOAD;
	public static final String ADMARVEL_SITE_ID_MYO;
	public static final String ADMARVEL_SITE_ID_DOWNLOAD;
	public static final String ADMARVEL_SITE_ID_ANY;

	public static final String ADWHIRL_SDK_KEY;

	/**
	 * These are not final, so other code can reassign them after the static block sets them from
	 * resources.
	 */
	public static String COMSCORE_APP_ID;
	public static String COMSCORE_SECRET;

	public static String FLURRY_APP_ID;

	/**
	 * Built from the root domain plus a fixed path, so they change along with root_domain.
	 */
	public static final String CARRIER_API_URL;
	public static final String CARRIER_PURCHASE_API_URL;

	public static final String SETTING_COUNTRY = "country";
	public static final String SETTING_REGION = "region";
	public static final String SETTING_CITY = "city";
	public static final String SETTING_ZIP = "zip";
	public static final String SETTING_LATITUDE = "latitude";
	public static final String SETTING_LONGITUDE = "longitude";
	public static final String SETTING_HAVE_FREE_SONGS = "SETTING_HAVE_FREE_SONGS";

	/**
	 * The following are all standard bundle keys.
	 */
	public static final String BUNDLE_KEY_SEARCHTERM = "BUNDLE_KEY_SEARCHTERM";
	public static final String BUNDLE_KEY_CONTENT_ID = "BUNDLE_KEY_CONTENT_ID";
	public static final String BUNDLE_KEY_CONTENT_DATA = "BUNDLE_KEY_CONTENT_DATA";
	public static final String BUNDLE_KEY_RINGTONE_ID = "BUNDLE_KEY_RINGTONE_ID";
	public static final String BUNDLE_KEY_WEB_PAGE_NAME = "BUNDLE_KEY_WEB_PAGE_NAME";
	public static final String BUNDLE_KEY_ARTIST_NAME = "BUNDLE_KEY_ARTIST_NAME";
	public static final String BUNDLE_KEY_URL = "BUNDLE_KEY_URL";
	/**
	 * These four keys are not final. The static block sets each one to its own name, the same
	 * pattern the final keys use.
	 */
	public static String BUNDLE_KEY_CLEAR_NOTIFICATION;
	public static String BUNDLE_KEY_MANAGE;
	public static final String BUNDLE_KEY_SAVE_ACTION = "BUNDLE_KEY_SAVE_ACTION";
	public static final String BUNDLE_KEY_PLAYLIST_FEATURED = "BUNDLE_KEY_PLAYLIST_FEATURED";
	public static final String BUNDLE_KEY_CONTENT_TYPE = "BUNDLE_KEY_CONTENT_TYPE";
	public static final String BUNDLE_KEY_CONTENT_TITLE = "BUNDLE_KEY_CONTENT_TITLE";
	public static final String BUNDLE_KEY_THEME_ID = "BUNDLE_KEY_THEME_ID";
	public static String BUNDLE_KEY_AD_SHOW_ON_START;
	public static String BUNDLE_PAYMENT_TYPE;
	/**
	 * Here the value does not match the field name: each value is the name with "BUNDLE_KEY_" put
	 * in front.
	 */
	protected static final String ARTIST_ACTIVE_TAB_ALBUM = "BUNDLE_KEY_ARTIST_ACTIVE_TAB_ALBUM";
	protected static final String ARTIST_ACTIVE_TAB_SONGS = "BUNDLE_KEY_ARTIST_ACTIVE_TAB_SONGS";
	protected static final String ARTIST_ACTIVE_TAB_INFO = "BUNDLE_KEY_ARTIST_ACTIVE_TAB_INFO";
	protected static final String BUNDLE_KEY_CATEGORY = "BUNDLE_KEY_CATEGORY";
	protected static final String BUNDLE_KEY_PLAYLIST_SORT = "BUNDLE_KEY_PLAYLIST_SORT";
	protected static final String BUNDLE_KEY_PLAYLIST_CONTENT = "BUNDLE_KEY_PLAYLIST_CONTENT";
	protected static final String BUNDLE_KEY_PLAYLIST_COST = "BUNDLE_KEY_PLAYLIST_COST";
	protected static final String BUNDLE_KEY_ARTIST_PROFILE_ID = "BUNDLE_KEY_ARTIST_PROFILE_ID";
	protected static final String BUNDLE_KEY_ARTIST_ACTIVE_TAB = "BUNDLE_KEY_ARTIST_ACTIVE_TAB";
	protected static final String BUNDLE_KEY_ARTIST_ALBUM_ID = "BUNDLE_KEY_ARTIST_ALBUM_ID";

	protected static final String PLAYLIST_MODE_SONGS = "Song";
	protected static final String PLAYLIST_MODE_ARTIST = "Artist";
	protected static final String PLAYLIST_MODE_ALBUMS = "Album";
	protected static final String PLAYLIST_COST_FREE = "Free";
	protected static final String PLAYLIST_COST_PAID = "Paid";
	protected static final String PLAYLIST_SORT_RECENT = "Recent";
	protected static final String PLAYLIST_SORT_TOP = "Popular";

	static {
		{
			// Runs once, on the first use of Constants. If getInstance() returns null, the
			// getResources() call below throws, and the class then fails to initialize.
			CyrilorApplication app = CyrilorApplication.getInstance();
			Log.d(TAG, String.format("Initializing... App Instance: %s", app));

			// This must run before the assignments below. Until init runs, Configuration's fields
			// hold their defaults of null, false and 0.
			Configuration.init(app.getResources());

			if (Configuration.developerMode) {
				Log.d(TAG, String.format("Configuration: {\n%s\n}", Configuration.getString()));
			}

			// The root is used as it is, with no slash added. Every URL below appends text that
			// starts with "/" or "?", so a root R gives WEB_PATH_BASE equal to R +
			// "/nativeapps/cyrilor/".
			WEB_URL_BASE = Configuration.rootDomain;
			DEVELOPER_MODE = Configuration.developerMode;
			PAYPAL_ENV = Configuration.paypalEnv;
			PAYPAL_APP_ID = Configuration.paypalAppId;
			PAYPAL_MERCHANT_NAME = Configuration.paypalMerchantName;
			PAYPAL_RECIPIENT = Configuration.paypalRecipient;
			PAYPAL_SECRET = Configuration.paypalSecret;
			ADMARVEL_ID = Configuration.adMarvelId;
			// init puts one entry for each of the eleven AdMarvelSite constants, so each lookup
			// finds a key.
			ADMARVEL_SITE_ID_HOME = Configuration.adMarvelSiteIds.get(AdMarvelSite.Home);
			ADMARVEL_SITE_ID_PROFILE = Configuration.adMarvelSiteIds.get(AdMarvelSite.Profile);
			ADMARVEL_SITE_ID_CATEGORY = Configuration.adMarvelSiteIds.get(AdMarvelSite.Category);
			ADMARVEL_SITE_ID_ITEM = Configuration.adMarvelSiteIds.get(AdMarvelSite.Item);
			ADMARVEL_SITE_ID_ALBUM = Configuration.adMarvelSiteIds.get(AdMarvelSite.Album);
			ADMARVEL_SITE_ID_SEARCH = Configuration.adMarvelSiteIds.get(AdMarvelSite.Search);
			ADMARVEL_SITE_ID_INTERSTITIAL_HOME = Configuration.adMarvelSiteIds.get(AdMarvelSite.InterstitialHome);
			ADMARVEL_SITE_ID_INTERSTITIAL_DOWNLOAD = Configuration.adMarvelSiteIds.get(AdMarvelSite.InterstitialDownload);
			ADMARVEL_SITE_ID_MYO = Configuration.adMarvelSiteIds.get(AdMarvelSite.Myo);
			ADMARVEL_SITE_ID_DOWNLOAD = Configuration.adMarvelSiteIds.get(AdMarvelSite.Download);
			ADMARVEL_SITE_ID_ANY = Configuration.adMarvelSiteIds.get(AdMarvelSite.Any);
			ADWHIRL_SDK_KEY = Configuration.adWhirlSdkKey;
			COMSCORE_APP_ID = Configuration.comScoreC2Value;
			COMSCORE_SECRET = Configuration.comScorePublisherSecretCode;
			FLURRY_APP_ID = Configuration.flurryAppId;
			CARRIER_API_URL = WEB_URL_BASE + "/nativeapps/cyrilor/psmsCarrierList.ashx";
			CARRIER_PURCHASE_API_URL = WEB_URL_BASE + "/nativeapps/cyrilor/psmsPurchase.ashx";
		}

		// These URLs write out the same query text as ADMOB_SRC_QS as a literal instead of using
		// that constant.
		WEB_URL_HOME = WEB_URL_BASE + "?am_src_prv=MxrApp&am_src_cmp=Android";
		WEB_URL_TERMS = WEB_URL_BASE + "/terms?am_src_prv=MxrApp&am_src_cmp=Android";
		WEB_URL_WALLPAPERS = WEB_URL_BASE + "/wap/xhtml/contentType.aspx?ct=Wallpaper&am_src_prv=MxrApp&am_src_cmp=Android";
		WEB_URL_VIDEOS = WEB_URL_BASE + "/wap/xhtml/contentType.aspx?ct=Video&am_src_prv=MxrApp&am_src_cmp=Android";
		WEB_URL_CYRILOR_AD_HANDLER = WEB_URL_BASE + "/nativeapps/AdHandler.ashx";
		WEB_URL_LOG_DOWNLOAD = WEB_URL_BASE + "/nativeapps/cyrilor/ringtoneDownloadLogger.ashx?c=";
		// Ends with "/", so page names such as "loginWeb.aspx" are appended straight after it.
		WEB_PATH_BASE = WEB_URL_BASE + "/nativeapps/cyrilor/";
		// With the login_https setting on, the http root turns into its https form before
		// loginWeb.aspx is appended.
		WEB_URL_LOGIN = (Configuration.loginHttps ? WEB_PATH_BASE.replace("http:", "https:") : WEB_PATH_BASE) + "loginWeb.aspx";
		WEB_URL_REGISTER = WEB_PATH_BASE + "registration.aspx";
		WEB_URL_GET_DATA = WEB_PATH_BASE + "GetData.aspx";

		FAKE_LOCATION = null;

		CYRILOR_BASE_LIST_WEBVIEW_URL = WEB_URL_BASE + "/nativeapps/cyrilor/browseCatalog.aspx";
		CYRILOR_BASE_ARTIST_WEBVIEW_URL = WEB_URL_BASE + "/nativeapps/cyrilor/artist.aspx";
		CYRILOR_BASE_ALBUM_WEBVIEW_URL = WEB_URL_BASE + "/nativeapps/cyrilor/album.aspx";

		BUNDLE_KEY_CLEAR_NOTIFICATION = "BUNDLE_KEY_CLEAR_NOTIFICATION";
		BUNDLE_KEY_MANAGE = "BUNDLE_KEY_MANAGE";
		BUNDLE_KEY_AD_SHOW_ON_START = "BUNDLE_KEY_AD_SHOW_ON_START";
		BUNDLE_PAYMENT_TYPE = "BUNDLE_PAYMENT_TYPE";
	}

	/**
	 * Holds the raw resource values between init and the copying in the static block. getString
	 * dumps them by reflection, so any field added here also appears in that dump.
	 */
	private static class Configuration {

		private static boolean developerMode;
		private static String rootDomain;
		private static boolean loginHttps;
		private static int paypalEnv;
		private static String paypalAppId;
		private static String paypalMerchantName;
		private static String paypalRecipient;
		private static String paypalSecret;
		private static String adMarvelId;
		private static Map<AdMarvelSite, String> adMarvelSiteIds;
		private static String adWhirlSdkKey;
		private static String comScoreC2Value;
		private static String comScorePublisherSecretCode;
		private static String flurryAppId;

		/**
		 * Must be called before any field is read. Only the PayPal environment lookup is guarded,
		 * so any other missing resource throws out of init.
		 */
		public static void init(Resources res) {
			developerMode = res.getBoolean(R.bool.developer_mode);
			rootDomain = res.getString(R.string.root_domain);
			loginHttps = res.getBoolean(R.bool.login_https);

			// The resource holds the name of a PayPal environment constant
			try {
				// The resource text names a public static field of PayPal, and getInt(null) reads
				// that field's int value. Any failure, such as no field by that name, a field that
				// is not an int, or one that is not static, falls back to 2.
				paypalEnv = PayPal.class.getField(res.getString(R.string.paypal_env)).getInt(null);
			} catch (Exception e) {
				paypalEnv = 2;
				e.printStackTrace();
			}
			paypalAppId = res.getString(R.string.paypal_app_id);
			paypalMerchantName = res.getString(R.string.paypal_merchant_name);
			paypalRecipient = res.getString(R.string.paypal_recipient);
			paypalSecret = res.getString(R.string.paypal_secret);

			adMarvelId = res.getString(R.string.admarvel_id);
			// A LinkedHashMap keeps the entries in the same order as the AdMarvelSite
			// declarations, so the toString output used in the dump follows that order.
			adMarvelSiteIds = new LinkedHashMap<AdMarvelSite, String>();
			adMarvelSiteIds.put(AdMarvelSite.Home, res.getString(R.string.admarvel_site_id_home));
			adMarvelSiteIds.put(AdMarvelSite.Profile, res.getString(R.string.admarvel_site_id_profile));
			adMarvelSiteIds.put(AdMarvelSite.Category, res.getString(R.string.admarvel_site_id_category));
			adMarvelSiteIds.put(AdMarvelSite.Item, res.getString(R.string.admarvel_site_id_item));
			adMarvelSiteIds.put(AdMarvelSite.Album, res.getString(R.string.admarvel_site_id_album));
			adMarvelSiteIds.put(AdMarvelSite.Search, res.getString(R.string.admarvel_site_id_search));
			adMarvelSiteIds.put(AdMarvelSite.InterstitialHome, res.getString(R.string.admarvel_site_id_interstitial_home));
			adMarvelSiteIds.put(AdMarvelSite.InterstitialDownload, res.getString(R.string.admarvel_site_id_interstitial_download));
			adMarvelSiteIds.put(AdMarvelSite.Myo, res.getString(R.string.admarvel_site_id_myo));
			adMarvelSiteIds.put(AdMarvelSite.Download, res.getString(R.string.admarvel_site_id_download));
			adMarvelSiteIds.put(AdMarvelSite.Any, res.getString(R.string.admarvel_site_id_any));

			adWhirlSdkKey = res.getString(R.string.adwhirl_sdk_key);

			comScoreC2Value = res.getString(R.string.comscore_c2_value);
			comScorePublisherSecretCode = res.getString(R.string.comscore_publisher_secret_code);

			flurryAppId = res.getString(R.string.flurry_app_id);
		}

		/**
		 * Builds one "name=value" line for each field declared in Configuration, private fields
		 * included. The map prints through its own toString. Field order comes from
		 * getDeclaredFields, which does not promise any order.
		 */
		public static String getString() {
			StringBuilder str = new StringBuilder();
			Field[] fields = Configuration.class.getDeclaredFields();
			for (Field field : fields) {
				// The newline goes only between entries. It is added before the read, so a field
				// that fails to read still leaves its line break.
				if (str.length() > 0) {
					str.append("\n");
				}
				try {
					str.append(String.format("%s=%s", field.getName(), field.get(null)));
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			return str.toString();
		}
	}

	/**
	 * Keys of Configuration.adMarvelSiteIds. A new constant needs a matching put in init, or its
	 * lookup returns null.
	 */
	public enum AdMarvelSite {
		Home,
		Profile,
		Category,
		Item,
		Album,
		Search,
		InterstitialHome,
		InterstitialDownload,
		Myo,
		Download,
		Any
	}
	
	public enum WebPageName {
		contentType,
		item,
		artist,
		album,
		buy,
		mp3,
		home,
		search,
		myContent
	}

}
