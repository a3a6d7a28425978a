/*
 * Fetches recommended stations with a caller-chosen per-slot limit, keeps the result fresh in
 * cache for one hour and logs the request timing.
 */
package com.cyrilor.android.api.requests;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.google.gson.reflect.TypeToken;
import com.cyrilor.android.analytics.MXRGoogleAnalyticsMgr;
import com.cyrilor.android.api.MXRApiController;
import com.cyrilor.android.api.dto.BaseDTO;
import com.cyrilor.android.api.dto.RecommendedStationList;
import com.cyrilor.android.api.models.MXRAppConfig;
import com.cyrilor.android.volley.GsonRequest;

public class RecommendedStationListRequest extends GsonRequest<BaseDTO<RecommendedStationList>> {

	/**
	 * The endpoint already holds the query up to "max_per_slot=", so the constructor appends only
	 * the number. A max_per_slot of 10 yields
	 * "stations/get-recommended?bucket=stations&max_per_slot=10".
	 */
	private static final String ENDPOINT = "stations/get-recommended?bucket=stations&max_per_slot=";
	public RecommendedStationListRequest(int max_per_slot, Response.Listener<BaseDTO<RecommendedStationList>> listener, Response.ErrorListener errorListener) {
		super(MXRAppConfig.getInstance().getAPIRootURL(MXRAppConfig.eMXRApiVersion.MXR_API_V2) + ENDPOINT + max_per_slot,
				new TypeToken<BaseDTO<RecommendedStationList>>(){}.getType(),
				MXRApiController.getDefaultHeaders(), listener, errorListener);
		
		
		startTimer();
	}
	
	@Override
	protected Response<BaseDTO<RecommendedStationList>> parseNetworkResponse(
			NetworkResponse response) {
		Response<BaseDTO<RecommendedStationList>> parsedResponse = super.parseNetworkResponse(response);
		
		if (parsedResponse != null && parsedResponse.cacheEntry != null){
			// 3600000 ms gives one hour of soft TTL.
			parsedResponse.cacheEntry.softTtl = System.currentTimeMillis() + 3600000L;
		}
		
		long duration = stopTimer();
		if (duration > 0) {
			// ENDPOINT ends in "max_per_slot=" with no number, so timings for different limits
			// share one label.
			String label = cacheHit ? "cache/" + ENDPOINT : ENDPOINT;
			MXRGoogleAnalyticsMgr.getInstance().logTiming(MXRGoogleAnalyticsMgr.MXR_GA_API_PERFORMANCE_TIMING, duration, label, null);
		}
		return parsedResponse;
	}		

}
