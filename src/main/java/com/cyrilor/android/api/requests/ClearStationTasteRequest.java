/*
 * Asks the v2 API to clear the taste profile of one station, with the station id in the query
 * string. The body is read as a RawString rather than a JSON model, nothing is cached, and the
 * parse step only logs timing.
 */
package com.cyrilor.android.api.requests;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.cyrilor.android.analytics.MXRGoogleAnalyticsMgr;
import com.cyrilor.android.api.MXRApiController;
import com.cyrilor.android.api.models.MXRAppConfig;
import com.cyrilor.android.volley.GsonRequest;
import com.cyrilor.android.volley.RawString;

public class ClearStationTasteRequest extends GsonRequest<RawString> {

    private static final String ENDPOINT = "profiles/station-tastes/clear-taste";
    private static final String PARAMS = "?id=%s";
    private String analyticParams;

    public ClearStationTasteRequest(long stationId, Response.Listener<RawString> listener, Response.ErrorListener errorListener) {

        // A station id of 42 gives "...clear-taste?id=42"; %s formats the long as its decimal
        // digits.
        super(MXRAppConfig.getInstance().getAPIRootURL(MXRAppConfig.eMXRApiVersion.MXR_API_V2)+ENDPOINT+ String.format(PARAMS,stationId),
                RawString.class,
                MXRApiController.getDefaultHeaders(),
                listener,
                errorListener);

        analyticParams = String.format(PARAMS,stationId);
        // Not cached, so each clear reaches the server instead of being answered from a stored
        // copy.
        setShouldCache(false);
        startTimer();
    }

    @Override
    protected Response<RawString> parseNetworkResponse(NetworkResponse response) {
        Response<RawString> res = super.parseNetworkResponse(response);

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
