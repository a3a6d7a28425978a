/*
 * Logs in with a Facebook access token sent in the query string of the v2 login endpoint. The
 * response is cached but stale on arrival, and timing is logged with the token replaced by
 * "redacted".
 */
package com.cyrilor.android.api.requests;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.google.gson.reflect.TypeToken;
import com.cyrilor.android.analytics.MXRGoogleAnalyticsMgr;
import com.cyrilor.android.api.MXRApiController;
import com.cyrilor.android.api.dto.BaseDTO;
import com.cyrilor.android.api.dto.LoginResult;
import com.cyrilor.android.api.models.MXRAppConfig;
import com.cyrilor.android.volley.GsonRequest;

public class FacebookLoginRequest extends GsonRequest<BaseDTO<LoginResult>> {

    private static final String ENDPOINT = "auth/login";
    private static final String PARAMS = "?v=2&backend=facebook&access_token=%s";
    private String analyticParams;

    public FacebookLoginRequest(String facebookToken, Response.Listener<BaseDTO<LoginResult>> listener, Response.ErrorListener errorListener) {

        // With token "abc", the query is "?v=2&backend=facebook&access_token=abc"; the token is
        // part of the URL, so each token yields a different request URL.
        super(MXRAppConfig.getInstance().getAPIRootURL(MXRAppConfig.eMXRApiVersion.MXR_API_V2)+ENDPOINT+ String.format(PARAMS,facebookToken),
                new TypeToken<BaseDTO<LoginResult>>() {}.getType(),
                MXRApiController.getDefaultHeaders(),
                listener,
                errorListener);

        //keep the access token out of analytics
        analyticParams = String.format(PARAMS,"redacted");
        // Caching is enabled, but the zero soft TTL set on parse means a stored login always
        // counts as needing a refresh.
        setShouldCache(true);
        startTimer();
    }

    @Override
    protected Response<BaseDTO<LoginResult>> parseNetworkResponse(NetworkResponse response) {
        Response<BaseDTO<LoginResult>> res = super.parseNetworkResponse(response);

        if (res != null && res.cacheEntry != null)
        {
            res.cacheEntry.softTtl = 0; //cached entry always needs a refresh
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
