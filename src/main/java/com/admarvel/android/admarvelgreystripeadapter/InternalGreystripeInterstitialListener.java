/*
 * Turns the Greystripe adapter's interstitial request outcome into AdMarvel callbacks. Each
 * callback is tagged with the GREYSTRIPE network, the ad's publisher id and the AdMarvelAd given
 * at construction.
 */
package com.admarvel.android.admarvelgreystripeadapter;

import com.admarvel.android.ads.AdMarvelAd;
import com.admarvel.android.ads.AdMarvelInterstitialAdapterListener;
import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.AdMarvelUtils.SDKAdNetwork;

public class InternalGreystripeInterstitialListener  {


    private AdMarvelInterstitialAdapterListener adMarvelInterstitialAdapterListener;

    private AdMarvelAd adMarvelAd;

    public InternalGreystripeInterstitialListener(AdMarvelInterstitialAdapterListener adMarvelInterstitialAdapterListener, AdMarvelAd adMarvelAd) {
        this.adMarvelInterstitialAdapterListener = adMarvelInterstitialAdapterListener;
        this.adMarvelAd = adMarvelAd;
    }

    
    
    /**
     * Always reports error code 205 with the reason AdMarvelUtils gives for it. A null listener
     * makes both methods do nothing, while adMarvelAd must be non-null because its publisher id is
     * read.
     */
    public void onFailedToReceiveAd() {
        if (adMarvelInterstitialAdapterListener != null) {
            adMarvelInterstitialAdapterListener.onFailedToReceiveInterstitialAd(SDKAdNetwork.GREYSTRIPE, adMarvelAd.getPubId(), 205, AdMarvelUtils.getErrorReason(205), adMarvelAd);
        }
    }

    
    public void onReceiveAd() {
        if (adMarvelInterstitialAdapterListener != null) {
            adMarvelInterstitialAdapterListener.onReceiveInterstitialAd(SDKAdNetwork.GREYSTRIPE, adMarvelAd.getPubId(), adMarvelAd);
        }
    }


}
