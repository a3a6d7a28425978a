/*
 * Sends a station id to the station-taste endpoint and receives the reply as a RawString rather
 * than a DTO. Caching is off, and the response timing is logged with the "?id=" query as extra
 * data.
 */
package com.cyrilor.android.api.requests;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.cyrilor.android.analytics.MXRGoogleAnalyticsMgr;
import com.cyrilor.android.api.MXRApiController;
import com.cyrilor.android.api.models.MXRAppConfig;
import com.cyrilor.android.volley.GsonRequest;
import com.cyrilor.android.volley.RawString;

public class SetStationTasteRequest extends GsonRequest<RawString> {

	private static final String ENDPOINT = "profiles/station-tastes/set-taste";
	private static final String PARAMS = "?id=%s";
	
	private String analyticParams;
	
	public SetStationTasteRequest(long stationId, Response.Listener<RawString> listener, Response.ErrorListener errorListener) {
		// The id goes in the query, so station 42 gives "profiles/station-tastes/set-taste?id=42"
		// after the API root.
		super(MXRAppConfig.getInstance().getAPIRootURL(MXRAppConfig.eMXRApiVersion.MXR_API_V2) + ENDPOINT +
				String.format(PARAMS, stationId),
				RawString.class, MXRApiController.getDefaultHeaders(),
				listener, errorListener);
		
		analyticParams = String.format(PARAMS, stationId);
		setShouldCache(false);
		startTimer();
	}
	
	@Override
	protected Response<RawString> parseNetworkResponse(
			NetworkResponse response) {

		Response<RawString> parsedResponse = super.parseNetworkResponse(response);
		
		long duration = stopTimer();
		if (duration > 0) {
			// The label gets a "cache/" prefix when cacheHit is set.
			String label = cacheHit ? "cache/" + ENDPOINT : ENDPOINT;
			MXRGoogleAnalyticsMgr.getInstance().logTiming(MXRGoogleAnalyticsMgr.MXR_GA_API_PERFORMANCE_TIMING, duration, label, analyticParams);
		}
		
		return parsedResponse;
	}

	
}
