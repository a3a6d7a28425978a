/*
 * Connects the Medialets SDK to the AdMarvel adapter framework. loadAd copies the app id, ad id
 * and slot name from the parsed ad XML into the AdMarvelAd. It keeps keywords, blocked keywords
 * and parsed custom macros in fields that the next banner request reads, so loadAd must come
 * before requestNewAd. initialize, uninitialize, resume and pause each find the MEDIALETS entry in
 * the publisher id map, split it into an app name and version, and start, stop, resume or pause
 * the matching AdManager; onServiceConnected then reports initialization to the stored listener.
 * Interstitials are built at request time, held in interstitialAdViewReference, and prepared only
 * when displayInterstitial runs.
 */
package com.admarvel.android.admarvelmedialetsadapter;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;

import com.admarvel.android.ads.AdMarvelAd;
import com.admarvel.android.ads.AdMarvelAdapter;
import com.admarvel.android.ads.AdMarvelAdapterListener;
import com.admarvel.android.ads.AdMarvelInitializeListener;
import com.admarvel.android.ads.AdMarvelInterstitialAdapterListener;
import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.AdMarvelUtils.SDKAdNetwork;
import com.admarvel.android.ads.AdMarvelXMLElement;
import com.admarvel.android.ads.AdMarvelXMLReader;
import com.medialets.advertising.AdManager;
import com.medialets.advertising.BannerAdView;
import com.medialets.advertising.InterstitialAdView;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

public class AdMarvelMedialetsAdapter extends AdMarvelAdapter implements AdManager.ServiceListener {

	/**
	 * Both listener fields are replaced on every request, so only the latest request's wrapper is
	 * kept here.
	 */
	private InternalMedialetsListener internalMedialetsListener;
	private InternalMedialetsInterstitialListener internalMedialetsInterstitialListener;

	/**
	 * Held strongly, so the view made at request time is still there when displayInterstitial runs.
	 */
	private AtomicReference<InterstitialAdView> interstitialAdViewReference;
	
	/**
	 * Set by initialize and used later when the Medialets service connects; a later initialize
	 * call replaces it.
	 */
	private AdMarvelInitializeListener listener;
	
	/**
	 * Filled by loadAd and read by requestNewAd; each loadAd overwrites them, so a banner uses the
	 * values from the most recent loadAd on this adapter.
	 */
	private String slotKeywords = null;
	private String blockedKeywords = null;
	private HashMap<String, String> customMacros = null;

	public AdMarvelMedialetsAdapter() {

	}

	@Override
	public String getAdapterVersion() {
		return Version.ADAPTER_VERSION;
	}

	@Override
	protected String getAdnetworkSDKVersionInfo() {
		return "admarvel_version: " + Version.ADAPTER_VERSION + "; medialet_sdk_version: " + getAdNetworkSDKVersion() + "; date: " + getAdNetworkSDKDate();
	}


	private String getAdNetworkSDKVersion() {
		return "2.2.11.1";
	}

	private String getAdNetworkSDKDate() {
		return "11-04-2011";
	}

	@Override
	protected AdMarvelAd loadAd(AdMarvelAd adMarvelAd, AdMarvelXMLReader adMarvelXMLReader) {

		AdMarvelXMLElement adXMLElement = adMarvelXMLReader.getParsedXMLData();
		adMarvelAd.setMustBeVisible(true);

		String appid = (String) adXMLElement.getAttributes().get("appid");
		// A missing or empty appid marks the ad as an error with code 306, yet the optional ids,
		// keywords and macros below are still read.
		if (appid != null && appid.length() > 0) {
			adMarvelAd.setAppId(appid);
		} else {
			adMarvelAd.setAdType(AdMarvelAd.AdType.ERROR);
			adMarvelAd.setErrorCode(306);
			adMarvelAd.setErrorReason("Missing SDK medialets appid");
		}
		String adid = (String) adXMLElement.getAttributes().get("adid");
		if (adid != null && adid.length() > 0) {
			adMarvelAd.setAdId(adid);
		}
		String slotname = (String) adXMLElement.getAttributes().get("slotname");
		if (slotname != null && slotname.length() > 0) {
			adMarvelAd.setSlotName(slotname);
		}		
		
		// Stored as given, possibly null; requestNewAd applies them only when they are non-empty.
		slotKeywords = (String) adXMLElement.getAttributes().get("keywords");
		blockedKeywords = (String) adXMLElement.getAttributes().get("blockedkeywords");
		
		// "key:value" pairs separated by '|'
		String keyValues = (String) adXMLElement.getAttributes().get("keyvalues");
		// A fresh map is made on each loadAd, so macros from an earlier ad never carry over.
		customMacros = new HashMap<String, String>();
		customMacros.clear();		
		if(keyValues != null && keyValues.length() > 0)
		{
			String[] keyValuePair = keyValues.split("\\|");
			
			for (int i = 0; i < keyValuePair.length; i++) {
				// Example: "a:1|b:2|c|d:e:f" yields a=1, b=2 and d=e. "c" has no colon and is
				// skipped, text after a second colon is dropped, and a repeated key keeps its last
				// value.
				String[] values = keyValuePair[i].split(":");
				if(values != null && values.length > 1)
				{
					customMacros.put(values[0], values[1]);	
				}
			}			
		}
		
		return adMarvelAd;
	}

	@Override
	protected View requestNewAd(AdMarvelAdapterListener adMarvelAdapterListener, Context context, AdMarvelAd adMarvelAd, Map<String, String> targetParams, int backgroundColor, int textFontColor) {

		internalMedialetsListener = new InternalMedialetsListener(adMarvelAdapterListener, adMarvelAd);
		BannerAdView bannerAdView;

		// The manager is looked up by the ad's app id with a fixed version "1.0". The context must
		// be an Activity, or the cast throws.
		AdManager mAdManager = AdManager.getInstance(adMarvelAd.getAppId(), "1.0");
		if (mAdManager != null) {
			mAdManager.setCurrentActivity((Activity) context);

			bannerAdView = new BannerAdView(context);

			bannerAdView.setAdListener(internalMedialetsListener);
			if (adMarvelAd.getSlotName() != null && adMarvelAd.getSlotName().length() > 0) {
				bannerAdView.setSlotName(adMarvelAd.getSlotName());
			}
			bannerAdView.setWidth(320);
			bannerAdView.setHeight(50);
			// Optional settings are passed to the view only when present and non-empty.
			if(customMacros != null && customMacros.size() > 0)
			{
				bannerAdView.setCustomMacros(customMacros);
			}
			
			if(slotKeywords != null && slotKeywords.length() > 0)
			{
				bannerAdView.setSlotKeywords(slotKeywords);
			}
			
			if(blockedKeywords != null && blockedKeywords.length() > 0)
			{
				bannerAdView.setBlockedKeywords(blockedKeywords);
			}				
			
			// Prepares that specific ad when an ad id was parsed, otherwise calls the no-argument
			// prepare; results arrive through internalMedialetsListener.
			if (adMarvelAd.getAdId() != null && adMarvelAd.getAdId().length() > 0) {
				bannerAdView.prepare(adMarvelAd.getAdId());
			} else {
				bannerAdView.prepare();
			}

		} else {
			// Without a manager the failure is reported synchronously and null is returned, so no
			// view is shown.
			bannerAdView = null;
			internalMedialetsListener.onFailedToReceiveAd();
		}

		return bannerAdView;

	}

	@Override
	protected void requestIntersitialNewAd(AdMarvelInterstitialAdapterListener adMarvelInterstitialAdapterListener, Context context, AdMarvelAd adMarvelAd, Map<String, String> targetParams, int backgroundColor, int textFontColor) {
		internalMedialetsInterstitialListener = new InternalMedialetsInterstitialListener(adMarvelInterstitialAdapterListener, adMarvelAd);


		AdManager mAdManager = AdManager.getInstance(adMarvelAd.getAppId(), "1.0");
		if (mAdManager != null) {
			mAdManager.setCurrentActivity((Activity) context);

			InterstitialAdView interstitialAdView;			
			interstitialAdView = new InterstitialAdView(context);

			if (adMarvelAd.getSlotName() != null && adMarvelAd.getSlotName().length() > 0) {
				interstitialAdView.setSlotName(adMarvelAd.getSlotName());
			}
			
			interstitialAdView.setAdListener(internalMedialetsInterstitialListener);
			// Receipt is reported as soon as the view exists; the ad itself is prepared only
			// later, in displayInterstitial, from this stored reference.
			interstitialAdViewReference = new AtomicReference<InterstitialAdView>(interstitialAdView);
			internalMedialetsInterstitialListener.onReceiveInterstitialAd();
		} else {
			internalMedialetsInterstitialListener.onFailedToReceiveInterstitialAd();
		}



	}

	@Override
	protected void initialize(Context context, Map<AdMarvelUtils.SDKAdNetwork, String> publisherIds,
			AdMarvelInitializeListener listener) {
		
		this.listener = listener;
		try {
			if (publisherIds != null && publisherIds.size() > 0) {
				Set<Entry<SDKAdNetwork, String>> entrySet = publisherIds.entrySet();
				Iterator<Entry<SDKAdNetwork, String>> it = entrySet.iterator();

				while (it.hasNext()) {
					Entry<SDKAdNetwork, String> entry = it.next();

					if (entry.getKey().equals(SDKAdNetwork.MEDIALETS)) {
						String pubId = entry.getValue();	

						String appName = "";
						String appVersion = "1.0";
						
						// Example: "MyApp|2.0" gives app name MyApp and version 2.0, while "MyApp"
						// keeps the default version "1.0". uninitialize, resume and pause parse
						// the entry the same way.
						String[] separated = pubId.split("\\|");
						appName = separated[0];
						if (separated.length > 1) {
							appVersion = separated[1];
						}

						AdManager mAdManager = AdManager.getInstance(appName, appVersion);
						// The service listener is registered before start so the connection
						// callback reaches onServiceConnected. A non-Activity context throws at
						// the cast and is logged by the catch below.
						mAdManager.setServiceListener(this);
						mAdManager.start((Activity)context);								
						Log.e("admarvel", "Initializing Medialets: appName: " + appName + "; appVersion: " + appVersion);
						
					}
				}
			}
		} catch (Exception exception) {
			Log.e("admarvel", Log.getStackTraceString(exception));
		}
	}

	@Override
	protected void uninitialize(Context context, Map<AdMarvelUtils.SDKAdNetwork, String> publisherIds) {
		try {
			if (publisherIds != null && publisherIds.size() > 0) {
				Set<Entry<SDKAdNetwork, String>> entrySet = publisherIds.entrySet();
				Iterator<Entry<SDKAdNetwork, String>> it = entrySet.iterator();

				while (it.hasNext()) {
					Entry<SDKAdNetwork, String> entry = it.next();

					if (entry.getKey().equals(SDKAdNetwork.MEDIALETS)) {
						String pubId = entry.getValue();	

						String appName = "";
						String appVersion = "1.0";
						
						String[] separated = pubId.split("\\|");
						appName = separated[0];
						if (separated.length > 1) {
							appVersion = separated[1];
						}

						AdManager mAdManager = AdManager.getInstance(appName, appVersion);								
						// Stops the manager found by the same app name and version parsing as
						// initialize. A non-Activity context or a null entry value throws and is
						// only logged.
						mAdManager.stop((Activity)context);								
						Log.e("admarvel", "UnInitializing Medialets: appName: " + appName + "; appVersion: " + appVersion);
					}
				}
			}
		} catch (Exception exception) {
			Log.e("admarvel", Log.getStackTraceString(exception));
		}
	}

	@Override
	protected void displayInterstitial(Context context, String pubId) {
		try {		
			// Does nothing until an interstitial has been requested. After that it prepares the
			// stored view, using pubId as the ad id when it is non-empty.
			if(interstitialAdViewReference != null)
			{
				InterstitialAdView interstitialAdView = interstitialAdViewReference.get();					
				if(interstitialAdView != null)
				{
					if(pubId != null && pubId.length() > 0)
					{
						interstitialAdView.prepare(pubId);
					}
					else
					{
						interstitialAdView.prepare();
					}
				}			
			}
		} catch (Exception exception) {
			Log.e("admarvel", Log.getStackTraceString(exception));
		}


	}

	@Override
	public void onServiceConnected() {
		// Called by the Medialets service once it has connected after initialize; only then is
		// initialization reported to the AdMarvel listener.
		Log.e("admarvel", "Medialets: Service Connected");
		if (listener != null) {
            listener.onInitialized(SDKAdNetwork.MEDIALETS);
        }
	}
	
	@Override
	protected void cleanupView(View view) {
		// Only Medialets banners are dismissed; other views and null are ignored, and an exception
		// from dismiss is logged.
		if(view != null && view instanceof BannerAdView)
		{
			try {
				BannerAdView bannerAdView = (BannerAdView) view;
				bannerAdView.dismiss();				
				
				Log.e("admarvel", "Medialets: Flush BannerAdView");
			} catch (Exception exception) {
				Log.e("admarvel", Log.getStackTraceString(exception));
			}
		}

	}

	@Override
	protected void resume(Context context, Map<AdMarvelUtils.SDKAdNetwork, String> publisherIds) {
		try {
			if (publisherIds != null && publisherIds.size() > 0) {
				Set<Entry<SDKAdNetwork, String>> entrySet = publisherIds.entrySet();
				Iterator<Entry<SDKAdNetwork, String>> it = entrySet.iterator();

				while (it.hasNext()) {
					Entry<SDKAdNetwork, String> entry = it.next();

					if (entry.getKey().equals(SDKAdNetwork.MEDIALETS)) {
						String pubId = entry.getValue();	

						String appName = "";
						String appVersion = "1.0";
						
						String[] separated = pubId.split("\\|");
						appName = separated[0];
						if (separated.length > 1) {
							appVersion = separated[1];
						}

						AdManager mAdManager = AdManager.getInstance(appName, appVersion);								
						// Resumes the manager matched by the same app name and version parsing as
						// initialize, so the context must be an Activity.
						mAdManager.resume((Activity)context);								
						Log.e("admarvel", "UnInitializing Medialets: appName: " + appName + "; appVersion: " + appVersion);
					}	
				}
			}
		} catch (Exception exception) {
			Log.e("admarvel", Log.getStackTraceString(exception));
		}
	}

	@Override
	protected void pause(Context context, Map<AdMarvelUtils.SDKAdNetwork, String> publisherIds) {
		try {
			if (publisherIds != null && publisherIds.size() > 0) {
				Set<Entry<SDKAdNetwork, String>> entrySet = publisherIds.entrySet();
				Iterator<Entry<SDKAdNetwork, String>> it = entrySet.iterator();

				while (it.hasNext()) {
					Entry<SDKAdNetwork, String> entry = it.next();

					if (entry.getKey().equals(SDKAdNetwork.MEDIALETS)) {
						String pubId = entry.getValue();	

						String appName = "";
						String appVersion = "1.0";
						
						String[] separated = pubId.split("\\|");
						appName = separated[0];
						if (separated.length > 1) {
							appVersion = separated[1];
						}

						AdManager mAdManager = AdManager.getInstance(appName, appVersion);								
						// pause takes no context, so unlike resume this path does not need an
						// Activity.
						mAdManager.pause();							
						Log.e("admarvel", "UnInitializing Medialets: appName: " + appName + "; appVersion: " + appVersion);
					}	
				}
			}
		} catch (Exception exception) {
			Log.e("admarvel", Log.getStackTraceString(exception));
		}
	}
}
