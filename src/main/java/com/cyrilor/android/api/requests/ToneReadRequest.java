/*
 * Builds a Volley request that reads ringtones from a caller-supplied query string, with the Gson
 * base class parsing the reply into BaseDTO<TonesResults>. The constructor appends the string
 * after "?", keeps it as the analytics label and starts the timer. parseNetworkResponse sets a
 * one-hour soft TTL on the parsed cache entry and logs timing under the endpoint name.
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
import com.cyrilor.android.api.dto.TonesResults;
import com.cyrilor.android.api.models.MXRAppConfig;
import com.cyrilor.android.api.models.MXRAppConfig.eMXRApiVersion;
import com.cyrilor.android.volley.GsonRequest;

public class ToneReadRequest extends GsonRequest<BaseDTO<TonesResults>>{
	private static final String ENDPOINT = "ringtones/read";
	private String analyticParams;

	public ToneReadRequest(String ids, 
			Listener<BaseDTO<TonesResults>> listener,
			ErrorListener errorListener) {
		// The endpoint has no trailing "?", so one is added here; ids must be the complete query
		// string after it.
		super(MXRAppConfig.getInstance().getAPIRootURL(eMXRApiVersion.MXR_API_V2) 
				+ ENDPOINT + "?" + ids,
				new TypeToken<BaseDTO<TonesResults>>() {}.getType(),
				MXRApiController.getDefaultHeaders(), listener, errorListener);
		
		// The raw query string doubles as the analytics label, unchanged.
		analyticParams = ids;
		
		// Timing starts only once the label is stored, and parseNetworkResponse stops it.
		startTimer();
	}

	@Override
    protected Response<BaseDTO<TonesResults>> parseNetworkResponse(NetworkResponse response) {
        Response<BaseDTO<TonesResults>> jsonResponse = super.parseNetworkResponse(response);
        
        // Skipped when either the response or its cache entry is null. Otherwise softTtl = now +
        // 3,600,000 ms.
        if (null != jsonResponse && null != jsonResponse.cacheEntry) { 
        	// Cached result stays fresh for one hour
        	jsonResponse.cacheEntry.softTtl = 
	            	System.currentTimeMillis() + (1000 * 60 * 60);
        }
        
        long duration = stopTimer();
        if (duration > 0) {
            // Prefixes "cache/" to the endpoint when cacheHit is set, giving
            // "cache/ringtones/read".
            String subpageName = cacheHit ? "cache/" + ENDPOINT : ENDPOINT;
            MXRGoogleAnalyticsMgr.getInstance().logTiming(MXRGoogleAnalyticsMgr.MXR_GA_API_PERFORMANCE_TIMING, duration, subpageName, analyticParams);
        }
        
        return jsonResponse;
    }
}
