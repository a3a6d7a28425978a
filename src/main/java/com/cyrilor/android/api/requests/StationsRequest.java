/*
 * Builds a Volley request that reads stations using a caller-built query string, with the Gson
 * base class parsing the reply into BaseDTO<StationList>. The constructor appends the parameters
 * and starts the timer. parseNetworkResponse then sets a one-hour soft TTL and logs timing with no
 * parameter label.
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

public class StationsRequest extends GsonRequest<BaseDTO<StationList>>{
	/**
	 * Ends with "?", so callers pass only the key=value pairs and no leading question mark.
	 */
	private static final String ENDPOINT = "stations/read?";

	public StationsRequest(String params,
			Listener<BaseDTO<StationList>> listener,
			ErrorListener errorListener) {
		// params is appended verbatim, so the caller must supply the whole query after the "?".
		super(MXRAppConfig.getInstance().getAPIRootURL(eMXRApiVersion.MXR_API_V2)
				+ ENDPOINT + params,
				new TypeToken<BaseDTO<StationList>>() {}.getType(), 
				MXRApiController.getDefaultHeaders(), listener, errorListener);
		
		startTimer();
	}
	
	@Override
    protected Response<BaseDTO<StationList>> parseNetworkResponse(NetworkResponse response) {
        Response<BaseDTO<StationList>> jsonResponse = super.parseNetworkResponse(response);
        
        // The soft TTL is set only when both the response and its cache entry exist; it lands one
        // hour (3,600,000 ms) past now.
        if (null != jsonResponse && null != jsonResponse.cacheEntry) { 
        	// Cached result stays fresh for one hour
        	jsonResponse.cacheEntry.softTtl = 
	            	System.currentTimeMillis() + (1000 * 60 * 60);
        }
        
        long duration = stopTimer();
        if (duration > 0) {
            // The subpage name keeps the trailing "?" of ENDPOINT, for example
            // "cache/stations/read?" on a cache hit.
            String subpageName = cacheHit ? "cache/" + ENDPOINT : ENDPOINT;
            // Passes null for the parameters, since this class keeps no analytics label.
            MXRGoogleAnalyticsMgr.getInstance().logTiming(MXRGoogleAnalyticsMgr.MXR_GA_API_PERFORMANCE_TIMING, duration, subpageName, null);
        }
        
        return jsonResponse;
    }
}
