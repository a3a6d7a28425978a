// Stand-in for the AdMarvel ad SDK (ads, not rebuilt): one received interstitial.
package com.admarvel.android.ads;

public class AdMarvelAd {

	private final String mSiteId;

	AdMarvelAd(String siteId) {
		mSiteId = siteId;
	}

	@Override
	public String toString() {
		return "Ad " + mSiteId;
	}
}
