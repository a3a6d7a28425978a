/*
 * Receives Greystripe banner callbacks as a BannerListener and forwards them to the AdMarvel
 * adapter listener, together with the AdMarvelAd it was built for.
 */
package com.admarvel.android.admarvelgreystripeadapter;

import com.admarvel.android.ads.AdMarvelAd;
import com.admarvel.android.ads.AdMarvelAdapterListener;
import com.admarvel.android.ads.AdMarvelUtils;
import com.greystripe.android.sdk.BannerListener;
import com.greystripe.android.sdk.BannerView;

public class InternalGreystripeListener implements BannerListener  {


    private AdMarvelAdapterListener adMarvelAdapterListener;

    private AdMarvelAd adMarvelAd;


    public InternalGreystripeListener(AdMarvelAdapterListener adMarvelAdapterListener, AdMarvelAd adMarvelAd) {
        this.adMarvelAdapterListener = adMarvelAdapterListener;
        this.adMarvelAd = adMarvelAd;
    }

    @Override
    public void onFailedToReceiveAd(BannerView bannerView) {
        // Failures always use error code 205 and its AdMarvelUtils reason, and a null listener
        // makes both callbacks no-ops. The adapter also calls this directly when the SDK is
        // missing or not ready.
        if (adMarvelAdapterListener != null) {
            adMarvelAdapterListener.onFailedToReceiveAd(205, AdMarvelUtils.getErrorReason(205), adMarvelAd);
        }
    }

    @Override
    public void onReceivedAd(BannerView bannerView) {
        if (adMarvelAdapterListener != null) {
            adMarvelAdapterListener.onReceiveAd(adMarvelAd);
        }
    }


}
