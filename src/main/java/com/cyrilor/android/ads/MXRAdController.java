/*
 * Runs banner and interstitial ads through the AdMarvel SDK for one MXRActivity, held as a
 * process-wide singleton until onDestroy clears it. It keeps two banner views, main and player.
 * getCurrentAdView picks one based on whether the activity's player is expanded, so each banner
 * request and retry goes to whichever view is current at that moment. A Timer fires at a fixed
 * rate and posts loadNewAd to the UI thread. showAds, showPlayerAds and onResume start the timer,
 * while hideAds, onPause and onStop cancel it. The activity's lifecycle calls must be forwarded so
 * the SDK is initialized, resumed, paused and uninitialized in step.
 */
package com.cyrilor.android.ads;

import android.app.Activity;
import android.os.Build;
import android.os.Handler;
import android.view.View;

import com.admarvel.android.ads.AdMarvelActivity;
import com.admarvel.android.ads.AdMarvelAd;
import com.admarvel.android.ads.AdMarvelInterstitialAds;
import com.admarvel.android.ads.AdMarvelInterstitialAds.AdMarvelInterstitialAdListener;
import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.AdMarvelUtils.ErrorReason;
import com.admarvel.android.ads.AdMarvelUtils.SDKAdNetwork;
import com.admarvel.android.ads.AdMarvelVideoActivity;
import com.admarvel.android.ads.AdMarvelView;
import com.admarvel.android.ads.AdMarvelView.AdMarvelViewListener;
import com.android.myxer.core.utils.L;
import com.android.myxer.core.utils.MXRCoreFlurryWrapper;
import com.cyrilor.android.MXRActivity;
import com.cyrilor.android.analytics.MXRGoogleAnalyticsMgr;
import com.cyrilor.android.support.AdTargetInfo;
import com.cyrilor.android.support.MXRAdMarvelConsts;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class MXRAdController {

	public static final String TEST_PARTNER_ID = "ADMARVEL_TEST_PARTNER_ID_PLACEHOLDER";
	private static final String TEST_SITE_ID = "35961";
	private String mAdSiteId;
	private String mLastInterstitialSiteId;
	private MXRActivity mActivity;
	private AdMarvelInterstitialAds mInterstitialAds;
	private static MXRAdController controller;
	private AdMarvelView mMainAdMarvelView;
	private AdMarvelView mPlayerAdMarvelView;
	private Timer mAdUpdateTimer;
	private Map<String, Object> mAdTargetingParams;

	private static final boolean TEST_IDS = false;

	/**
	 * The first caller's activity is kept. Later calls with another activity get the same
	 * controller, still bound to the first activity, until onDestroy resets the field.
	 */
	public static MXRAdController getInstance(MXRActivity activity) {

		if (controller == null) {
			controller = new MXRAdController(activity);
		}
		return controller;
	}

	private MXRAdController(MXRActivity activity) {
		mActivity = activity;
	}

	public void initializeMainAdView(AdMarvelView adView) {
		mMainAdMarvelView = adView;
		initializeAdMarvelView(mMainAdMarvelView, false);
	}

	public void initializePlayerAdView(AdMarvelView adView) {
		mPlayerAdMarvelView = adView;
		initializeAdMarvelView(mPlayerAdMarvelView, true);
	}

	/**
	 * Does nothing below Gingerbread or before initializeMainAdView has been called.
	 */
	public void showAds(String adSiteId) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD
				&& mMainAdMarvelView != null) {
			mMainAdMarvelView.setVisibility(View.VISIBLE);

			// Keep the running timer if the site ID did not change
			if (mAdSiteId != null && mAdSiteId.equals(adSiteId)) {
				if (mAdUpdateTimer == null) {
					initAdUpdateTimer(false);
				}
			}

			else {
				mAdSiteId = adSiteId;
				initAdUpdateTimer(false);
			}
		}
	}

	/**
	 * Switches banner rotation to the now-playing site id. Unlike showAds it neither checks for
	 * nor shows the main view. The true flag only changes a log message in the timer task.
	 */
	public void showPlayerAds() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			if (mAdSiteId != null && mAdSiteId.equals(MXRAdMarvelConsts.ADMARVEL_SITE_ID_RD_NOW_PLAYING)) {
				if (mAdUpdateTimer == null) {
					initAdUpdateTimer(true);
				}
			} else {
				mAdSiteId = MXRAdMarvelConsts.ADMARVEL_SITE_ID_RD_NOW_PLAYING;
				initAdUpdateTimer(true);
			}
		}
	}

	/**
	 * Requests an Interstitial Ad, which is displayed once it is received.
	 * 
	 * @see com.admarvel.android.ads.AdMarvelInterstitialAds
	 * @param adSiteId
	 *            the AdMarvel site id of the interstitial
	 */
	public void showInterstitialAd(String adSiteId) {

		L.d("--->AdMarvel Requesting new interstitial:" + adSiteId);

		mLastInterstitialSiteId = adSiteId;

		mAdTargetingParams = new HashMap<String, Object>();
		AdTargetInfo adTargetInfo = new AdTargetInfo();
		adTargetInfo.reloadParams();
		// Targeting is rebuilt from AdTargetInfo on every request and stored in the field, so
		// banner retries in MXRAdListener reuse the latest map. The HashMap created first is
		// replaced at once.
		mAdTargetingParams = adTargetInfo.getMap();
		// reset the ad
		mInterstitialAds = new AdMarvelInterstitialAds(mActivity,
				getCurrentAdView().getAdMarvelBackgroundColor(),
				getCurrentAdView().getTextBackgroundColor(),
				getCurrentAdView().getTextFontColor(),
				getCurrentAdView().getTextBorderColor());
		// A new interstitial object is built for each request using the current banner view's
		// colors. The view for the current mode must therefore have been initialized before this
		// call.
		mInterstitialAds.setEnableAutoScaling(true);
		AdMarvelInterstitialAds.setListener(interstitialListener);

		// The SDK receives a copy of the targeting map rather than the field itself.
		mInterstitialAds.requestNewInterstitialAd(mActivity,
				new HashMap<String, Object>(mAdTargetingParams),
				MXRAdMarvelConsts.ADMARVEL_PARTNER_ID, adSiteId);

		MXRGoogleAnalyticsMgr.getInstance().logEvent(MXRGoogleAnalyticsMgr.MXR_GA_ADMAERVEL_REQUEST,
				"Interstitial Ad", adSiteId, 0);
		Map<String, String> flurryParams = new HashMap<String, String>();
		flurryParams.put("Interstitial Id", adSiteId);
		MXRCoreFlurryWrapper.logEvent("Interstitial Ad Request",
				flurryParams);
		L.d("<---AdMarvel Requesting new interstitial");
	}

	public void hideAds() {
		// Stops rotation and hides the main view. The player view's visibility is left unchanged.
		if (mAdUpdateTimer != null) {
			mAdUpdateTimer.cancel();
			mAdUpdateTimer = null;
		}

		if (mMainAdMarvelView != null) {
			mMainAdMarvelView.setVisibility(View.GONE);
		}
	}

	public void onStart() {
		// Initialization of AdMarvelView
		L.d("AdMarvel : Initializing AdMarvelView");
		AdMarvelView.initialize(mActivity, null);
	}

	public void onResume() {
		// Restarts rotation in main mode with the last mAdSiteId; loadNewAd falls back to the home
		// site id when none was set.
		if (mAdUpdateTimer == null) {
			initAdUpdateTimer(false);
		}

		// Both pause and resume act on whichever view is current at the time of the call.
		if (getCurrentAdView() != null) {
			L.d("AdMarvel : Resuming AdMarvelView");
			// Resume AdMarvelView on onResume of the Activity
			AdMarvelView.resume(mActivity, null, getCurrentAdView());
		}
	}

	public void onPause() {
		// Pause AdMarvelView on onPause of the Activity
		if (mAdUpdateTimer != null) {
			mAdUpdateTimer.cancel();
			mAdUpdateTimer = null;
		}

		if (getCurrentAdView() != null) {
			L.d("AdMarvel : Pausing AdMarvelView");
			AdMarvelView.pause(mActivity, null, getCurrentAdView());
		}
	}

	public void onStop() {
		if (mAdUpdateTimer != null) {
			mAdUpdateTimer.cancel();
			mAdUpdateTimer = null;
		}
		L.d("AdMarvel : Stopping AdMarvelView");
		// Un-initialize AdMarvelView on onStop of the Activity
		AdMarvelView.uninitialize(mActivity, null);
	}

	public void onDestroy() {
		if (mMainAdMarvelView != null) {
			mMainAdMarvelView.destroy();
		}
		if (mPlayerAdMarvelView != null) {
			mPlayerAdMarvelView.destroy();
		}
		// Clearing the singleton lets the next getInstance bind a new activity.
		controller = null;
	}

	private void loadNewAd() {
		L.d("--->AdMarvel Requesting new banner ad");
		try {
			mAdTargetingParams = new HashMap<String, Object>();
			AdTargetInfo adTargetInfo = new AdTargetInfo();
			adTargetInfo.reloadParams();
			mAdTargetingParams = adTargetInfo.getMap();
			String partnerId = MXRAdMarvelConsts.ADMARVEL_PARTNER_ID;
			String siteId;
			// Before any showAds or showPlayerAds call, banners use the home site id.
			if (mAdSiteId == null) {
				siteId = MXRAdMarvelConsts.ADMARVEL_SITE_ID_RD_HOME;
			} else {
				siteId = mAdSiteId;
			}

			// disable the AdMarvel log dump
			AdMarvelUtils.disableLogDump();

			// Any exception from this block, including one caused by a missing current view, is
			// caught below and reported to analytics instead of propagating into the UI thread.
			getCurrentAdView().requestNewAd(
					new HashMap<String, Object>(mAdTargetingParams), partnerId,
					siteId);
			MXRGoogleAnalyticsMgr.getInstance().logEvent(MXRGoogleAnalyticsMgr.MXR_GA_ADMAERVEL_REQUEST,
					"Banner Ad", siteId, 0);
			Map<String, String> flurryParams = new HashMap<String, String>();
			flurryParams.put("Banner Ad Id", siteId);
			MXRCoreFlurryWrapper.logEvent("Banner Ad Request", flurryParams);
			L.d("New AdMarvel Ad requested with SITE ID" + siteId
					+ " with TARGETING PARAMETERS: "
					+ mAdTargetingParams.toString());
		} catch (Exception e) {
			MXRGoogleAnalyticsMgr.getInstance().logEvent(
					MXRGoogleAnalyticsMgr.MXR_GA_ADMAERVEL_ERRORS, "Exception", e.getMessage(), 0);
			L.e("new ad error" + e.getMessage(), e);
		} catch (NoClassDefFoundError e) {
			L.e("NCDF error" + e.getMessage());
		}

		L.d("<---AdMarvel Requesting new banner ad");
	}

	private void initAdUpdateTimer(final boolean playerAd) {
		// Cancelling an earlier timer keeps a single rotation running at a time.
		if (mAdUpdateTimer != null) {
			mAdUpdateTimer.cancel();
		}

		TimerTask adUpdateTimerTask = new TimerTask() {

			@Override
			public void run() {
				L.d("ad update timer task");

				// Timer tasks run on a background thread, so the request is posted to the UI
				// thread because it works with views.
				mActivity.runOnUiThread(new Runnable() {
					@Override
					public void run() {

						if (playerAd) {
							L.d("Loading new SLIDE UP PLAYER ad");
						} else {
							L.d("Loading typical banner ad");
						}

						loadNewAd();
					}
				});
			}
		};

		// Use a Timer to update the banner ad - 90000 = 1.5 minutes
		mAdUpdateTimer = new Timer();
		// A delay of 0 makes the first request fire immediately. Later requests repeat every
		// AD_ROTATION_TIME_MS at a fixed rate.
		mAdUpdateTimer.scheduleAtFixedRate(adUpdateTimerTask, 0,
				MXRAdMarvelConsts.AD_ROTATION_TIME_MS);
	}

	private class MXRAdListener implements AdMarvelViewListener {
		/**
		 * Each view's listener allows three retries, and a received ad restores the count.
		 */
		private int retriesRemaining = 3;
		private boolean forPlayer;

		public MXRAdListener(boolean forPlayer) {
			this.forPlayer = forPlayer;
		}

		@Override
		public void onReceiveAd(AdMarvelView adMarvelView) {
			L.d(forPlayer ? "onReceiveAd" : "onReceiveAdPlayer");
			adMarvelView.setVisibility(View.VISIBLE);
			retriesRemaining = 3;
		}

		@Override
		public void onFailedToReceiveAd(AdMarvelView adMarvelView, int error,
				ErrorReason reason) {
			// A failed player banner becomes invisible and keeps its space, while a failed main
			// banner is removed from the layout.
			adMarvelView.setVisibility(forPlayer ? View.INVISIBLE : View.GONE);

			MXRGoogleAnalyticsMgr.getInstance().logEvent(
					MXRGoogleAnalyticsMgr.MXR_GA_ADMAERVEL_REQUEST,
					"Failed to receive admarvel view",
					reason.toString(), 0);

			L.d("onFailedToReceiveAd " + reason);
			// Example: with NO_NETWORK_CONNECTIVITY, up to three requests are retried, each 2001
			// ms after the failure before it, and each goes to whichever view is current then.
			// After the third retry, such failures stop retrying until an ad arrives.
			if (retriesRemaining > 0 && isAdRequestErrorRetryWorthy(reason)) {
				retriesRemaining--;
				// new Handler() binds to the calling thread's looper, so this relies on the SDK
				// calling back on a looper thread such as the UI thread.
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						// disable the AdMarvel log dump
						AdMarvelUtils.disableLogDump();

						getCurrentAdView().requestNewAd(
								new HashMap<String, Object>(
										mAdTargetingParams),
								MXRAdMarvelConsts.ADMARVEL_PARTNER_ID,
								mAdSiteId == null ? MXRAdMarvelConsts.ADMARVEL_SITE_ID_RD_HOME : mAdSiteId);
					}
				}, 2001);
			} else if (mAdSiteId != null && !mAdSiteId.equals(MXRAdMarvelConsts.ADMARVEL_SITE_ID_RT_OTHER)) {
				if (reason
						.equals(AdMarvelUtils.ErrorReason.NO_BANNER_FOUND)) {
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							// disable the AdMarvel log dump
							AdMarvelUtils.disableLogDump();

							getCurrentAdView().requestNewAd(
									new HashMap<String, Object>(
											mAdTargetingParams),
									MXRAdMarvelConsts.ADMARVEL_PARTNER_ID,
									mAdSiteId);
						}
					}, 2001);
				}
			}
		}

		@Override
		public void onClickAd(AdMarvelView adMarvelView, String clickUrl) {
			L.d("onClickAd: " + clickUrl);
		}

		@Override
		public void onRequestAd(AdMarvelView adMarvelView) {
			L.d(forPlayer ? "onRequestAd" : "onRequestAdPlayer");
		}

		@Override
		public void onExpand() {
			L.d("onExpand");
		}

		@Override
		public void onClose() {
			L.d("onClose");
		}

		/**
		 * Network loss, malformed or unparsable responses, render failure and a bot user agent
		 * count as worth retrying. Any other reason, such as NO_BANNER_FOUND, does not.
		 */
		private boolean isAdRequestErrorRetryWorthy(ErrorReason reason) {
			return (reason.equals(AdMarvelUtils.ErrorReason.NO_NETWORK_CONNECTIVITY) || reason
					.equals(AdMarvelUtils.ErrorReason.NETWORK_CONNECTIVITY_DISRUPTED))
					|| reason
							.equals(AdMarvelUtils.ErrorReason.AD_REQUEST_MISSING_XML_ELEMENTS)
					|| reason
							.equals(AdMarvelUtils.ErrorReason.AD_REQUEST_XML_PARSING_EXCEPTION)
					|| reason
							.equals(AdMarvelUtils.ErrorReason.AD_UNIT_NOT_ABLE_TO_RENDER)
					|| reason
							.equals(AdMarvelUtils.ErrorReason.BOT_USER_AGENT_FOUND);
		}
	}

	/**
	 * Each view gets its own listener, so retry counts are kept separately for the main and player
	 * views.
	 */
	private void initializeAdMarvelView(AdMarvelView adView, boolean player) {

		adView.setEnableClickRedirect(true);
		adView.setDisableAnimation(false);
		adView.setEnableAutoScaling(true);
		// Setup Listener Implementation for AdMarvelView
		adView.setListener(new MXRAdListener(player));
	}

	private AdMarvelView getCurrentAdView() {

		AdMarvelView currentView;

		// The choice depends on the player's state at call time, so a timer tick, retry or
		// interstitial may use a different view from the one that just failed.
		if (mActivity.isPlayerExpanded()) {

			currentView = mPlayerAdMarvelView;

		} else {

			currentView = mMainAdMarvelView;
		}

		return currentView;
	}

	// Handle callbacks from the Interstitial Ad
	private AdMarvelInterstitialAdListener interstitialListener = new AdMarvelInterstitialAdListener() {

		// Remembers the SDK's interstitial activity so that closing the ad can finish it.
		private Activity mDisplayedAdActivity;

		@Override
		public void onRequestInterstitialAd() {
			L.d("Requesting Interstitial Ad...");
		}

		@Override
		public void onReceiveInterstitialAd(SDKAdNetwork sdkAdNetwork,
				String interstitialAdId, AdMarvelAd interstitialAd) {
			L.d("Received Interstitial Ad. " + interstitialAd);

			// The interstitial is displayed as soon as it arrives, on the controller's activity.
			if (mActivity != null) {
				mInterstitialAds.displayInterstitial(mActivity, sdkAdNetwork,
						interstitialAdId, interstitialAd);
			}
		}

		@Override
		public void onFailedToReceiveInterstitialAd(SDKAdNetwork sdkAdNetwork,
				String adDetails, int responseCode, ErrorReason errorReason) {
			MXRGoogleAnalyticsMgr.getInstance().logEvent(MXRGoogleAnalyticsMgr.MXR_GA_ADMAERVEL_REQUEST,
					"Failed to receive interstitial ad",
					errorReason.toString(), 0);
			L.d("Failed to Receive Interstitial Ad: " + errorReason);
		}

		@Override
		public void onCloseInterstitialAd() {
			L.d("Closed Interstitial Ad.");
			if (mDisplayedAdActivity != null) {
				mDisplayedAdActivity.finish();
			}
		}

		@Override
		public void onAdmarvelActivityLaunched(AdMarvelActivity activity) {
			L.d("Interstitial Ad Activity launched.");
			mDisplayedAdActivity = activity;
		}

		@Override
		public void onAdMarvelVideoActivityLaunched(
				AdMarvelVideoActivity videoActivity) {
			L.d("Interstitial Ad Video Activity launched.");

		}

		@Override
		public void onClickInterstitialAd(String url) {
			L.d("Clicked Interstitial Ad: " + url);
			// A click URL of exactly "minimize" is handled as a close of the ad.
			if ("minimize".equals(url)) {
				onCloseInterstitialAd();
			}
		}
	};
}
