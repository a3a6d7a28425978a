// Stand-in for the AdMarvel ad SDK (ads, not rebuilt): interstitials are received at once and shown as a placeholder AdMarvelActivity.
package com.admarvel.android.ads;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.Map;

public class AdMarvelInterstitialAds {

	public interface AdMarvelInterstitialAdListener {
		void onRequestInterstitialAd();
		void onReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork network, String adId, AdMarvelAd ad);
		void onFailedToReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork network, String adId, int code, AdMarvelUtils.ErrorReason reason);
		void onCloseInterstitialAd();
		void onClickInterstitialAd(String url);
		void onAdmarvelActivityLaunched(AdMarvelActivity activity);
		void onAdMarvelVideoActivityLaunched(AdMarvelVideoActivity activity);
	}

	static AdMarvelInterstitialAdListener listener;

	public AdMarvelInterstitialAds(Context context, int bgColor, int textBgColor, int textFontColor, int textBorderColor) {
	}

	public static void setListener(AdMarvelInterstitialAdListener l) {
		listener = l;
	}

	public void setEnableAutoScaling(boolean enable) {
	}

	/** Reports onRequestInterstitialAd, then onReceiveInterstitialAd, on the main thread. */
	public void requestNewInterstitialAd(Context context, Map<String, ?> targetParams, String partnerId, final String siteId) {
		// The targetParams and partnerId arguments are ignored, no ad server is asked, and
		// onFailedToReceiveInterstitialAd is never called here, while the real SDK fetches the
		// interstitial over the network and can report a failure.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				AdMarvelInterstitialAdListener l = listener;
				if (l == null) return;
				l.onRequestInterstitialAd();
				l.onReceiveInterstitialAd(AdMarvelUtils.SDKAdNetwork.ADMARVEL, siteId, new AdMarvelAd(siteId));
			}
		});
	}

	public void displayInterstitial(Activity activity, AdMarvelUtils.SDKAdNetwork network, String adId, AdMarvelAd ad) {
		activity.startActivity(new Intent(activity, AdMarvelActivity.class).putExtra(AdMarvelActivity.EXTRA_AD, String.valueOf(ad)));
	}
}
