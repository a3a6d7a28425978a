/*
 * Builds a Volley request that reads tracks from a caller-built query string, with the Gson base
 * class parsing the reply into BaseDTO<TrackList>. The constructor appends the string to the
 * endpoint, keeps it as the analytics label and starts the timer. parseNetworkResponse sets a
 * one-hour soft TTL on the cached reply, then logs the elapsed time under the endpoint.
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
import com.cyrilor.android.api.dto.TrackList;
import com.cyrilor.android.api.models.MXRAppConfig;
import com.cyrilor.android.api.models.MXRAppConfig.eMXRApiVersion;
import com.cyrilor.android.volley.GsonRequest;

public class TracksRequest extends GsonRequest<BaseDTO<TrackList>> {
	/**
	 * Already ends with "?", so ids must be the query pairs without a leading question mark.
	 */
	private static final String ENDPOINT = "tracks/read?";
    private String analyticsParams;
	
	public TracksRequest(String ids, Listener<BaseDTO<TrackList>> listener,
			ErrorListener errorListener) {
		// ids is appended verbatim; the caller is responsible for its whole content.
		super(MXRAppConfig.getInstance().getAPIRootURL(eMXRApiVersion.MXR_API_V2)
					+ ENDPOINT + ids,
				new TypeToken<BaseDTO<TrackList>>() {}.getType(),
				MXRApiController.getDefaultHeaders(), listener, errorListener );
		
		// The same string appended to the URL is reused as the analytics label.
		analyticsParams = ids;
		
		// Starts timing after the label is set, and parseNetworkResponse stops it.
		startTimer();
	}

	@Override
	protected Response<BaseDTO<TrackList>> parseNetworkResponse(NetworkResponse response) {
	    Response<BaseDTO<TrackList>> jsonResponse  = super.parseNetworkResponse(response);
	    
	    // Only runs when the parsed response and its cache entry are both present; softTtl becomes
	    // now + 3,600,000 ms.
	    if (null != jsonResponse && null != jsonResponse.cacheEntry) { 
        	// Cached result stays fresh for one hour
        	jsonResponse.cacheEntry.softTtl = 
	            	System.currentTimeMillis() + (1000 * 60 * 60);
        }
	    
	    long duration = stopTimer();
	    if (duration > 0) {
	        // The name includes the trailing "?", so cache hits log as "cache/tracks/read?".
	        String subpageName = cacheHit ? "cache/" + ENDPOINT : ENDPOINT;
            MXRGoogleAnalyticsMgr.getInstance().logTiming(MXRGoogleAnalyticsMgr.MXR_GA_API_PERFORMANCE_TIMING, duration, subpageName, analyticsParams);
	    }
	    
	    return jsonResponse;
	}
}
