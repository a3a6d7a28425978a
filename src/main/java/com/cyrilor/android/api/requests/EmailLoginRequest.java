package com.cyrilor.android.api.requests;

import com.android.volley.AuthFailureError;
import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.google.gson.reflect.TypeToken;
import com.cyrilor.android.analytics.MXRGoogleAnalyticsMgr;
import com.cyrilor.android.api.MXRApiController;
import com.cyrilor.android.api.dto.BaseDTO;
import com.cyrilor.android.api.dto.LoginResult;
import com.cyrilor.android.api.models.MXRAppConfig;
import com.cyrilor.android.volley.GsonRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * Logs in with email and password by POST to the v2 login endpoint, sending the credentials as
 * parameters from getParams. The response is cached but marked stale at once. invalidateCache lets
 * other code expire that entry by rebuilding the same URL.
 */
public class EmailLoginRequest extends GsonRequest<BaseDTO<LoginResult>> {

    private static final String ENDPOINT = "auth/login";
    private static final String PARAMS = "?v=2&backend=email&access_token=1";
    private String analyticParams;

    private HashMap<String,String> emailAuthParams;

    public EmailLoginRequest(String emailAddress,String password, Response.Listener<BaseDTO<LoginResult>> listener, Response.ErrorListener errorListener) {
        super(Method.POST,
                MXRAppConfig.getInstance().getAPIRootURL(MXRAppConfig.eMXRApiVersion.MXR_API_V2)+ ENDPOINT+ PARAMS,
                new TypeToken<BaseDTO<LoginResult>>() {}.getType(),
                MXRApiController.getDefaultHeaders(),
                listener,
                errorListener);
        emailAuthParams = new HashMap<String,String>();
        emailAuthParams.put("email",emailAddress);
        emailAuthParams.put("password",password);

        analyticParams = PARAMS;
        // Caching is on, but the soft TTL of 0 set in parseNetworkResponse marks the stored login
        // as stale right away, so a cached copy is never treated as fresh.
        setShouldCache(true);
        startTimer();
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        // The same map built in the constructor is returned on every call.
        return emailAuthParams;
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
            String path = cacheHit ? "cache/"+ENDPOINT : ENDPOINT;
            MXRGoogleAnalyticsMgr.getInstance().logTiming(MXRGoogleAnalyticsMgr.MXR_GA_API_PERFORMANCE_TIMING, time, path, analyticParams);
        }

        return res;
    }

    /**
     * In Volley's Cache.invalidate, fullExpire true expires the entry outright and false only
     * marks it for refresh.
     */
    public static void invalidateCache(Cache cache, boolean fullExpire)
    {
        cache.invalidate(getRequestUrl(), fullExpire);
    }

    private static String getRequestUrl()
    {
        // Must stay identical to the URL built in the constructor, or invalidateCache names a
        // different entry and misses the stored login.
        return MXRAppConfig.getInstance().getAPIRootURL(MXRAppConfig.eMXRApiVersion.MXR_API_V2) + ENDPOINT+ PARAMS;
    }

}
