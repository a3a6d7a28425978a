/*
 * Builds a Volley request that fetches ringtones for an external profile id and namespace, one
 * page at a time, with the Gson base class parsing the reply into BaseDTO<TonesResults>. The
 * constructor formats the id, namespace, limit and offset into the URL and the analytics label,
 * then starts the timer. parseNetworkResponse sets a one-hour soft TTL and logs timing.
 * ToneSearchByAuthorCacheRequest extends this class unchanged apart from its cache hooks.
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

public class ToneSearchByAuthorRequest extends GsonRequest<BaseDTO<TonesResults>>{
	private static final String ENDPOINT = "ringtones/get-for-ext-profile-id";
	/**
	 * uid=5, namespace "ns", limit 20 and offset 40 format to
	 * ?bucket=ringtones&id=5&namespace=ns&limit=20&offset=40.
	 */
	private static final String PARAMS = "?bucket=ringtones&id=%s&namespace=%s&limit=%d&offset=%d";
	
	private String analyticParams;

	public ToneSearchByAuthorRequest(long uid, String namespace, int limit, int offset,
			Listener<BaseDTO<TonesResults>> listener, ErrorListener errorListener) {
		// Locale.US makes %d write ASCII digits whatever the device locale is.
		super(MXRAppConfig.getInstance().getAPIRootURL(eMXRApiVersion.MXR_API_V2)
						+ ENDPOINT + String.format(Locale.US, PARAMS, uid, namespace, limit, offset),
				new TypeToken<BaseDTO<TonesResults>>() {}.getType(),
				MXRApiController.getDefaultHeaders(), listener, errorListener);
		
		// Built from the same pattern and values as the URL, so the label names the page that was
		// timed.
		analyticParams = String.format(PARAMS, uid, namespace, limit, offset);
		
		startTimer();
	}

	@Override
    protected Response<BaseDTO<TonesResults>> parseNetworkResponse(NetworkResponse response) {
        Response<BaseDTO<TonesResults>> jsonResponse = super.parseNetworkResponse(response);
        
        // A null response or missing cache entry leaves caching untouched. Otherwise softTtl is
        // one hour (3,600,000 ms) ahead.
        if (null != jsonResponse && null != jsonResponse.cacheEntry) { 
        	// Cached result stays fresh for one hour
        	jsonResponse.cacheEntry.softTtl = 
	            	System.currentTimeMillis() + (1000 * 60 * 60);
        }
        
        long duration = stopTimer();
        if (duration > 0) {
            // When cacheHit is set, the label is "cache/ringtones/get-for-ext-profile-id";
            // otherwise it is the bare endpoint.
            String subpageName = cacheHit ? "cache/" + ENDPOINT : ENDPOINT;
            MXRGoogleAnalyticsMgr.getInstance().logTiming(MXRGoogleAnalyticsMgr.MXR_GA_API_PERFORMANCE_TIMING, duration, subpageName, analyticParams);
        }
        
        return jsonResponse;
    }
}
