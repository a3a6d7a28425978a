/*
 * Builds a Volley request that searches ringtones by tag, one page at a time, with the Gson base
 * class parsing the reply into BaseDTO<TonesResults>. The constructor puts the tag, limit and
 * offset into the URL and the analytics label, then starts the timer. After the parent parses a
 * reply, parseNetworkResponse sets a four-hour soft TTL on the cache entry and logs the elapsed
 * time under the endpoint, with a "cache/" prefix for cache hits.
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
import java.util.Locale;

public class TonesSearchByTag extends GsonRequest<BaseDTO<TonesResults>>{
	private static final String ENDPOINT = "ringtones/search-by-tag";
	/**
	 * Tag "pop", limit 25 and offset 50 format to ?bucket=ringtones&tag=pop&limit=25&offset=50.
	 */
	private static final String PARAMS = "?bucket=ringtones&tag=%s&limit=%d&offset=%d";
	
	private String analyticParams;

	public TonesSearchByTag(String query, int limit, int offset,
			Listener<BaseDTO<TonesResults>> listener,
			ErrorListener errorListener) {
		// Locale.US makes the %d fields print ASCII digits in the URL.
		super(MXRAppConfig.getInstance().getAPIRootURL(eMXRApiVersion.MXR_API_V2)
						+ ENDPOINT + String.format(Locale.US, PARAMS, query, limit, offset),
				new TypeToken<BaseDTO<TonesResults>>() {}.getType(),  
				MXRApiController.getDefaultHeaders(), listener, errorListener);
		
		// The label uses the same pattern and arguments as the URL query.
		analyticParams = String.format(PARAMS, query, limit, offset);
		
		// Called after the label is stored, so parseNetworkResponse can stop the timer and log
		// with the label.
		startTimer();
	}

	@Override
    protected Response<BaseDTO<TonesResults>> parseNetworkResponse(NetworkResponse response) {
        Response<BaseDTO<TonesResults>> jsonResponse = super.parseNetworkResponse(response);
        
        // Skipped when there is no response or no cache entry. Otherwise softTtl = now +
        // 14,400,000 ms (four hours).
        if (null != jsonResponse && null != jsonResponse.cacheEntry) { 
        	// Cached result stays fresh for four hours
        	jsonResponse.cacheEntry.softTtl = 
	            	System.currentTimeMillis() + (1000 * 60 * 60 * 4);
        }
        
        long duration = stopTimer();
        if (duration > 0) {
            // A positive duration is logged as "cache/ringtones/search-by-tag" on a cache hit, or
            // as the plain endpoint otherwise.
            String subpageName = cacheHit ? "cache/" + ENDPOINT : ENDPOINT;
            MXRGoogleAnalyticsMgr.getInstance().logTiming(MXRGoogleAnalyticsMgr.MXR_GA_API_PERFORMANCE_TIMING, duration, subpageName, analyticParams);
        }
        
        return jsonResponse;
    }
}
