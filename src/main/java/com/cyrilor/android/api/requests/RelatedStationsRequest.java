/*
 * Requests up to 50 stations related to a given one, keeps a four-hour soft TTL on the cached
 * result and logs the timing with the query, station id included, as extra analytics data.
 */
package com.cyrilor.android.api.requests;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.google.gson.reflect.TypeToken;
import com.cyrilor.android.analytics.MXRGoogleAnalyticsMgr;
import com.cyrilor.android.api.MXRApiController;
import com.cyrilor.android.api.dto.BaseDTO;
import com.cyrilor.android.api.dto.StationList;
import com.cyrilor.android.api.models.MXRAppConfig;
import com.cyrilor.android.volley.GsonRequest;

public class RelatedStationsRequest extends GsonRequest<BaseDTO<StationList>> {

	private static final String ENDPOINT = "stations/get-related";
	/**
	 * %s prints the long id in decimal, so station 42 gives "?id=42&bucket=stations&limit=50".
	 */
	private static final String PARAMS = "?id=%s&bucket=stations&limit=50";
	
	private String analyticsParams;
	
	public RelatedStationsRequest(long stationId, Response.Listener<BaseDTO<StationList>> listener, Response.ErrorListener errorListener) {
		super(MXRAppConfig.getInstance().getAPIRootURL(MXRAppConfig.eMXRApiVersion.MXR_API_V2) + ENDPOINT + 
				String.format(PARAMS, stationId), new TypeToken<BaseDTO<StationList>>(){}.getType(), MXRApiController.getDefaultHeaders(),
				listener, errorListener);
		
		// This is the same query as the URL, minus the API root.
		analyticsParams = String.format(PARAMS, stationId);
		
		startTimer();
	}
	
	@Override
	protected Response<BaseDTO<StationList>> parseNetworkResponse(
			NetworkResponse response) {
		Response<BaseDTO<StationList>> parsedResponse = super.parseNetworkResponse(response);
		
		if (parsedResponse != null && parsedResponse.cacheEntry != null){
			// 14400000 ms is four hours from parse time.
			parsedResponse.cacheEntry.softTtl = System.currentTimeMillis() + 14400000L;
		}
		long duration = stopTimer();
		if (duration > 0) {
			String label = cacheHit ? "cache/" + ENDPOINT : ENDPOINT;
			MXRGoogleAnalyticsMgr.getInstance().logTiming(MXRGoogleAnalyticsMgr.MXR_GA_API_PERFORMANCE_TIMING, duration, label, analyticsParams);
		}
		return parsedResponse;
	}

}
