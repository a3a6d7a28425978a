/*
 * Builds a Volley request for track suggestions by artist id, with paging and an optional filter,
 * and the Gson base class parses the reply into BaseDTO<TracksByArtistId>. The URL's query string
 * comes from the static formatParams, which also stores that string in a static field.
 * parseNetworkResponse reads that field as the analytics label after setting a four-hour soft TTL
 * and stopping the timer.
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
import com.cyrilor.android.api.dto.TracksByArtistId;
import com.cyrilor.android.api.models.MXRAppConfig;
import com.cyrilor.android.api.models.MXRAppConfig.eMXRApiVersion;
import com.cyrilor.android.volley.GsonRequest;
import java.util.Locale;

public class TracksByArtistIdRequest extends GsonRequest<BaseDTO<TracksByArtistId>> {
	/**
	 * The trailing "?" means formatParams returns pairs without a leading question mark.
	 */
	private static final String ENDPOINT = "tracks/suggest-for-artist-id?";

    /**
     * Holds the string most recently built by formatParams; parseNetworkResponse logs it as the
     * parameters.
     */
    private static String parameters;
	
	public TracksByArtistIdRequest(long id, int limit, int offset, String filter,
			Listener<BaseDTO<TracksByArtistId>> listener,
			ErrorListener errorListener) {
		// The parameters are built inside the super(...) call, where no instance exists yet, so
		// formatParams has to be static.
		super(MXRAppConfig.getInstance().getAPIRootURL(eMXRApiVersion.MXR_API_V2)
					+ ENDPOINT + formatParams(id, limit, offset, filter), 
				new TypeToken<BaseDTO<TracksByArtistId>>() {}.getType(),
				MXRApiController.getDefaultHeaders(), listener, errorListener);
		startTimer();
	}
	
	/**
	 * id 7, limit 20, offset 0 and a null filter give id=7&bucket=all_tracks&limit=20&offset=0. A
	 * non-null filter "live" appends &filter=live.
	 */
	private static String formatParams(long id, int limit, int offset, String filter) {
	    parameters = String.format(Locale.US, "id=%d&bucket=all_tracks&limit=%d&offset=%d", id, limit, offset);
	    if (filter != null) {
	        parameters = parameters + "&filter=" + filter;
	    }
        return parameters;
    }
	
	@Override
	protected Response<BaseDTO<TracksByArtistId>> parseNetworkResponse(
			NetworkResponse response) {
		Response<BaseDTO<TracksByArtistId>> jsonResponse = super.parseNetworkResponse(response);
        
        // Both null checks guard the TTL write. The entry stays fresh for 1000*60*60*4 =
        // 14,400,000 ms.
        if (null != jsonResponse && null != jsonResponse.cacheEntry) {
        	// Cached result stays fresh for four hours
        	jsonResponse.cacheEntry.softTtl = 
        			System.currentTimeMillis() + (1000 * 60 * 60 * 4);
        }
        
        long duration = stopTimer();
        if (duration > 0) {
            // On a cache hit the label is "cache/tracks/suggest-for-artist-id?", trailing "?"
            // included.
            String subpageName = cacheHit ? "cache/" + ENDPOINT : ENDPOINT;
            MXRGoogleAnalyticsMgr.getInstance().logTiming(MXRGoogleAnalyticsMgr.MXR_GA_API_PERFORMANCE_TIMING, duration, subpageName, parameters);
        }
        
        return jsonResponse;
	}
}
