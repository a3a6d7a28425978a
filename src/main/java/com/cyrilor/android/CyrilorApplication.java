/*
 * Holds app-wide state in static fields that any code can read once the framework has built the
 * application object, which stores itself in instance. Static helpers use that instance to read
 * the installed version code, add it to URLs and to a site cookie, open the downloads database
 * lazily, and look up the carrier name. GetCarriers downloads the approved carrier names on a
 * background thread and sets IsCarrierBilling when the device's carrier is among them. No helper
 * may run before the constructor, since they all dereference instance.
 */
package com.cyrilor.android;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.cyrilor.android.db.CyrilorDbAdapter;
import com.cyrilor.android.db.CyrilorDbHelper;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CyrilorApplication extends MXRApplication {

	private static CyrilorApplication instance;
	/**
	 * Created on the first getDownloadsDBA call and reused after that.
	 */
	private static CyrilorDbAdapter _dba;

	private static final String LOG_TAG = "CyrilorApplication";
	private static String packageName = "com.cyrilor.android";
	/**
	 * Filled by getCarrier; null means it has not been looked up yet.
	 */
	private static String _carrierName = null;
	/**
	 * Zero means the SDK level has not been read yet.
	 */
	private static int _androidVersion = 0;

	/**
	 * Only the GetCarriers thread sets this to true; it stays false if the download, the parse or
	 * the match fails.
	 */
	public static boolean IsCarrierBilling = false;
	public static ArrayList<String> approvedCarriers;
	public static String carrierText;

	public CyrilorApplication() {
		super();
		Log.d(LOG_TAG, "CyrilorApplication constructor");
		// Publishes this object before onCreate, so getContext and getInstance work for the rest
		// of the process.
		instance = this;
		approvedCarriers = new ArrayList<String>();
	}

	@Override
	public void onCreate() {
		super.onCreate();

		CookieSyncManager.createInstance(this);
	}

	public static Context getContext() {
		return instance;
	}

	public static CyrilorApplication getInstance() {
		return instance;
	}
	
	public static int getVersionCode() {
		// get version numbers from AndroidManifest file
		int versionCode = -1;
		try {
			// Looks up the fixed packageName, not this process's own package, and returns -1 if
			// that package is not installed.
			versionCode = instance.getPackageManager().getPackageInfo(
					packageName, 0).versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		return versionCode;
	}
	
	public static int getAndroidVersion() {
		if (_androidVersion == 0) {
			// Parses the SDK string once and caches it, e.g. "8" gives 8.
			_androidVersion = Integer.parseInt(android.os.Build.VERSION.SDK);
		}
		return _androidVersion;
	}
	
	public static boolean isCupcake() {
		return (getAndroidVersion() == Build.VERSION_CODES.CUPCAKE);
	}
	
	public static String addAppVersionToUrl(URL urlObject) {
		String newUrl = "";
		// A null URL gives an empty string, not null.
		if (urlObject != null) {
			newUrl = addAppVersionToUrl(urlObject.toString());	
		}
		return newUrl;
	}

	public static String addAppVersionToUrl(String url) {
		if (url != null && url.length() != 0) {
			String separator = (url.indexOf("?") == -1 ? "?" : "&");
			url += separator + "v=" + getVersionCode() + "&platform=android";
		}
		return url;
	}
	
	public static void setCyrilorCookie() {
		// Makes sure the sync manager exists before stores and sync, then flushes the platform and
		// version cookie for the site base URL.
		CookieSyncManager.createInstance(getContext());
		CookieManager cm = CookieManager.getInstance();
		cm.setCookie(Constants.WEB_URL_BASE, "myxerapp=" + "platform=android&v=" + getVersionCode());
		CookieSyncManager.getInstance().sync();
	}

	public static CyrilorDbAdapter getDownloadsDBA() {
		if (_dba == null) {
			_initDatabase();
		}
		return _dba;
	}

	private static void _initDatabase() {
		final CyrilorDbHelper dbh = new CyrilorDbHelper(instance);
		final CyrilorDbAdapter dba = new CyrilorDbAdapter(dbh.getWritableDatabase());
		_dba = dba;
	}
	
	public static void GetCarriers() {
		
		// The download runs off the caller's thread, so the static fields stay empty or false
		// until it finishes.
		Thread carriersThread = new Thread() {

            public void run() {
            	URL jsonCarriersUrl = null;
            	try {
            		jsonCarriersUrl = new URL(Constants.CARRIER_API_URL);
            		
            	} catch (MalformedURLException e) {
            		Log.e(LOG_TAG, "download failed", e);
            	}
            	if (jsonCarriersUrl != null) {
            		
            		String responseJson = NetUtility.downloadUrl(jsonCarriersUrl, false);
            		Log.d(LOG_TAG, "Carrier JSON: " + responseJson);
            		
            		try {
            			JSONObject jsonResponse = new JSONObject(responseJson);
            			// If "Success" is not "true", carrierText and the list are left as they
            			// were, but the carrier check below still runs.
            			if (jsonResponse.getString("Success").equals("true")) {
                            
            				carrierText = jsonResponse.getString("carrierText");
            				JSONArray suggestions = jsonResponse.getJSONArray("items");
            		    	for (int i = 0; i < suggestions.length(); i++) {
            		    		
            		    		JSONObject carrier = suggestions.getJSONObject(i);
            		    		String carrierName = carrier.getString("displayname");
            		    		Log.d("SplashActivity", "Carrier Name: " + carrierName);
            		    		approvedCarriers.add(carrierName);
            		    		
                            }
            			}
            			
            			// An exact, case-sensitive match of the operator name against the listed
            			// display names.
            			if (approvedCarriers.contains(getCarrier())) {
            				IsCarrierBilling = true;
            			}

            		} catch (JSONException e) {
            			// A missing key or malformed text stops parsing here and keeps any names
            			// already added.
            			Log.e(LOG_TAG, "Carrier JSON Error: " + e.getMessage());
            		}
            	}
            
            }
        };
        carriersThread.start();
	}
	
	public static String getCarrier() {
		// Any looked-up value is cached, including an empty name.
		if (_carrierName != null) {
			return _carrierName;
		}
		
		TelephonyManager telManager = (TelephonyManager) instance.getSystemService(Context.TELEPHONY_SERVICE);
		String carrierName = telManager.getNetworkOperatorName();
		// Falls back to the SIM operator name when the network operator name is null or empty.
		if (carrierName == null || carrierName.equals("")) {
			carrierName = telManager.getSimOperatorName();
		}
		
		Log.d(LOG_TAG, "CARRIER: " + carrierName);
		_carrierName = carrierName;
		return _carrierName;
	}
	
}
