/*
 * Fetches recommended ringtones with a fixed query of 25 per slot, caches the result with a
 * four-hour soft TTL and logs the timing.
 */
package com.cyrilor.android.api.requests;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.google.gson.reflect.TypeToken;
import com.cyrilor.android.analytics.MXRGoogleAnalyticsMgr;
import com.cyrilor.android.api.MXRApiController;
import com.cyrilor.android.api.dto.BaseDTO;
import com.cyrilor.android.api.dto.RecommendedToneList;
import com.cyrilor.android.api.models.MXRAppConfig;
import com.cyrilor.android.volley.GsonRequest;

public class RecommendedToneListRequest extends GsonRequest<BaseDTO<RecommendedToneList>> {

	//TODO Use max_per_slot param when creating request object.
	private static final String ENDPOINT = "ringtones/get-recommended";
	
	private static final String PARAMS = "?max_per_slot=25&bucket=ringtones";
	
	public RecommendedToneListRequest(Response.Listener<BaseDTO<RecommendedToneList>> listener, 
			Response.ErrorListener errorListener) {
		super(MXRAppConfig.getInstance().getAPIRootURL(MXRAppConfig.eMXRApiVersion.MXR_API_V2) + ENDPOINT +
				PARAMS,
				new TypeToken<BaseDTO<RecommendedToneList>>(){}.getType(),
				MXRApiController.getDefaultHeaders(), listener, errorListener);

		startTimer();
	}

	@Override
	protected Response<BaseDTO<RecommendedToneList>> parseNetworkResponse(
			NetworkResponse response) {

		Response<BaseDTO<RecommendedToneList>> parsedResponse = super.parseNetworkResponse(response);

		if (parsedResponse != null && parsedResponse.cacheEntry != null){
			// 14400000 ms is four hours.
			parsedResponse.cacheEntry.softTtl = System.currentTimeMillis() +  14400000L;
		}

		long duration = stopTimer();
		if (duration > 0) {
			// The label carries the fixed query,
			// "ringtones/get-recommended?max_per_slot=25&bucket=ringtones", with "cache/" in front
			// on a cache hit. No separate parameters are passed.
			String label = cacheHit ? "cache/" + ENDPOINT + PARAMS : ENDPOINT + 
					PARAMS;
			MXRGoogleAnalyticsMgr.getInstance().logTiming(MXRGoogleAnalyticsMgr.MXR_GA_API_PERFORMANCE_TIMING, duration, label, null);
		}
		return parsedResponse;
	}
}
