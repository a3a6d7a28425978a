/*
 * Creates an email account through the v2 login endpoint, with create=true in the query string.
 * Email and password go as POST parameters from getParams rather than in the URL. The response is
 * never cached, and parsing logs timing labelled with the fixed query string.
 */
package com.cyrilor.android.api.requests;

import com.android.volley.AuthFailureError;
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

public class EmailCreateAccountRequest extends GsonRequest<BaseDTO<LoginResult>> {

    private static final String ENDPOINT = "auth/login";
    private static final String PARAMS = "?v=2&backend=email&access_token=1&create=true";
    private String analyticParams;

    private HashMap<String,String> emailAuthParams;

    public EmailCreateAccountRequest(String emailAddress,String password, Response.Listener<BaseDTO<LoginResult>> listener, Response.ErrorListener errorListener) {
        super(Method.POST,
                MXRAppConfig.getInstance().getAPIRootURL(MXRAppConfig.eMXRApiVersion.MXR_API_V2)+ENDPOINT+ PARAMS,
                new TypeToken<BaseDTO<LoginResult>>() {}.getType(),
                MXRApiController.getDefaultHeaders(),
                listener,
                errorListener);
        // The map is built once here, and getParams returns the same instance on every call.
        emailAuthParams = new HashMap<String,String>();
        emailAuthParams.put("email",emailAddress);
        emailAuthParams.put("password",password);

        // Only the constant query string is logged, so the email and password stay out of
        // analytics.
        analyticParams = PARAMS;
        // Not cached, so a repeated create always reaches the server.
        setShouldCache(false);
        startTimer();
    }

    @Override
    protected Map<String, String> getParams() throws AuthFailureError {
        return emailAuthParams;
    }

    @Override
    protected Response<BaseDTO<LoginResult>> parseNetworkResponse(NetworkResponse response) {
        Response<BaseDTO<LoginResult>> res = super.parseNetworkResponse(response);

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
