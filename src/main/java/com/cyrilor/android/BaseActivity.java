/*
 * Serves as the base activity for the app's screens and ties together content identity, ads, a
 * drawer menu, stored location and paid downloads. onCreate reads content identifiers from the
 * launching intent, lets an optional JSON content-data string and then saved state override them,
 * and copies the result into targetInfo. It then wires the drawer menu and the inner AdController,
 * which requests AdMarvel ads and can load an ad page in a WebView. A purchase runs in order:
 * launchPayPal stores the purchase fields, PayPal checkout starts with request code 1, and
 * onActivityResult fetches the paid download and hands it to DownloadService.
 */
package com.cyrilor.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ProgressBar;
import android.widget.SlidingDrawer;
import android.widget.TextView;
import android.widget.Toast;

import com.admarvel.android.ads.AdMarvelActivity;
import com.admarvel.android.ads.AdMarvelAd;
import com.admarvel.android.ads.AdMarvelInterstitialAds;
import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.AdMarvelVideoActivity;
import com.admarvel.android.ads.AdMarvelView;
import com.flurry.android.FlurryAgent;
import com.cyrilor.android.models.Content;
import com.cyrilor.android.rd.RingdroidSelectActivity;
import com.paypal.android.MEP.PayPal;
import com.paypal.android.MEP.PayPalPayment;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.text.DecimalFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseActivity extends Activity {
	private static final String LOG_TAG = BaseActivity.class.getSimpleName();

	protected static final String PREF_SKIP_SITE_PROMPT = "PREF_SKIP_SITE_PROMPT";
	/**
	 * 12 * 60 = 720 minutes, so a new location lookup waits at least 12 hours after the last
	 * recorded check, unless a stored location field is missing.
	 */
	private static final int 	MIN_MINUTES_BETWEEN_LOCATION_CHECKS = 12 * 60;
	/**
	 * Shared-preferences key for the time of the last location check, stored as the string from
	 * Date.toGMTString and parsed back with new Date(String).
	 */
	private static final String SETTING_LAST_CHECK_LOCATION = "SETTING_LAST_CHECK_LOCATION";

	private static String _lastSiteId = null;
	/**
	 * Static, so it is shared by every activity and controller in the process. showAdMarvelAd
	 * compares it with the next interstitial site id to skip a repeat request for the same id.
	 */
	private static String _lastInterstitialSiteId = null;

	private TextView 	titleCtrl;
    private ProgressBar spinner;
    public SlidingDrawer drawer;

    /**
     * Created while the activity is constructed, so it posts to the main thread's looper. PayPal
     * checkout and the ad page's JavaScript callbacks use it to reach the UI thread.
     */
    protected Handler 	 _handler 		= new Handler();
    /**
     * Built in onCreate from the resolved content fields and handed by reference to AdController,
     * so changes made to it later are seen by ad requests that follow.
     */
    protected AdTargetInfo targetInfo;

    /**
     * Stays null when the layout has no adLayout slot. onDestroy destroys it and sets it back to
     * null.
     */
    protected AdController Ads = null;
    /**
     * Read once in setupBaseUI. A subclass must clear it before super.onCreate runs to skip the
     * first banner request.
     */
    protected boolean shouldShowAdOnCreation = true;

    /**
     * Raw JSON from the intent. When it is non-empty, getContentData returns it unchanged and
     * ignores every other field.
     */
    private String _contentData;
    private String _contentType;
    private int _contentId;
    private String _category;
    private String _artistId;
    private String _themeId;

    /**
     * These purchase fields are written by launchPayPal, saved by onSaveInstanceState, and read by
     * onActivityResult once PayPal returns.
     */
    private boolean _isAlbum;
    private String _artistName;
    private String _trackName;
    private String _albumName;
    private String _downloadUrl;

    /**
     * Set to true when checkout is launched and cleared by any activity result.
     */
    boolean _launchedPayment = false;

    private boolean _isCustomize;

	/**
	 * Hands a fix to ReverseGeocodeLookupTask, which reads this field on its background thread.
	 */
	Location currentLocation;

    @Override
	public void onCreate(Bundle savedInstanceState) {
		// The cookie and user agent are prepared before any view or ad setup, so the first ad
		// request already uses them.
		CyrilorApplication.setCyrilorCookie();
		GlobalInfo.prepareUserAgent(this);

		super.onCreate(savedInstanceState);
		// Must run before targetInfo is built, so ads target the resolved content fields and not
		// the field defaults.
		loadMembersFromBundle(savedInstanceState);
		// May start an asynchronous geocode. The stored values update later and do not hold up
		// screen setup.
		checkLocationIfNotTooSoon();		// Refresh the stored location if needed.

		targetInfo = new AdTargetInfo();
		targetInfo.contentType = _contentType;
		// With no content id this gives "0" and never null; getContentData treats "0" as empty.
		targetInfo.contentId = String.valueOf(_contentId);
		targetInfo.category = _category;
		targetInfo.profile = _artistId;
		targetInfo.themeId = _themeId;
		
		// The drawer and the ad slot are found with findViewById, so they are set up only if the
		// content view exists by this point. Otherwise both steps are skipped quietly.
		setupBaseUI();

	}

	protected void setupBaseUI() {
		setupDrawerMenu();

		ViewGroup adSlot = (ViewGroup) findViewById(R.id.adLayout);
		if(adSlot != null){
			// The controller exists for every screen that has an ad slot, even when
			// shouldShowAdOnCreation is false, so a subclass can still call showAd later.
			Ads = new AdController(this, adSlot, targetInfo, _handler);
			if(shouldShowAdOnCreation)
				Ads.showAd(getAdMarvelSiteId());
		}
	}

	/**
	 * Later sources override earlier ones: intent extras first, then keys in the content-data
	 * JSON, then saved instance state. For example, an extra content id of 5 with a JSON ContentId
	 * of 9 resolves to 9.
	 */
	private void loadMembersFromBundle(Bundle savedInstanceState) {
		Bundle extras = getIntent().getExtras();

		// Without extras the fields keep their defaults (null, 0 or false) unless saved state
		// restores them.
		if(extras != null){
			_contentType = extras.getString("BUNDLE_KEY_CONTENT_TYPE");
			_contentId = extras.getInt("BUNDLE_KEY_CONTENT_ID");
			_category = extras.getString("BUNDLE_KEY_CATEGORY");
			_artistId = extras.getString("BUNDLE_KEY_ARTIST_PROFILE_ID");
			_themeId = extras.getString("BUNDLE_KEY_THEME_ID");

			_contentData = extras.getString("BUNDLE_KEY_CONTENT_DATA");
			// Only keys present in the JSON replace the extras. If parsing fails partway, the
			// fields assigned before the failing key stay set and the rest keep their extra
			// values.
			if (_contentData != null){
				try {
					JSONObject cd = new JSONObject(_contentData);
					if (cd.has("ContentType"))
						_contentType = cd.getString("ContentType");
					if (cd.has("ContentId"))
						_contentId = cd.getInt("ContentId");
					if (cd.has("Category"))
						_category = cd.getString("Category");
					if (cd.has("ProfileId"))
						_artistId = cd.getString("ProfileId");
					if (cd.has("FeaturedInChannelId"))
						_themeId = cd.getString("FeaturedInChannelId");
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		// The purchase being paid for, kept for onActivityResult when the activity is recreated meanwhile.
		if(savedInstanceState != null && savedInstanceState.containsKey("BUNDLE_KEY_PAYMENT_DOWNLOAD_URL")){
			_downloadUrl = savedInstanceState.getString("BUNDLE_KEY_PAYMENT_DOWNLOAD_URL");
			_albumName = savedInstanceState.getString("BUNDLE_KEY_PAYMENT_ALBUM_NAME");
			_trackName = savedInstanceState.getString("BUNDLE_KEY_PAYMENT_TRACK_NAME");
			_artistName = savedInstanceState.getString("BUNDLE_KEY_PAYMENT_ARTIST_NAME");
			_isAlbum = savedInstanceState.getBoolean("BUNDLE_KEY_PAYMENT_IS_ALBUM");
			_contentType = savedInstanceState.getString("BUNDLE_KEY_PAYMENT_CONTENT_TYPE");
			_isCustomize = savedInstanceState.getBoolean("BUNDLE_KEY_PAYMENT_IS_CUSTOMIZE");
			_contentId = savedInstanceState.getInt("BUNDLE_KEY_PAYMENT_CONTENT_ID");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved on every save, not only while a payment is open, so a payment result still finds
		// its purchase after the activity is recreated.
		outState.putString("BUNDLE_KEY_PAYMENT_DOWNLOAD_URL", _downloadUrl);
		outState.putString("BUNDLE_KEY_PAYMENT_ALBUM_NAME", _albumName);
		outState.putString("BUNDLE_KEY_PAYMENT_TRACK_NAME", _trackName);
		outState.putString("BUNDLE_KEY_PAYMENT_ARTIST_NAME", _artistName);
		outState.putBoolean("BUNDLE_KEY_PAYMENT_IS_ALBUM", _isAlbum);
		outState.putString("BUNDLE_KEY_PAYMENT_CONTENT_TYPE", _contentType);
		outState.putBoolean("BUNDLE_KEY_PAYMENT_IS_CUSTOMIZE", _isCustomize);
		outState.putInt("BUNDLE_KEY_PAYMENT_CONTENT_ID", _contentId);
	}

	@Override
	public void onStart() {
		super.onStart();

		//
		// Do we have a notification we should clear ?
		//
		Intent intent = getIntent();
		// -1 is the default when the extra is absent and means there is no notification to cancel.
		int clearNotificationWithID = intent.getIntExtra(Constants.BUNDLE_KEY_CLEAR_NOTIFICATION, -1);
		if( clearNotificationWithID != -1 ){
			NotificationManager notifMgr = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			notifMgr.cancel( clearNotificationWithID );
		}

		Analytics.startSession(this, Constants.FLURRY_APP_ID);
		// Reported on every start with the runtime class name, so each subclass shows up as its
		// own page.
		Analytics.reportPageView(this.getClass().toString());
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Ends the Flurry session only outside developer mode. Session start goes through
		// Analytics, whose handling of developer mode is not visible here.
		if( !Constants.DEVELOPER_MODE )
			FlurryAgent.onEndSession(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		Log.d(this.getClass().toString(), "Base.onDestroy");
		// Releases the AdMarvel banner view and drops the controller, so later code must check Ads
		// for null.
		if(Ads != null){
			Ads.destroy();
			Ads = null;
		}
	}

	/**
	 * Toggles drawerNav in the given activity. Only INVISIBLE becomes VISIBLE, so a drawer that is
	 * GONE becomes INVISIBLE on the first call. A layout without the drawer is ignored.
	 */
	public void togleMenu(Activity activity){
		SlidingDrawer sd = (SlidingDrawer) activity
				.findViewById(R.id.drawerNav);

		if (sd != null) 
			if (sd.getVisibility() == View.INVISIBLE)
				sd.setVisibility(View.VISIBLE);
			else
				sd.setVisibility(View.INVISIBLE);
	}

	public void setupDrawerMenu() {
		drawer = (SlidingDrawer) findViewById(R.id.drawerNav); 
		if(drawer != null){

			DisplayMetrics metrics = new DisplayMetrics();
			// The screen density is passed to MenuAdapter, which sizes the menu cells with it.
			getWindowManager().getDefaultDisplay().getMetrics(metrics);

			GridView menuGridView = (GridView) findViewById(R.id.content);

			// A drawer with no content grid gets no menu; the warning is logged and nothing else
			// happens.
			if (menuGridView == null ) {
				Log.w( LOG_TAG, "This Activity has no menu - must be a dialog !!!" ) ;
			} else {
				MenuAdapter ma = new MenuAdapter(this, metrics.density);
				menuGridView.setAdapter(ma);

				menuGridView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
					@Override
					public void onItemClick(AdapterView<?> parent, View v,
							int position, long id) {
						// The drawer closes before the action runs. The cast assumes each cell
						// view's tag holds its CyrilorMenuItem.
						drawer.animateClose();
						CyrilorMenuItem itemName = (CyrilorMenuItem)v.getTag();
						doMenuAction(BaseActivity.this, itemName);
					}
				});
			}
		}
	}
	
	/**
	 * Override in subclasses if we need to send to AdMarvel a specific SiteID
	 * e.g. we want to display Ringtone ads only in page with specific contentType
	 */
	protected String getAdMarvelSiteId(){
		// Generic site id used by default. The banner listener also falls back to it when a more
		// specific site id reports NO_BANNER_FOUND.
		return Constants.ADMARVEL_SITE_ID_ANY;
	}
	

	/**
	 * This handles menu item clicks.
	 */
	private void doMenuAction(Activity activity, CyrilorMenuItem item) {
		// Ringtones and MP3s open WebNativeActivity with a content type and page name. Wallpapers,
		// Videos and Apps open a browser. The other items start their own screens or dialogs.
		switch (item) {
		case Ringtones:

			Intent intent = new Intent(activity, WebNativeActivity.class);
			intent.setAction(Intent.ACTION_MAIN);
			intent.putExtra( "BUNDLE_KEY_CONTENT_TYPE", CategoriesActivity.ContentType.Ringtone.toString() );
			intent.putExtra( "BUNDLE_KEY_WEB_PAGE_NAME", Constants.WebPageName.contentType.toString() );
			activity.startActivity(intent);

			break;
		case MP3s:
			intent = new Intent(activity, WebNativeActivity.class);
			intent.setAction(Intent.ACTION_MAIN);
			intent.putExtra( "BUNDLE_KEY_CONTENT_TYPE", CategoriesActivity.ContentType.MP3.toString() );
			intent.putExtra( "BUNDLE_KEY_WEB_PAGE_NAME", Constants.WebPageName.mp3.toString() );
			activity.startActivity(intent);
			break;
		case Wallpapers:
		case Videos:
		case Apps:
			launchMobilePage(activity, item);
			break;
		case MakeYourOwn:
			intent = new Intent(activity, RingdroidSelectActivity.class);
			intent.setAction(Intent.ACTION_MAIN);
			activity.startActivity(intent);
			break;
		case Search:
			activity.onSearchRequested();
			break;
		case Home:
			Intent homeIntent = new Intent(activity, Home.class);
			homeIntent.setAction(Intent.ACTION_MAIN);
			activity.startActivity(homeIntent);
			break;
		case More:
			showMoreOptions(activity);
			break;
		case MyContent:
			Intent myContentIntent = new Intent(activity, WebNativeActivity.class);
			myContentIntent.setAction( Intent.ACTION_MAIN );
			myContentIntent.putExtra( "BUNDLE_KEY_WEB_PAGE_NAME", Constants.WebPageName.myContent.toString() );
			// Asks the started screen to show an ad on start, which the other menu targets do not
			// request.
			myContentIntent.putExtra( Constants.BUNDLE_KEY_AD_SHOW_ON_START, Boolean.TRUE );
			activity.startActivity(myContentIntent);
			break;
		// Menu items with no case are ignored.
		default:
			break;
		}
	}

	private void showMoreOptions(final Activity activity) {

		// Read once when the dialog is built. The same value chooses both the label and the logout
		// flag, so the two always agree.
		final boolean isAuth = UserSettings
				.getBoolean( "IS_AUTH", false );

		// The order of these labels must match the case indexes in onClick below; inserting an
		// item shifts every action after it.
		String[] s =
			{
				"Sign " + ( isAuth ? "Out" : "In" ),
				"Manage Downloads",
				"Manage Ringtones",
				"About this app",
				"Visit tonehub.example",
				"Contact Support",
				"See Terms and Conditions",
				"Licensing information",
		};

		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder
		.setTitle("More Options")
		.setCancelable(true)
		.setItems(s, new DialogInterface.OnClickListener() {	
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch(which){
				case 0 : // - Login / Logout                                    
					Intent loginIntent = new Intent( activity, LoginRegisterActivity.class );
					// A signed-in user is sent to the login page with ?logout=1, which turns the
					// "Sign Out" choice into a logout request.
					loginIntent.putExtra( "BUNDLE_KEY_URL", Constants.WEB_URL_LOGIN + (isAuth ? "?logout=1" : "") );
					activity.startActivity(loginIntent);
					break;
				case 1 : // - Manage Downloads
					Intent downloadIntent = new Intent(activity, DownloadManagerActivity.class);
					activity.startActivity(downloadIntent);
					break;
				case 2 : // - Manage Ringtones
					Intent intent = new Intent(activity, RingdroidSelectActivity.class);
					intent.setAction(Intent.ACTION_MAIN);
					intent.putExtra( Constants.BUNDLE_KEY_MANAGE, true );
					activity.startActivity(intent);
					break;
				case 3 : // - About this app
					Intent aboutIntent = new Intent(activity, AboutAppActivity.class);
					activity.startActivity(aboutIntent);
					break;
				case 4 : // - Visit website
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.WEB_URL_HOME)));
					break;
				case 5 : // - Contact Support (email)
					launchSupportEmail(activity);
					break;
				case 6 : // - See Terms and Conditions
					activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(Constants.WEB_URL_TERMS)));
					break;
				case 7 : // - License Info 
					showLicenseInfo(activity);
					break;
				}
			}

		});
		AlertDialog alert = builder.create();
		// The owner activity is set to the activity passed in, which may not be this one.
		alert.setOwnerActivity(activity);
		alert.show();
	}

	/**
	 * Shows a cancelable message whose neutral button opens the Apache License 2.0 text in a
	 * browser.
	 */
	private void showLicenseInfo(final Activity activity) {
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);

		builder
		.setMessage("Some of the code we used while building this app is licensed under an open source license called the Apache License, Version 2.0.")
		.setCancelable(true)
		.setNeutralButton("View License", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.apache.org/licenses/LICENSE-2.0.html")));
			}
		});
		AlertDialog alert = builder.create();
		alert.setOwnerActivity(activity);
		alert.show();
	}

	protected void launchSupportEmail(Activity activity) {
		Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		emailIntent.setType("plain/text");
		// The recipient array is passed through EXTRA_EMAIL to whichever mail app the chooser
		// picks.
		emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL,
				new String[]{"android@tonehub.example"});

		//
		// Try and add device model and OS, #, app version
		//
		PackageManager pkgManager =  CyrilorApplication.getContext().getPackageManager();
		String subject = "Tonehub feedback";
		try {
			// The version is looked up by a fixed package name. If the lookup fails, the subject
			// keeps the plain "Tonehub feedback" text and the error is logged.
			PackageInfo p = pkgManager.getPackageInfo( "com.cyrilor.android", 0);
			subject += 
				" ( android v. " + p.versionName +
				"; SDK: " + Build.VERSION.RELEASE +
				" ;m: " + Build.MODEL +
				" )";
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("BaseActivity.launchSupportEmail", "pkgManager Exception", e);
		}

		//
		// Add the user id, or ask for the phone number
		//
		String body = "Please enter a description of the issue you are having:";
		String userID = UserSettings.getString( "USER_ID", null );
		// With no stored user id the body also asks for a phone number. Otherwise the id is
		// appended to the subject as " - u: <id>".
		if( userID == null ){
			body = "Please enter your Phone Number and a description of the issue you are having:";
		} else {
			subject = subject + " - u: " + userID;
		}

		emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
		emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject );
		// A chooser lets the user pick the mail app instead of relying on a default.
		activity.startActivity(Intent.createChooser(emailIntent, "Email Tonehub"));
	}

	private void launchMobilePage( Activity activity, CyrilorMenuItem item ) {
		// The event name is the menu item's name followed by " - Mob Site shortcut clicked".
		Analytics.reportEvent( item.toString() + " - Mob Site shortcut clicked", null );

		Intent intent = new Intent(Intent.ACTION_VIEW, Uri
				.parse(getUrl(item)));
		activity.startActivity(intent);
	}

	/**
	 * Maps the three web-page menu items to their URLs. Any other item reports an error and falls
	 * back to the base web URL, though doMenuAction passes only these three.
	 */
	private String getUrl( CyrilorMenuItem item ) {
		String url = null ;
		switch (item) {
		case Wallpapers:
			url = Constants.WEB_URL_WALLPAPERS;
			break ;

		case Videos:
			url = Constants.WEB_URL_VIDEOS;
			break ;

		case Apps:
			url = "http://m.apps.tonehub.example";
			break ;

		default:
			Analytics.reportError( "launchMobilePage.getUrl.invalidParameter",
					"Invalid param passed into getURL: " + item.toString(),
					"launchMobilePage.getUrl.invalidParameter" );
			url= Constants.WEB_URL_BASE ;
		}
		return url ;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// The hardware menu key shows and toggles the drawer. Returning false means the system
		// options menu is never shown.
		if(drawer!= null) {
			drawer.setVisibility(View.VISIBLE);
			drawer.animateToggle();
		}
		return false;
	}

	private Location getLastKnowLocation(){
		LocationManager lm = (LocationManager)getSystemService(LOCATION_SERVICE); 
		List<String> providers = lm.getProviders(true); 
		Location l = null; 

		// Walks the enabled providers from last to first and returns the first non-null cached
		// fix. With no providers or no cached fix it returns null.
		for (int i=providers.size()-1; i>=0; i--) { 
			l = lm.getLastKnownLocation(providers.get(i)); 
			if (l != null) break; 
		} 

		return(l);  
	}

	// Looks up the location again if the last check is older than MIN_MINUTES_BETWEEN_LOCATION_CHECKS,
	// if we have never checked for location before, or if any stored location value is missing.
	protected void checkLocationIfNotTooSoon(){
		final Location lastKnownLoc = getLastKnowLocation();

		Log.d(LOG_TAG, String.format("Checking for current location (if necessary)... Last location: %s", lastKnownLoc));

		boolean check = false;
		SharedPreferences settings = getSharedPreferences(
				"com.cyrilor.android.sharedPreferences", MODE_PRIVATE);  

		String lastCheckString = settings.getString(SETTING_LAST_CHECK_LOCATION, null);
		if (lastCheckString == null)
			check = true;
		// A missing timestamp already forces a check, so lastChecked is parsed only when a value
		// was stored.
		Date lastChecked = lastCheckString == null ? null : new Date(lastCheckString);
		Calendar cal = Calendar.getInstance();
		// The cutoff is now minus 720 minutes. A check made 13 hours ago falls before the cutoff
		// and forces a lookup; one made 2 hours ago does not.
		cal.add(Calendar.MINUTE, -MIN_MINUTES_BETWEEN_LOCATION_CHECKS);
		Date cutoff = cal.getTime();

		if (lastChecked != null && cutoff.after(lastChecked)){
			check = true;
		}

		// check the saved values.
		String storedCountry = settings.getString("country", null);		
		String storedRegion = settings.getString("region", null);		
		String storedZip = settings.getString("zip", null);		
		String storedCity = settings.getString("city", null);		
		String storedLat = settings.getString("latitude", null);		
		String storedLong = settings.getString("longitude", null);		

		// Any missing stored field forces a lookup whatever the timestamp, so a lookup that saved
		// nothing is retried on the next onCreate.
		check |= (storedCountry == null || storedRegion == null || storedZip == null || storedCity == null ||
				storedLat == null || storedLong == null);


		Log.d(LOG_TAG, String.format("Check for updated location? %s", check));
		Log.d(LOG_TAG, String.format(
				"- Country: %s\n- Region: %s\n- Zip: %s\n- City: %s\n- Lat: %s\n- Long: %s", 
				storedCountry, storedRegion, storedZip, storedCity, storedLat, storedLong));

		if (check){
			// Start Using location
			LocationManager lm = (LocationManager)getSystemService(LOCATION_SERVICE);         
			List<String> providers = lm.getProviders(true); 
			// With no enabled provider the method returns before recording the time, so the next
			// onCreate tries again.
			if (providers.size() == 0) return;

			//Set the time of the last check to now.
			SharedPreferences.Editor editor = settings.edit();
			// The time is recorded before the lookup finishes. A geocode that fails waits out the
			// interval only if all six stored fields are still present.
			editor.putString(SETTING_LAST_CHECK_LOCATION, new Date().toGMTString());
			editor.commit();

			// A cached fix is geocoded at once. Otherwise a one-shot listener asks the last
			// enabled provider for updates with no time or distance limit.
			if (lastKnownLoc != null){
				getAndSaveLocationData(lastKnownLoc);
			} else {
				lm.requestLocationUpdates(providers.get(providers.size()-1), 0, 0, new LocationListener () {
					public void onStatusChanged(String provider, int status, Bundle extras) {}
					public void onProviderEnabled(String provider) {}
					// The listener removes itself when the provider is disabled and after the
					// first fix, so it never stays registered after one result.
					public void onProviderDisabled(String provider) { 
						LocationManager lm = (LocationManager)getSystemService(LOCATION_SERVICE);
						lm.removeUpdates(this);

					}
					public void onLocationChanged(Location location) {
						LocationManager lm = (LocationManager)getSystemService(LOCATION_SERVICE);
						lm.removeUpdates(this);
						getAndSaveLocationData(location);
					}
				});
			}


		}

	}

	private void saveCountryRegion(Address result){
		// A null address from a failed or empty lookup leaves the stored values alone. A null
		// field removes its key, which forces another check next time.
		if (result != null){
			SharedPreferences settings = getSharedPreferences(
					"com.cyrilor.android.sharedPreferences", MODE_PRIVATE);      
			SharedPreferences.Editor editor = settings.edit();
			editor.putString("country", result.getCountryCode());		
			editor.putString("region", result.getAdminArea());		
			editor.putString("zip", result.getPostalCode());		
			editor.putString("city", result.getLocality());		
			editor.putString("latitude", Double.toString(result.getLatitude()));		
			editor.putString("longitude", Double.toString(result.getLongitude()));
			editor.commit();		
		}
	}

	private void getAndSaveLocationData(Location location){
		// The fix is passed through the currentLocation field. A second call before the task runs
		// changes what the first task reads.
		currentLocation = location;
		ReverseGeocodeLookupTask lookupTask = new ReverseGeocodeLookupTask();
		lookupTask.execute((Void[])null);
	}

	/**
	 * The order of sources is the raw content-data string, then the member fields, then
	 * targetInfo. An empty string is returned only when all three are empty, and a content id of 0
	 * or "0" counts as empty.
	 */
	public String getContentData() throws JSONException {
		// Use Content Data before anything..
		if (!TextUtils.isEmpty(_contentData)) {
			return _contentData;

		}

		// Let's see if we can get one at least from the member details 
		if (TextUtils.isEmpty(_contentType) &&
				_contentId <= 0 &&
				TextUtils.isEmpty(_category) &&
				TextUtils.isEmpty(_themeId) &&
				TextUtils.isEmpty(_artistId)) {
			// Reached only when every member field is empty. targetInfo is built from those same
			// fields in onCreate, so this path returns data only if targetInfo was changed later.
			if (TextUtils.isEmpty(targetInfo.contentType) &&
					(TextUtils.isEmpty(targetInfo.contentId) || targetInfo.contentId.equals("0")) &&
					TextUtils.isEmpty(targetInfo.category) &&
					TextUtils.isEmpty(targetInfo.themeId) &&
					TextUtils.isEmpty(targetInfo.profile)) {
				return "";
			}

			return new Content()
			.setContentData(targetInfo.profile,			// ArtistID
					targetInfo.contentId,			// ContentID
					targetInfo.contentType,			// ContentType
					targetInfo.category,			// Category
					targetInfo.themeId);
		}

		// The content id is converted with String.valueOf, so a zero id is passed as "0" here.
		return new Content()
		.setContentData(_artistId,					// ArtistID
				String.valueOf(_contentId),     // ContentID
				_contentType,                   // ContentType
				_category,                  // Category
				_themeId);
	}

	public void launchPayPal(
			final double price,
			final String description,
			String downloadUrl,
			String artistName,
			String albumName,
			String trackName,
			boolean isAlbum,
			boolean isCustomize,
			int contentId,
			String contentType)
	{
		// All purchase fields are stored before checkout starts, so onSaveInstanceState and
		// onActivityResult can rebuild the download.
		_downloadUrl = downloadUrl;
		_albumName = albumName;
		_trackName = trackName;
		_artistName = artistName;
		_isAlbum = isAlbum;
		_contentType = contentType;
		_isCustomize = isCustomize;
		_contentId = contentId;
		// The ternary binds as album name or (track + " - " + artist). Track "X" by artist "Y"
		// gives "X - Y". This string, not the description parameter, is used as the PayPal
		// description.
		String s = _isAlbum ? _albumName : _trackName + " - " + _artistName;

		Log. d( LOG_TAG, "startPayPalInitAndLaunch" );
		final String desc = s;
		// Payment setup runs on a new thread; launchPayPalActivity then starts a second thread for
		// PayPal initialization.
		Thread t = new Thread() {
			@Override
			public void run() {
				launchPayPalActivity( price, desc );
			}
		};
		t.start();

	}

	private void launchPayPalActivity( final double price, final String description ){
		Log. d( LOG_TAG, "launchPayPal" );

		_launchedPayment = true;
		final PayPalPayment newPayment = new PayPalPayment();
		// US currency format rounds to cents: 1.999 becomes "$2.00", the "$" is removed, and
		// BigDecimal.valueOf(2.0) becomes the subtotal.
		DecimalFormat df = (DecimalFormat)DecimalFormat.getCurrencyInstance(Locale.US);

		Log. d( LOG_TAG, "amount: " + price );
		String subTotalString = df.format(price);
		Log. d( LOG_TAG, "fmtd amount: " + subTotalString );
		subTotalString = subTotalString.replace("$", "");
		Log. d( LOG_TAG, "replaced fmtd amount: " + subTotalString );

		newPayment.setSubtotal(BigDecimal.valueOf(Double.parseDouble(subTotalString)));
		newPayment.setCurrencyType("USD");
		newPayment.setRecipient(Constants.PAYPAL_RECIPIENT);
		newPayment.setMerchantName(Constants.PAYPAL_MERCHANT_NAME);

		Log. d( LOG_TAG, "description: " + description );
		newPayment.setDescription(description);

		final PayPalPayment finalPayment = newPayment;
		// PayPal is initialized with the app id and environment only when no instance exists; the
		// language and shipping settings apply only at that point.
		Thread t = new Thread() {
			@Override
			public void run() {
				PayPal ppObj = PayPal.getInstance();
				if( ppObj == null ){
					ppObj = PayPal.initWithAppID(
							BaseActivity.this.getBaseContext(),
							Constants.PAYPAL_APP_ID,
							Constants.PAYPAL_ENV);
					ppObj.setLanguage( "en_US" );  // Sets the language for in-library text
					ppObj.setShippingEnabled( false );	// Sets PayPal shipping.
					Log.i( LOG_TAG, "PayPal must have been cleaned up --- re-initing" );
				}

				// Checkout is posted to the front of the main-thread handler's queue, so
				// startActivityForResult runs on the UI thread with request code 1.
				_handler.postAtFrontOfQueue( new Runnable(){
					@Override
					public void run() {
						Intent paypalIntent = PayPal.getInstance()
								.checkout(finalPayment, BaseActivity.this.getBaseContext());
						startActivityForResult(paypalIntent, 1);
					}
				} );
			}
		};
		t.start();

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Cleared for every result, including request codes this method does not handle.
		_launchedPayment = false;
		if (requestCode == 1) {
			switch (resultCode) {
			case Activity.RESULT_OK:
				String payKey = data.getStringExtra("com.paypal.android.PAY_KEY");
				Log. d( LOG_TAG, "paypal pmt success (paykey): " + payKey );

				URL jsonItemsUrl = null ;
				String responseJson = null ;
				Log. d( LOG_TAG, "DOWNLOAD URL: " + _downloadUrl + "&paykey=" + payKey );
				try {
					// The query parameters start with "&", so the stored download URL must already
					// have a query. For example "…?id=7" becomes
					// "…?id=7&paykey=K&platform=android&v=N", plus "&iscustomize=1" for customized
					// items.
					jsonItemsUrl = new URL( _downloadUrl + "&paykey=" + payKey +
							"&platform=android&v=" + CyrilorApplication.getVersionCode() + (_isCustomize ? "&iscustomize=1" : ""));
				} catch (MalformedURLException e) {
					Log. e( LOG_TAG, "download failed", e);
				}

				if( jsonItemsUrl != null )
	                responseJson = NetUtility.downloadUrl(jsonItemsUrl);
				
				// A null or empty response is logged and nothing is downloaded.
				if( responseJson != null && !"".equals(responseJson) ) {
					Log. d( LOG_TAG, "JSON: " + responseJson );
					// The download starts only when the response JSON has Success set to true;
					// checkForSuccess shows the server's error otherwise.
					if(checkForSuccess(responseJson)) {
						String contentData = null;
						try {
							contentData = this.getContentData();
						} catch (JSONException e) {
							e.printStackTrace();
						}
						Log. d( LOG_TAG, "- contentData: " + contentData);
						
						// Albums use the album download. A single item whose content type is "mp3"
						// in any letter case uses the song download, and everything else uses the
						// ringtone download with its id and customize flag.
						if(_isAlbum){
							DownloadService.startAlbumDownload( responseJson, _artistName, _albumName, contentData );
						} else {
							// if song then
							if(_contentType.toLowerCase().equals("mp3"))
								DownloadService.startSongDownload( responseJson, _albumName, _trackName, contentData );
							else
								DownloadService.startRingtoneDownload( responseJson, _artistName, _trackName, _contentId, _isCustomize , contentData);
						}
						// Passes this screen's controller, which is null on layouts without an ad
						// slot.
						DownloadService.showInterstitialAd(Ads);
					}

				}else {
					Log. e( LOG_TAG, "download failed no json resonse");
				}
				break;

			case Activity.RESULT_CANCELED:
				Log. d( LOG_TAG, "paypal pmt cancelled");
				break;

			// Result code 2 carries error id and message extras, and the message is shown to the
			// user in a toast.
			case 2:
				String errorID = data.getStringExtra("com.paypal.android.ERROR_ID");
				String errorMessage = data.getStringExtra("com.paypal.android.ERROR_MESSAGE");
				Log. d( LOG_TAG, "paypal pmt failed: " + errorMessage + "(" + errorID + ")");

				Toast.makeText(this, "Payment failed! " + errorMessage, Toast.LENGTH_LONG).show();
				break;
			}
		}
	}

	/**
	 * Returns false without a toast when the JSON does not parse or has no Success key. When
	 * Success is false it shows ErrorMessage, or an empty toast if that key is missing.
	 */
	private boolean checkForSuccess(String responseJson) {
		JSONObject obj = null;
		boolean success = false;
		try {
			obj = new JSONObject(responseJson);
			success = obj.getBoolean("Success");
		} catch (JSONException e) {
			e.printStackTrace();
			Log. d( LOG_TAG, "JSON parse of ErrorMessage failed. responseJson: " + responseJson );
			return false;
		}
		if( !success && obj != null ){
			String errMsg = "";
			try {
				errMsg = obj.getString("ErrorMessage");
			} catch (JSONException e) {
				Log. e( LOG_TAG, "JSON parse of ErrorMessage failed." );
				e.printStackTrace();
			}
			Toast.makeText(this, errMsg, Toast.LENGTH_LONG ).show();
			Log. e( LOG_TAG, "JSON response failed ErrorMessage: " + errMsg );
		}
		return success;
	}

	/**
	 * Turns currentLocation into at most one address on a background thread and saves it in
	 * onPostExecute on the UI thread. A null location, an empty result or an IOException all yield
	 * null, and nothing is saved.
	 */
	public class ReverseGeocodeLookupTask extends AsyncTask<Void, Void, Address> {
		private final String LOG_TAG = ReverseGeocodeLookupTask.class.getSimpleName();

		private ProgressDialog dialog;
		protected Context applicationContext;

		@Override
		protected void onPreExecute(){
		}

		@Override
		protected Address doInBackground(Void... params) {
			Log.d(LOG_TAG, "Translating current location to address...");

			Address loc = null;
			if (currentLocation != null){
				Geocoder geocoder = new Geocoder(CyrilorApplication.getContext(), Locale.getDefault());
				try {
					List<Address> addresses = geocoder.getFromLocation(currentLocation.getLatitude(), 
								currentLocation.getLongitude(), 
								1);
					// Only the first address is kept; maxResults is 1.
					if (!addresses.isEmpty())
						loc = addresses.get(0);
				} catch (IOException e) {
					e.printStackTrace();
				}
				

				Log.d(LOG_TAG, "Updated location address: " + loc);
			}

			return loc;
		}

		@Override
		protected void onPostExecute(final Address result) {
			saveCountryRegion(result);
		}
	}

	/*
	 * 
	 * Title, loading spinner
	 */

	public void showSpinner (){
		// The spinner and title views are looked up lazily once. These methods do nothing on
		// layouts without them.
		if(getSpinner() != null)
			getSpinner().setVisibility( View.VISIBLE);
	}
	public void hideSpinner (){
		if(getSpinner() != null)
			getSpinner().setVisibility( View.INVISIBLE);
	}

	public void setTitle (String title){
		if(getTitleCtrl() != null)
			getTitleCtrl().setText(title);
	}

	/**
	 * These flags make findViewById run only once even when it returns null, so a layout missing
	 * the view is not searched again.
	 */
	boolean triedTitle = false;
	boolean triedSpinner = false;

	private TextView getTitleCtrl() {
		if(!triedTitle){
			titleCtrl = (TextView) findViewById( R.id.title );
			triedTitle = true;
		}
		return titleCtrl;
	}

	private ProgressBar getSpinner() {
		if(!triedSpinner){
			spinner = (ProgressBar) findViewById( R.id.spinner );
			triedSpinner = true;
		}
		return spinner;
	}

	public void adWhirlGeneric() {
	}

	/**
	 * Controls ads for one activity. AdMarvel banners and interstitials use the R.id.ad view, and
	 * a separate WebView loads the app's ad handler page and reports back through a JavaScript
	 * interface.
	 */
	public class AdController {
		private String TAG = "AdController";
		WebView adWebView = null;

		private Activity _activity;
		private AdTargetInfo _targetInfo;
		private Handler _UIThreadHandler;
		private ViewGroup _adSlot;

		boolean adWhirlShown = false;

		public AdController(Activity activity, ViewGroup adSlot, AdTargetInfo adTargetInfo, Handler handler){
			_activity = activity;
			// The activity's simple name is appended, so log lines show which screen made each
			// request.
			TAG += ": " + _activity.getClass().getSimpleName();
			_targetInfo = adTargetInfo;
			_UIThreadHandler = handler;
			_adSlot = adSlot;
		}

		/**
		 * Looks the banner view up again instead of keeping a reference; a layout without R.id.ad
		 * has nothing to destroy.
		 */
		public void destroy(){
			AdMarvelView adMarvelView = (AdMarvelView) BaseActivity.this.findViewById(R.id.ad);
			if(adMarvelView != null)
				adMarvelView.destroy();
		}
		
		public void showAd(String siteId){
			showAdMarvelAd(siteId, false);
		}
		public void showInterstitialAd(String siteId){
			showAdMarvelAd(siteId, true);
		}
		
		private void showAdMarvelAd(String siteId, boolean isInterstitial) {
			Log.d(TAG, "Last Interstitial Site Id: " + _lastInterstitialSiteId);
			// Skips only an interstitial whose site id equals the last interstitial's id in any
			// activity. Interstitials for "A", then "A", then "B", then "A" send three requests,
			// and banners are never skipped.
			if (isInterstitial && _lastInterstitialSiteId != null && _lastInterstitialSiteId.equals(siteId)) {
				// Skip repeating the interstitial ad request for the same site id.
				Log.w(TAG, "Already displayed an interstitial ad for: " + siteId + " - Skipping.");
				
			} else {
				Log.d(TAG, "Request AdMarvel Ad" + (isInterstitial ? " (Interstitial)" : ""));
				
				// Each request gets its own LinkedHashMap copy of these parameters, so a retry
				// cannot be affected by changes the SDK makes to an earlier map.
				final Map<String, String> targetParams = _targetInfo.getMap();
				Log.d(TAG, String.format("Ad params: SiteId: %s" + (isInterstitial ? " (Interstitial)" : "") + " TargetParams: %s", siteId, targetParams.toString()));
				
				final Runnable runnable = isInterstitial ? getAdMarvelInterstitialAdRequestRunnable(siteId, targetParams) 
						: getAdMarvelBannerAdRequestRunnable(siteId, targetParams);
				// runOnUiThread runs the request at once when already on the UI thread and posts
				// it otherwise.
				BaseActivity.this.runOnUiThread(runnable);
				
				// Recorded when the request is scheduled, not when an ad arrives, so a failed
				// interstitial still blocks another request for the same id.
				_lastSiteId = siteId;
				if (isInterstitial) {
					_lastInterstitialSiteId = siteId;
				}
			}
		}

		private Runnable getAdMarvelBannerAdRequestRunnable(final String siteId, final Map<String, String> targetParams) {
			return new Runnable() {
				public void run() {
					// Assumes the layout has R.id.ad whenever it has the ad slot.
					final AdMarvelView adMarvelView = (AdMarvelView) BaseActivity.this.findViewById(R.id.ad);
					
					adMarvelView.setEnableAutoScaling(true);

					adMarvelView.setDisableAnimation(true);
					adMarvelView.setListener(new AdMarvelView.AdMarvelViewListener() {
						// Counts retries for this one listener, so each showAd call allows up to
						// three extra attempts.
						int retries = 3;
						
						@Override
						public void onRequestAd(AdMarvelView ad) {
							Log.d(TAG, "Requesting Ad...");
						}

						@Override
						public void onReceiveAd(AdMarvelView ad) {
							Log.d(TAG, "Received Ad.");
						}
						
						@Override
						public void onFailedToReceiveAd(AdMarvelView ad, int code, AdMarvelUtils.ErrorReason error) {
							Map<String, String> params = new LinkedHashMap<String, String>();
							params.put("code", String.valueOf(code));
							params.put("reason", error.name());
							Log.d(TAG, "Failed to Receive Ad: " + params);
							
							// Network and parsing errors are retried every 2001 ms with the same
							// site id. For example, four NO_NETWORK_CONNECTIVITY failures use up
							// retries 3, 2, 1 and then fall to the fallback branch, which acts
							// only on NO_BANNER_FOUND.
							if (retries > 0 && isAdRequestErrorRetryWorthy(error)) {
								--retries;
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										adMarvelView.requestNewAd(new LinkedHashMap<String, String>(targetParams), Constants.ADMARVEL_ID, siteId);	
									}
								}, 2001);
							} else if (!siteId.equals(Constants.ADMARVEL_SITE_ID_ANY) && error.equals(AdMarvelUtils.ErrorReason.NO_BANNER_FOUND)) {
								new Handler().postDelayed(new Runnable() {
									@Override
									public void run() {
										adMarvelView.requestNewAd(new LinkedHashMap<String, String>(targetParams), Constants.ADMARVEL_ID, Constants.ADMARVEL_SITE_ID_ANY);	
									}
								}, 2001);
							}
						}

						@Override
						public void onExpand() {
						}

						@Override
						public void onClose() {
						}
						
						public void onClickAd(AdMarvelView ad, String url) {
							Log.d(TAG, "Clicked Ad.");
						}
						
					});
					adMarvelView.requestNewAd(new LinkedHashMap<String, String>(targetParams), Constants.ADMARVEL_ID, siteId);
					
				}
			};
		}
		
		/**
		 * Lists the error reasons treated as temporary and worth a retry; any other reason is not
		 * retried.
		 */
		private boolean isAdRequestErrorRetryWorthy(AdMarvelUtils.ErrorReason reason) {
			return reason.equals(AdMarvelUtils.ErrorReason.NO_NETWORK_CONNECTIVITY) ||
					reason.equals(AdMarvelUtils.ErrorReason.NETWORK_CONNECTIVITY_DISRUPTED) ||
					reason.equals(AdMarvelUtils.ErrorReason.AD_REQUEST_MISSING_XML_ELEMENTS) ||
					reason.equals(AdMarvelUtils.ErrorReason.AD_REQUEST_XML_PARSING_EXCEPTION) ||
					reason.equals(AdMarvelUtils.ErrorReason.AD_UNIT_NOT_ABLE_TO_RENDER) ||
					reason.equals(AdMarvelUtils.ErrorReason.BOT_USER_AGENT_FOUND);
		}
		
		private Runnable getAdMarvelInterstitialAdRequestRunnable(final String siteId, final Map<String, String> targetParams) { 
			return new Runnable() {
				public void run() {
					
					AdMarvelView adMarvelView = (AdMarvelView) BaseActivity.this.findViewById(R.id.ad);
					// The interstitial takes its colors from the banner view, so R.id.ad must
					// exist even for interstitial-only screens.
					final AdMarvelInterstitialAds iAds = new AdMarvelInterstitialAds(BaseActivity.this, adMarvelView.getAdMarvelBackgroundColor(), 
							adMarvelView.getTextBackgroundColor(), adMarvelView.getTextFontColor(), adMarvelView.getTextBorderColor());
					
					iAds.setEnableAutoScaling(true);
					// Set through a static method, so each interstitial request replaces the
					// listener used for all interstitials.
					AdMarvelInterstitialAds.setListener(new AdMarvelInterstitialAds.AdMarvelInterstitialAdListener() {
						AdMarvelActivity _adActivity;
						AdMarvelAd _lastAd;
						
						@Override
						public void onRequestInterstitialAd() {
							Log.d(TAG, "Requesting Interstitial Ad...");
						}

						@Override
						public void onReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork network, String key, AdMarvelAd ad) {
							Log.d(TAG, "Received Interstitial Ad. " + ad);
							
							// An ad equal to the one this listener last received is not displayed
							// again.
							if( _lastAd == null || !_lastAd.equals(ad) ) {
								Log.d(TAG, "Displaying Interstitial Ad. " + ad);
								iAds.displayInterstitial(BaseActivity.this, network, key, ad);
							}
							
							_lastAd = ad;
						}

						@Override
						public void onFailedToReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork network, String key, int code, AdMarvelUtils.ErrorReason error) {
							Map<String, String> params = new LinkedHashMap<String, String>();
							params.put("code", String.valueOf(code));
							params.put("reason", error.name());
							Log.d(TAG, "Failed to Receive Interstitial Ad: " + params);
						}

						@Override
						public void onCloseInterstitialAd() {
							Log.d(TAG, "Closed Interstitial Ad.");
							if (_adActivity != null) {
								_adActivity.finish();
							}
						}

						@Override
						public void onClickInterstitialAd(String key) {
							Log.d(TAG, "Clicked Interstitial Ad: " + key);
							// A "minimize" click is handled like a close and finishes the ad
							// activity.
							if ("minimize".equals(key)) {
								onCloseInterstitialAd();
							}
						}
						
						@Override
						public void onAdmarvelActivityLaunched(AdMarvelActivity activity) {
							Log.d(TAG, "Interstitial Ad Activity launched.");
							// Kept so onCloseInterstitialAd can finish the ad's activity.
							_adActivity = activity;
						}

						@Override
						public void onAdMarvelVideoActivityLaunched(AdMarvelVideoActivity activity) {
							Log.d(TAG, "Interstitial Ad Video Activity launched.");
						}
						
					});
					iAds.requestNewInterstitialAd(BaseActivity.this, new LinkedHashMap<String, String>(targetParams), Constants.ADMARVEL_ID, siteId);
				}
			};
		}

		public void hideAdWhirl() {
		}

		public void showCyrilorAd() {

			// The WebView is created once per controller; later calls only load a new URL into it.
			if  (adWebView == null) {
				adWebView = new WebView(_activity );

				adWebView.setBackgroundColor(0);
				// Exposes AdResponseInterface to the ad page's JavaScript under the name
				// "androidJsInterface".
				adWebView.addJavascriptInterface(new AdResponseInterface(BaseActivity.this), "androidJsInterface");

				// Set the LayoutParams
				ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT
						);
				adWebView.setLayoutParams (params);

				// Set the WebChromeClient
				adWebView.setWebChromeClient( new AdWebChromeClient() );

				adWebView.setWebViewClient( new AdWebViewClient() );

				WebSettings webSettings = adWebView.getSettings();	
				webSettings.setSavePassword(false);
				webSettings.setSaveFormData(false);
				webSettings.setJavaScriptEnabled(true);
				webSettings.setSupportZoom(false);
				webSettings.setBuiltInZoomControls(false);
			}

			// Only non-null targeting fields are appended, and only the network name is
			// URL-encoded. Content type "Ringtone" with content id "0" gives
			// "?pf=Android&ct=Ringtone&c=0".
			String parms = "?pf=Android";
			if (_targetInfo.siteArea != null)
				parms += "&sa=" + _targetInfo.siteArea;
			if (_targetInfo.contentType != null)
				parms += "&ct=" + _targetInfo.contentType;
			if (_targetInfo.category != null)
				parms += "&cat=" + _targetInfo.category;
			if (_targetInfo.contentId != null)
				parms += "&c=" + _targetInfo.contentId;
			if (_targetInfo.channel != null)
				parms += "&th=" + _targetInfo.channel;
			if (_targetInfo.profile != null)
				parms += "&a=" + _targetInfo.profile;
			if (_targetInfo.userID != null)
				parms += "&u=" + _targetInfo.userID;
			if (_targetInfo.birthYear!= null)
				parms += "&by=" + _targetInfo.birthYear;
			if (_targetInfo.gender != null)
				parms += "&g=" + _targetInfo.gender;
			if (_targetInfo.carrier != null)
				parms += "&cr=" + _targetInfo.carrier;
			if (_targetInfo.areaCode != null)
				parms += "&ac=" + _targetInfo.areaCode;
			if (_targetInfo.postalCode != null)
				parms += "&zip=" + _targetInfo.postalCode;
			// If encoding fails, the nn parameter is left out and the error is logged.
			if (_targetInfo.networkName != null)
				try{
					parms += "&nn=" + URLEncoder.encode(_targetInfo.networkName,"UTF-8");
				}catch(UnsupportedEncodingException ex){
					Log.e("showAd UnsupportedEncodingException for network name ",ex.getMessage());
				}
			if (_targetInfo.networkCode != null)
				parms += "&nc=" + _targetInfo.networkCode;
			if (_targetInfo.latitude != null)
				parms += "&lat=" + _targetInfo.latitude;
			if (_targetInfo.longitude != null)
				parms += "&long=" + _targetInfo.longitude;			

			Log.d( LOG_TAG, "showCyrilorAd: " + Constants.WEB_URL_CYRILOR_AD_HANDLER + parms  );
			// Loading does not attach the WebView; completedAdLoad puts it into the ad slot once
			// the page reports success.
			adWebView.loadUrl( Constants.WEB_URL_CYRILOR_AD_HANDLER + parms  );
		}

		public void showAdWhirl() {
			Log.d( LOG_TAG, "showAdWhirl called" );
			if(!adWhirlShown){

				if(_adSlot != null){
				}
			}
			adWhirlShown = true;
		}

		/**
		 * Called from the ad page's JavaScript off the UI thread, so every view or activity action
		 * is posted to the front of the UI handler's queue.
		 */
		final class AdResponseInterface {
			Activity  activity;

			AdResponseInterface(Activity baseActivity) {
				activity = baseActivity;
			}

			public void failedToLoadAd() {

				Log.d(this.getClass().toString(), "failedToLoadAd");

				_UIThreadHandler.postAtFrontOfQueue( new Runnable() {
					public void run() {
					}
				});
			}	

			public void completedAdLoad() {
				Log.d(this.getClass().toString(), "completedAdLoad");

				// Replaces everything in the ad slot, including any AdMarvel banner, with the
				// loaded ad WebView.
				_UIThreadHandler.postAtFrontOfQueue(new Runnable() {
					public void run() {
						hideAdWhirl();
						_adSlot.removeAllViews();
						_adSlot.addView( adWebView );
					}
				});
			}

			public void followAdClick(final String url) {
				Log.d(this.getClass().toString(), "followAdClick");

				final Activity baseActivity = activity; 


				_UIThreadHandler.postAtFrontOfQueue(new Runnable() {
					public void run() {
						// The browsable category limits the target to activities that open web
						// links.
						baseActivity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE));
					}
				});
			}    	
		}

		private class AdWebViewClient extends WebViewClient {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Log.d( "AdWebViewClient", "shouldOverrideUrlLoading: " + url );
				if (isAdHandlerUrl(url)) {
					view.loadUrl(CyrilorApplication.addAppVersionToUrl(url));
				} else {
					try {
						_activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE));
					} catch (android.content.ActivityNotFoundException e) {
						Log.e( "AdWebViewClient", "No activity for url: " + url, e );
					}
				}
				return true;
			}

			private boolean isAdHandlerUrl(String url) {
				if (url == null)
					return false;
				Uri handler = Uri.parse(Constants.WEB_URL_CYRILOR_AD_HANDLER);
				Uri target = Uri.parse(url);
				// Both scheme and host must match, ignoring case. The same host over "https" when
				// the handler uses "http" counts as external.
				return handler.getHost() != null && handler.getHost().equalsIgnoreCase(target.getHost())
						&& handler.getScheme() != null && handler.getScheme().equalsIgnoreCase(target.getScheme());
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				// A failed ad page is hidden instead of showing the WebView's error page, and the
				// error is toasted.
				view.setVisibility( View.INVISIBLE );

				Toast.makeText(_activity, "Error: " + description, Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				Log.d( "AdWebViewClient", "onPageFinished" );
				// Persists cookies set by the ad page after each load.
				CookieSyncManager.getInstance().sync();

			}	

		}

		final class AdWebChromeClient extends WebChromeClient {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				Log.d("AdWebChromeClient", "Ad Wv - JSAlert: " + message);
				result.confirm();
				return true;
			}

			@Override
			public void onProgressChanged(WebView view, int progress) {
				Log.d( LOG_TAG, "ad progress: " + progress);
			}
		} 
	}
}
