/*
 * Reads artists by id from the v2 API, caches the result with a one-hour soft expiry, and logs
 * each parse's timing labelled with the id string.
 */
package com.cyrilor.android.api.requests;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.google.gson.reflect.TypeToken;
import com.cyrilor.android.analytics.MXRGoogleAnalyticsMgr;
import com.cyrilor.android.api.MXRApiController;
import com.cyrilor.android.api.dto.ArtistList;
import com.cyrilor.android.api.dto.BaseDTO;
import com.cyrilor.android.api.models.MXRAppConfig;
import com.cyrilor.android.volley.GsonRequest;

public class ArtistsRequest extends GsonRequest<BaseDTO<ArtistList>> {

    private static final String ENDPOINT = "artists/read?";
    private String analyticsParams;

    public ArtistsRequest(String artistIds, Response.Listener<BaseDTO<ArtistList>> listener, Response.ErrorListener errorListener) {
        // artistIds is appended straight after "artists/read?", so it must already be in
        // query-string form.
        super(MXRAppConfig.getInstance().getAPIRootURL(MXRAppConfig.eMXRApiVersion.MXR_API_V2)+ENDPOINT+artistIds,
                new TypeToken<BaseDTO<ArtistList>>() {}.getType(),
                MXRApiController.getDefaultHeaders(),
                listener,
                errorListener);

        // The same id string that went into the URL becomes the analytics label.
        analyticsParams = artistIds;
        startTimer();
    }

    @Override
    protected Response<BaseDTO<ArtistList>> parseNetworkResponse(NetworkResponse response) {
        Response<BaseDTO<ArtistList>> res = super.parseNetworkResponse(response);

        //override the ttl for cache
        if (res != null && res.cacheEntry != null)
        {
            // 1000 * 60 * 60 = 3,600,000 ms, one hour from the moment of parsing.
            res.cacheEntry.softTtl = System.currentTimeMillis() + (1000 * 60 * 60); //1 hour
        }

        long time = stopTimer();
        if(time > 0)
        {
            // Cache hits are logged under "cache/artists/read?" so their timings stay separate
            // from network calls.
            String path = cacheHit ? "cache/"+ENDPOINT : ENDPOINT;
            MXRGoogleAnalyticsMgr.getInstance().logTiming(MXRGoogleAnalyticsMgr.MXR_GA_API_PERFORMANCE_TIMING, time, path, analyticsParams);
        }

        return res;
    }

}
