/*
 * Calls the logout endpoint with no parameters and caching turned off, then logs how long the call
 * took, timed from construction until the response is parsed.
 */
package com.cyrilor.android.api.requests;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.google.gson.reflect.TypeToken;
import com.cyrilor.android.analytics.MXRGoogleAnalyticsMgr;
import com.cyrilor.android.api.MXRApiController;
import com.cyrilor.android.api.dto.BaseDTO;
import com.cyrilor.android.api.models.MXRAppConfig;
import com.cyrilor.android.volley.GsonRequest;

public class LogoutRequest extends GsonRequest<BaseDTO<Object>>{

	private static final String ENDPOINT = "auth/logout";

	public LogoutRequest(Response.Listener<BaseDTO<Object>> listener,
			Response.ErrorListener errorListener) {
		super(MXRAppConfig.getInstance().getAPIRootURL(MXRAppConfig.eMXRApiVersion.MXR_API_V2) + ENDPOINT,
				new TypeToken<BaseDTO<Object>>(){}.getType(),
				MXRApiController.getDefaultHeaders(),listener, errorListener);
		
		setShouldCache(false);
		startTimer();
	}
	
	@Override
	protected Response<BaseDTO<Object>> parseNetworkResponse(
			NetworkResponse response) {
		Response<BaseDTO<Object>> parsedResponse = super.parseNetworkResponse(response);
		
		if (parsedResponse != null && parsedResponse.cacheEntry != null){
			// Caching is off for this request, so this branch only matters if a cache entry is
			// produced anyway; such an entry is due for refresh immediately.
			parsedResponse.cacheEntry.softTtl = 0;
		}
		
		long duration = stopTimer();
		if (duration > 0) {
			// The label here is always plain ENDPOINT with no "cache/" prefix, and no extra
			// parameters are sent.
			MXRGoogleAnalyticsMgr.getInstance().logTiming(MXRGoogleAnalyticsMgr.MXR_GA_API_PERFORMANCE_TIMING, duration, ENDPOINT, null);
		}
		return parsedResponse;
	}

}
