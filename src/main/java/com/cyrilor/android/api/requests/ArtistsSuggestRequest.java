/*
 * Searches artists by text on the v2 API, paged by limit and offset. The result stays fresh in the
 * cache for an hour, and the timing of each parse is logged with the query string as the label.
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

public class ArtistsSuggestRequest extends GsonRequest<BaseDTO<ArtistList>> {

    private static final String ENDPOINT = "artists/search-by-string";
    private static final String PARAMS = "?query=%s&limit=%d&offset=%d&bucket=artists";
    private String analyticParams;

    public ArtistsSuggestRequest(String artistSearch, int limit, int offset, Response.Listener<BaseDTO<ArtistList>> listener, Response.ErrorListener errorListener) {
        // For "abba", limit 10 and offset 0, the URL ends with
        // "artists/search-by-string?query=abba&limit=10&offset=0&bucket=artists", and the search
        // text goes in as given.
        super(MXRAppConfig.getInstance().getAPIRootURL(MXRAppConfig.eMXRApiVersion.MXR_API_V2)+ENDPOINT+ String.format(Locale.US, PARAMS,artistSearch,limit,offset),
                new TypeToken<BaseDTO<ArtistList>>() {}.getType(),
                MXRApiController.getDefaultHeaders(),
                listener,
                errorListener);

        // The analytics label repeats the query string without the API root.
        analyticParams = String.format(PARAMS,artistSearch,limit,offset);
        startTimer();
    }

    @Override
    protected Response<BaseDTO<ArtistList>> parseNetworkResponse(NetworkResponse response) {
        Response<BaseDTO<ArtistList>> res = super.parseNetworkResponse(response);

        //override the ttl for cache
        if (res != null && res.cacheEntry != null)
        {
            // 1000 * 60 * 60 = 3,600,000 ms, so a repeated search within the hour is served as
            // fresh from the cache.
            res.cacheEntry.softTtl = System.currentTimeMillis() + (1000 * 60 * 60); //1 hour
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
