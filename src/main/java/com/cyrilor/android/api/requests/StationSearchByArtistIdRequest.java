/*
 * Builds a Volley request that looks up stations by a numeric artist id, with the Gson base class
 * parsing the reply into BaseDTO<StationList>. The constructor assembles the URL, keeps the same
 * query string as an analytics label and starts the base timer. Later, parseNetworkResponse lets
 * the parent parse, extends the soft TTL of the cache entry, then stops the timer and reports the
 * elapsed time.
 */
package com.cyrilor.android.api.requests;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.google.gson.reflect.TypeToken;
import com.cyrilor.android.analytics.MXRGoogleAnalyticsMgr;
import com.cyrilor.android.api.MXRApiController;
import com.cyrilor.android.api.dto.BaseDTO;
import com.cyrilor.android.api.dto.StationList;
import com.cyrilor.android.api.models.MXRAppConfig;
import com.cyrilor.android.api.models.MXRAppConfig.eMXRApiVersion;
import com.cyrilor.android.volley.GsonRequest;

public class StationSearchByArtistIdRequest extends GsonRequest<BaseDTO<StationList>>{
	private static final String ENDPOINT = "stations/search-by-artist-id";
	/**
	 * Shared by the URL and the analytics label; id 42 formats to ?id=42&bucket=stations.
	 */
	private static final String PARAMS = "?id=%s&bucket=stations";
	private String analyticParams;
	
	public StationSearchByArtistIdRequest(long id,
			Listener<BaseDTO<StationList>> listener,
			ErrorListener errorListener) {
		// The URL is the API v2 root, then the endpoint, then the formatted query string.
		super(MXRAppConfig.getInstance().getAPIRootURL(eMXRApiVersion.MXR_API_V2) + ENDPOINT + String.format(PARAMS, id), 
				new TypeToken<BaseDTO<StationList>>(){}.getType(), 
				MXRApiController.getDefaultHeaders(), 
				listener, 
				errorListener);
		
		analyticParams = String.format(PARAMS, id);
		
		// The timer starts last, after the label is set, and parseNetworkResponse stops it.
		startTimer();
	}
	
	@Override
    protected Response<BaseDTO<StationList>> parseNetworkResponse(NetworkResponse response) {
        Response<BaseDTO<StationList>> jsonResponse = super.parseNetworkResponse(response);
        
        // Guards against a null response or a missing cache entry. The new softTtl is now plus
        // 3,600,000 ms.
        if (null != jsonResponse && null != jsonResponse.cacheEntry) { 
        	// Cached result stays fresh for one hour
        	jsonResponse.cacheEntry.softTtl = 
	            	System.currentTimeMillis() + (1000 * 60 * 60);
        }
        
        long duration = stopTimer();
        // Timing is logged only for positive durations. The label gets a "cache/" prefix when
        // cacheHit is set, so cached replies are reported apart from network ones.
        if (duration > 0) {
            String subpageName = cacheHit ? "cache/" + ENDPOINT : ENDPOINT;
            MXRGoogleAnalyticsMgr.getInstance().logTiming(MXRGoogleAnalyticsMgr.MXR_GA_API_PERFORMANCE_TIMING, duration, subpageName, analyticParams);
        }
        
        return jsonResponse;
    }
}
