/*
 * Sends a Google access token to the login endpoint and times the exchange for analytics. The
 * token travels in the URL query, while the analytics string comes from the same format filled
 * with an empty token. The response may be cached, but parsing zeroes its soft TTL, so any stored
 * entry counts as needing a refresh at once.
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

public class GooglePlusLoginRequest extends GsonRequest<BaseDTO<LoginResult>> {

	private static final String ENDPOINT = "auth/login";
	private static final String PARAMS = "?v=2&backend=google-oauth2&access_token=%s";
	
	private String analyticParams;
	
	public GooglePlusLoginRequest(String googleAccessToken, Response.Listener<BaseDTO<LoginResult>> listener,
			Response.ErrorListener errorListener) {
		
		super(MXRAppConfig.getInstance().getAPIRootURL(MXRAppConfig.eMXRApiVersion.MXR_API_V2) + ENDPOINT + 
				String.format(PARAMS, googleAccessToken),
				new TypeToken<BaseDTO<LoginResult>>(){}.getType(), MXRApiController.getDefaultHeaders(),
				listener, errorListener);
		
		// The access token is kept out of the analytics data.
		analyticParams = String.format(PARAMS, "");
		
		setShouldCache(true);
		startTimer();
	}

	@Override
	protected Response<BaseDTO<LoginResult>> parseNetworkResponse(
			NetworkResponse response) {

		Response<BaseDTO<LoginResult>> parsedResponse = super.parseNetworkResponse(response);

		if (parsedResponse != null && parsedResponse.cacheEntry != null){
			// A soft TTL of 0 is already in the past, so Volley goes back to the network after
			// delivering any cached login result.
			parsedResponse.cacheEntry.softTtl = 0;
		}

		long duration = stopTimer();
		if (duration > 0) {
			// The label is "cache/auth/login" on a cache hit and "auth/login" otherwise.
			String label = cacheHit ? "cache/" + ENDPOINT : ENDPOINT;
			MXRGoogleAnalyticsMgr.getInstance().logTiming(MXRGoogleAnalyticsMgr.MXR_GA_API_PERFORMANCE_TIMING, duration, label, analyticParams);
		}
		return parsedResponse;
	}

	
}
