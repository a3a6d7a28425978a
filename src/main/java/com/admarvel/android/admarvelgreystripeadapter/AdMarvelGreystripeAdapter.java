/*
 * Connects the Greystripe SDK to the AdMarvel adapter framework. loadAd copies the publisher id
 * and test flag from the parsed ad XML into the AdMarvelAd. The request methods then use that
 * publisher id to start the shared GSSDK instance if none exists yet. Banner and interstitial
 * requests succeed only when that shared SDK reports an ad ready, and each request reports its
 * outcome through a listener wrapper made for it. initialize can start the SDK ahead of time from
 * the publisher id map, displayInterstitial shows the ready ad on an Activity, and the lifecycle
 * and cleanup hooks do nothing.
 */
package com.admarvel.android.admarvelgreystripeadapter;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.widget.LinearLayout;

import com.admarvel.android.ads.AdMarvelAd;
import com.admarvel.android.ads.AdMarvelAdapter;
import com.admarvel.android.ads.AdMarvelAdapterListener;
import com.admarvel.android.ads.AdMarvelInitializeListener;
import com.admarvel.android.ads.AdMarvelInterstitialAdapterListener;
import com.admarvel.android.ads.AdMarvelUtils;
import com.admarvel.android.ads.AdMarvelUtils.SDKAdNetwork;
import com.admarvel.android.ads.AdMarvelXMLElement;
import com.admarvel.android.ads.AdMarvelXMLReader;
import com.greystripe.android.sdk.BannerView;
import com.greystripe.android.sdk.GSSDK;

import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

public class AdMarvelGreystripeAdapter extends AdMarvelAdapter {

    /**
     * Replaced on each banner request; it forwards Greystripe banner callbacks to the AdMarvel
     * listener for that request's ad.
     */
    private InternalGreystripeListener internalGreystripeListener;
    private InternalGreystripeInterstitialListener internalGreystripeInterstitialListener;

    public AdMarvelGreystripeAdapter() {
    }

    @Override
    public String getAdapterVersion() {
        return Version.ADAPTER_VERSION;
    }

    @Override
    protected String getAdnetworkSDKVersionInfo() {
        // Example with the constants here: "admarvel_version: 2.3.0; greystripe_sdk_version:
        // 1.6.1; date: N/A".
        return "admarvel_version: " + Version.ADAPTER_VERSION + "; greystripe_sdk_version: " + getAdNetworkSDKVersion() + "; date: " + getAdNetworkSDKDate();
    }


    private String getAdNetworkSDKVersion() {
        return "1.6.1";
    }

    private String getAdNetworkSDKDate() {
        return "N/A";
    }

    @Override
    protected AdMarvelAd loadAd(AdMarvelAd adMarvelAd, AdMarvelXMLReader adMarvelXMLReader) {

        AdMarvelXMLElement adXMLElement = adMarvelXMLReader.getParsedXMLData();

        // A missing or empty pubid marks the ad as an error with code 306, but parsing goes on, so
        // the test flag is still set and the same object is returned.
        String pubid = (String) adXMLElement.getAttributes().get("pubid");
        if (pubid != null && pubid.length() > 0) {
            adMarvelAd.setPubId(pubid);
        } else {
            adMarvelAd.setAdType(AdMarvelAd.AdType.ERROR);
            adMarvelAd.setErrorCode(306);
            adMarvelAd.setErrorReason("Missing SDK publisher id");
        }

        String test = (String) adXMLElement.getAttributes().get("test");
        // Only the text "true", in any letter case, turns test mode on; an absent or any other
        // value means false.
        if (test != null && test.equalsIgnoreCase("true")) {
            adMarvelAd.setTest(true);
        } else {
            adMarvelAd.setTest(false);
        }

        return adMarvelAd;
    }

    @Override
    protected View requestNewAd(AdMarvelAdapterListener adMarvelAdapterListener, Context context, AdMarvelAd adMarvelAd, Map<String, String> targetParams, int backgroundColor, int textFontColor) {

        internalGreystripeListener = new InternalGreystripeListener(adMarvelAdapterListener, adMarvelAd);
        BannerView view = new BannerView(context);

        // Reuses the process-wide SDK instance and initializes it with this ad's publisher id only
        // when none exists; an exception from initialize is swallowed and leaves gssdk null, so
        // the failure path below runs.
        GSSDK gssdk = GSSDK.getSharedInstance();
        try {
            if (gssdk == null) {
                gssdk = GSSDK.initialize(context, adMarvelAd.getPubId());
            }


        } catch (Exception e) {
        }


        // Both failure branches notify the AdMarvel listener synchronously and then return null,
        // so the caller gets no view.
        if (gssdk == null) {
            internalGreystripeListener.onFailedToReceiveAd(view);
            view = null;
        } else if (!gssdk.isAdReady()) {
            internalGreystripeListener.onFailedToReceiveAd(view);
            view = null;
        } else {
            // The banner gets a fixed 320 by 48 layout, and the listener is attached before
            // refresh so callbacks from that refresh reach the AdMarvel listener.
            view.setLayoutParams(new LinearLayout.LayoutParams(320, 48));
            view.addListener(internalGreystripeListener);
            view.refresh();
        }



        return view;

    }

    @Override
    protected void requestIntersitialNewAd(AdMarvelInterstitialAdapterListener adMarvelInterstitialAdapterListener, Context context, AdMarvelAd adMarvelAd, Map<String, String> targetParams, int backgroundColor, int textFontColor) {
        internalGreystripeInterstitialListener = new InternalGreystripeInterstitialListener(adMarvelInterstitialAdapterListener, adMarvelAd);

        // No ad is fetched here: success or failure is decided at once from whether the shared SDK
        // already has an ad ready, and it is reported synchronously through the interstitial
        // wrapper.
        GSSDK gssdk = GSSDK.getSharedInstance();
        try {
            if (gssdk == null) {
                gssdk = GSSDK.initialize(context, adMarvelAd.getPubId());
            }

        } catch (Exception e) {
        }


        if (gssdk == null) {
            internalGreystripeInterstitialListener.onFailedToReceiveAd();
        } else if (!gssdk.isAdReady()) {
            internalGreystripeInterstitialListener.onFailedToReceiveAd();
        } else {
            internalGreystripeInterstitialListener.onReceiveAd();
        }



    }

    @Override
    protected void initialize(Context context, Map<AdMarvelUtils.SDKAdNetwork, String> publisherIds,
                              AdMarvelInitializeListener listener) {
        try {
            if (publisherIds != null && publisherIds.size() > 0) {
                Set<Entry<SDKAdNetwork, String>> entrySet = publisherIds.entrySet();
                Iterator<Entry<SDKAdNetwork, String>> it = entrySet.iterator();

                while (it.hasNext()) {
                    Entry<SDKAdNetwork, String> entry = it.next();

                    // Map keys are unique, so there is at most one GREYSTRIPE entry and the
                    // listener is told of initialization at most once per call, even when the SDK
                    // was already running; a null key throws and is only logged.
                    if (entry.getKey().equals(SDKAdNetwork.GREYSTRIPE)) {
                        String pubId = entry.getValue();

                        GSSDK gssdk = GSSDK.getSharedInstance();
                        if (gssdk == null) {
                            GSSDK.initialize(context, pubId);
                        }
                        if (listener != null) {
                            listener.onInitialized(SDKAdNetwork.GREYSTRIPE);
                        }
                    }
                }
            }
        } catch (Exception exception) {
            Log.e("admarvel", Log.getStackTraceString(exception));
        }
    }

    @Override
    protected void uninitialize(Context context, Map<AdMarvelUtils.SDKAdNetwork, String> publisherIds) {

    }

    @Override
    protected void displayInterstitial(Context context, String pubId) {
        try {
            // Shows the ad only when the SDK exists, an ad is ready and the context is an
            // Activity; otherwise it returns silently, and pubId is not used.
            GSSDK gssdk = GSSDK.getSharedInstance();
            if (gssdk != null) {
                if (gssdk.isAdReady()) {
                    if (context instanceof Activity) {
                        gssdk.displayAd((Activity) context);
                    }
                }
            }
        } catch (Exception exception) {
            Log.e("admarvel", Log.getStackTraceString(exception));
        }



    }

    @Override
    protected void cleanupView(View view) {

    }

    @Override
    protected void resume(Context context, Map<AdMarvelUtils.SDKAdNetwork, String> publisherIds) {

    }

    @Override
    protected void pause(Context context, Map<AdMarvelUtils.SDKAdNetwork, String> publisherIds) {

    }
}
