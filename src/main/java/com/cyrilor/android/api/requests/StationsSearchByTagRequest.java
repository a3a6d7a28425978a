/*
 * Builds a Volley request that searches stations by tag, with the Gson base class parsing the
 * reply into BaseDTO<StationList>. The tag goes into the URL and also into a stored analytics
 * label, and the timer starts at construction. parseNetworkResponse lets the parent parse, sets a
 * four-hour soft TTL on the cache entry, then stops the timer and logs the duration.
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

public class StationsSearchByTagRequest extends GsonRequest<BaseDTO<StationList>>{
	private static final String ENDPOINT = "stations/search-by-tag";
	/**
	 * The tag is inserted as given; "jazz" formats to ?bucket=stations&tag=jazz.
	 */
	private static final String PARAMS = "?bucket=stations&tag=%s";

	private String analyticParams;
	
	public StationsSearchByTagRequest(String query,
			Listener<BaseDTO<StationList>> listener,
			ErrorListener errorListener) {
		super(MXRAppConfig.getInstance().getAPIRootURL(eMXRApiVersion.MXR_API_V2)
				+ ENDPOINT + String.format(PARAMS, query),
				new TypeToken<BaseDTO<StationList>>() {}.getType(), 
				MXRApiController.getDefaultHeaders(), listener, errorListener);
		
		// The same formatted string as in the URL, kept so parseNetworkResponse can report which
		// tag was timed.
		analyticParams = String.format(PARAMS, query);
		
		// Runs after the label is set, and stopTimer in parseNetworkResponse ends the measured
		// span.
		startTimer();
	}

	@Override
    protected Response<BaseDTO<StationList>> parseNetworkResponse(NetworkResponse response) {
        Response<BaseDTO<StationList>> jsonResponse = super.parseNetworkResponse(response);
        
        // The TTL is four times longer than in the station read and string search requests:
        // 1000*60*60*4 = 14,400,000 ms, added to the current time.
        if (null != jsonResponse && null != jsonResponse.cacheEntry) { 
        	// Cached result stays fresh for four hours
        	jsonResponse.cacheEntry.softTtl = 
	            	System.currentTimeMillis() + (1000 * 60 * 60 * 4);
        }
        
        long duration = stopTimer();
        // A non-positive duration is not logged. When cacheHit is set, the label becomes
        // "cache/stations/search-by-tag".
        if (duration > 0) {
            String subpageName = cacheHit ? "cache/" + ENDPOINT : ENDPOINT;
            MXRGoogleAnalyticsMgr.getInstance().logTiming(MXRGoogleAnalyticsMgr.MXR_GA_API_PERFORMANCE_TIMING, duration, subpageName, analyticParams);
        }
        
        return jsonResponse;
    }
}
