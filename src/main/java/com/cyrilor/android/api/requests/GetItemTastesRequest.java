/*
 * Builds a request for a station's taste data, choosing the query by login state, and times it
 * from construction to parsing for analytics. The constructor assembles the URL and a matching
 * analytics string from the same format, then starts the timer. parseNetworkResponse lets the
 * parent parse, stretches the cache entry's soft expiry, stops the timer and logs the timing.
 * invalidateCache lets callers drop the cached copy stored under this request's URL.
 */
package com.cyrilor.android.api.requests;

import com.android.volley.Cache;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.google.gson.reflect.TypeToken;
import com.cyrilor.android.analytics.MXRGoogleAnalyticsMgr;
import com.cyrilor.android.api.MXRApiController;
import com.cyrilor.android.api.dto.BaseDTO;
import com.cyrilor.android.api.dto.TastesResult;
import com.cyrilor.android.api.models.MXRAppConfig;
import com.cyrilor.android.volley.GsonRequest;

public class GetItemTastesRequest extends GsonRequest<BaseDTO<TastesResult>> {

	private static final String ENDPOINT = "stations/get-item-tastes";
	/**
	 * Logged-in users also get the user_tastes bucket. For station 42 the query starts
	 * "?id=42&bucket=station_tastes&bucket=user_tastes" and then BUCKET_PARAMS follows; logged-out
	 * users get no user_tastes bucket.
	 */
	private static final String PARAMS = "?id=%s&bucket=station_tastes&bucket=user_tastes";
	private static final String PARAMS_NOT_LOGGED_IN = "?id=%s&bucket=station_tastes";
	private static final String BUCKET_PARAMS = "&bucket=artists&bucket=tracks&bucket=track_artists&prefetch_limit=100";
	private String analyticsParams;
	
	public GetItemTastesRequest(long stationId, boolean isLoggedIn, Response.Listener<BaseDTO<TastesResult>> listener, Response.ErrorListener errorListener) {
		
		super(MXRAppConfig.getInstance().getAPIRootURL(MXRAppConfig.eMXRApiVersion.MXR_API_V2) + ENDPOINT + 
				String.format(isLoggedIn ? PARAMS:PARAMS_NOT_LOGGED_IN, stationId) + BUCKET_PARAMS,
				new TypeToken<BaseDTO<TastesResult>>(){}.getType(), MXRApiController.getDefaultHeaders(), listener, errorListener);
		
		// This is the URL's query part without the API root, so the timing log names the station
		// and buckets but not the host.
		analyticsParams = String.format(isLoggedIn ? PARAMS:PARAMS_NOT_LOGGED_IN, stationId) + BUCKET_PARAMS;
		
		startTimer();
	}
	
	public void invalidateCache(Cache mCache, boolean isFullInvalidate) {
		// Marks the cached entry as stale; a full invalidate also expires it completely.
		mCache.invalidate(getUrl(), isFullInvalidate);
	}
	
	@Override
	protected Response<BaseDTO<TastesResult>> parseNetworkResponse(
			NetworkResponse response) {
		Response<BaseDTO<TastesResult>> parsedResponse = super.parseNetworkResponse(response);
		
		if (parsedResponse != null && parsedResponse.cacheEntry != null){
			// 14400000 ms is four hours from parse time; after that Volley treats the entry as
			// needing a refresh from the network.
			parsedResponse.cacheEntry.softTtl = System.currentTimeMillis() + 14400000L;
		}
		
		long duration = stopTimer();
		if (duration > 0) {
			// Only positive durations are logged, and the label gets a "cache/" prefix when
			// cacheHit is set.
			String label = cacheHit ? "cache/" + ENDPOINT : ENDPOINT;
			MXRGoogleAnalyticsMgr.getInstance().logTiming(MXRGoogleAnalyticsMgr.MXR_GA_API_PERFORMANCE_TIMING, duration, label, analyticsParams);
		}
		
		return parsedResponse;
	}

}
