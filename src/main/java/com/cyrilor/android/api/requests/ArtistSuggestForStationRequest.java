/*
 * Requests recommended artists for a station from the v2 API, paged by limit and offset. The
 * response is cached with a four-hour soft expiry, and each parse logs its timing with the query
 * string as the label.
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
import java.util.Locale;

public class ArtistSuggestForStationRequest extends GsonRequest<BaseDTO<ArtistList>> {

    private static final String ENDPOINT = "stations/get-recommended-artist-ids";
    private static final String PARAMS = "?id=%d&limit=%d&offset=%d&bucket=artists";
    private String analyticParams;

    public ArtistSuggestForStationRequest(long stationId, int limit, int offset, Response.Listener<BaseDTO<ArtistList>> listener, Response.ErrorListener errorListener) {
        // With stationId 42, limit 20 and offset 0, the query becomes
        // "?id=42&limit=20&offset=0&bucket=artists"; Locale.US keeps the digits in ASCII.
        super(MXRAppConfig.getInstance().getAPIRootURL(MXRAppConfig.eMXRApiVersion.MXR_API_V2)+ENDPOINT+ String.format(Locale.US, PARAMS,stationId,limit,offset),
                new TypeToken<BaseDTO<ArtistList>>() {}.getType(),
                MXRApiController.getDefaultHeaders(),
                listener,
                errorListener);

        // Only the query part is kept for analytics, not the root URL.
        analyticParams = String.format(PARAMS,stationId,limit,offset);
        startTimer();
    }

    @Override
    protected Response<BaseDTO<ArtistList>> parseNetworkResponse(NetworkResponse response) {
        Response<BaseDTO<ArtistList>> res = super.parseNetworkResponse(response);

        //override the ttl for cache
        if (res != null && res.cacheEntry != null)
        {
            // 1000 * 60 * 60 * 4 = 14,400,000 ms, after which the cached entry counts as needing a
            // refresh.
            res.cacheEntry.softTtl = System.currentTimeMillis() + (1000 * 60 * 60 * 4); //4 hours
        }

        long time = stopTimer();
        if(time > 0)
        {
            // Cache hits get a "cache/" prefix so their timings stay separate from network calls.
            String path = cacheHit ? "cache/"+ENDPOINT : ENDPOINT;
            MXRGoogleAnalyticsMgr.getInstance().logTiming(MXRGoogleAnalyticsMgr.MXR_GA_API_PERFORMANCE_TIMING, time, path, analyticParams);
        }

        return res;
    }

}
