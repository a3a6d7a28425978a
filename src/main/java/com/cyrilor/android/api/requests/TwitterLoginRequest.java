/*
 * Builds a Gson-parsed request that logs a user in with a Twitter access token and secret, and
 * parses the reply into a BaseDTO wrapping a LoginResult. The constructor assembles the URL and
 * starts a timer. parseNetworkResponse parses through the superclass, sets the cache entry's soft
 * TTL to zero, then stops the timer and reports the elapsed time to analytics.
 */
package com.cyrilor.android.api.requests;

import android.net.Uri;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.google.gson.reflect.TypeToken;
import com.cyrilor.android.analytics.MXRGoogleAnalyticsMgr;
import com.cyrilor.android.api.MXRApiController;
import com.cyrilor.android.api.dto.BaseDTO;
import com.cyrilor.android.api.dto.LoginResult;
import com.cyrilor.android.api.models.MXRAppConfig;
import com.cyrilor.android.volley.GsonRequest;

/**
 * A custom request to login via twitter
 */
public class TwitterLoginRequest extends GsonRequest<BaseDTO<LoginResult>> {
    private static final String ENDPOINT = "auth/login";
    /**
     * The constructor fills both placeholders with URI-encoded values, so characters such as & or
     * = in a token cannot split the query string.
     */
    private static final String PARAMS = "?v=2&backend=twitter&access_token=%s&secret=%s";

    private String analyticParams;

    public TwitterLoginRequest(
            String token, String secret,
            Response.Listener<BaseDTO<LoginResult>> listener,
            Response.ErrorListener errorListener) {

        super(MXRAppConfig.getInstance().getAPIRootURL(MXRAppConfig.eMXRApiVersion.MXR_API_V2)
            + ENDPOINT + String.format(PARAMS, Uri.encode(token), Uri.encode(secret)),
            new TypeToken<BaseDTO<LoginResult>>(){}.getType(),
            MXRApiController.getDefaultHeaders(),
            listener,
            errorListener);

        // credentials are masked so they never reach the analytics backend
        analyticParams = String.format(PARAMS, "<redacted>", "<redacted>");

        this.setShouldCache(true);

        // Paired with stopTimer in parseNetworkResponse, so the span that gets reported starts
        // when this request object is built.
        startTimer();
    }

    @Override
    protected Response<BaseDTO<LoginResult>> parseNetworkResponse(
            NetworkResponse response) {

        Response<BaseDTO<LoginResult>> parsedResponse = super.parseNetworkResponse(response);

        if (parsedResponse != null && parsedResponse.cacheEntry != null) {
            /*
             * Forcing soft TTL == 0, no matter what CacheDispatcher sets as the soft TTL based on the server
             * response to this request, so a cached login response is always refreshed.
             */
            parsedResponse.cacheEntry.softTtl = 0;
        }

        long timeSpent = stopTimer();
        if (timeSpent > 0) {
            // cacheHit is not set in this class; when it is true, the timing is filed under a path
            // with a cache/ prefix, so cached and network logins are reported separately.
            String path = cacheHit ? "cache/"+ENDPOINT : ENDPOINT;
            MXRGoogleAnalyticsMgr.getInstance().logTiming(MXRGoogleAnalyticsMgr.MXR_GA_API_PERFORMANCE_TIMING, timeSpent, path, analyticParams);
        }

        return parsedResponse;
    }
}
