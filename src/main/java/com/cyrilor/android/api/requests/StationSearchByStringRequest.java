/*
 * Builds a Volley request that searches stations by free text, with the Gson base class parsing
 * the reply into BaseDTO<StationList>. The constructor puts the query into the URL, keeps the same
 * query string as the analytics label and starts the base timer. After the parent parses a reply,
 * parseNetworkResponse gives the cache entry a one-hour soft TTL and logs the elapsed time under
 * the endpoint name.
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

public class StationSearchByStringRequest extends GsonRequest<BaseDTO<StationList>>{
	private static final String ENDPOINT = "stations/search-by-string";
	/**
	 * The query is inserted as given; "rock" formats to ?bucket=stations&query=rock.
	 */
	private static final String PARAMS = "?bucket=stations&query=%s";

	private String analyticParams;
	
	public StationSearchByStringRequest(String query,
			Listener<BaseDTO<StationList>> listener,
			ErrorListener errorListener) {
		super(MXRAppConfig.getInstance().getAPIRootURL(eMXRApiVersion.MXR_API_V2)
				+ ENDPOINT + String.format(PARAMS, query),
				new TypeToken<BaseDTO<StationList>>() {}.getType(), 
				MXRApiController.getDefaultHeaders(), listener, errorListener);
		
		// Formatted with the same pattern and query as the URL, so the logged label matches the
		// request's query string.
		analyticParams = String.format(PARAMS, query);
		
		// Started after the label is stored; it is stopped in parseNetworkResponse.
		startTimer();
	}

	@Override
    protected Response<BaseDTO<StationList>> parseNetworkResponse(NetworkResponse response) {
        Response<BaseDTO<StationList>> jsonResponse = super.parseNetworkResponse(response);
        
        // A null response or missing cache entry skips the TTL change. Otherwise softTtl becomes
        // now plus 1000*60*60 = 3,600,000 ms.
        if (null != jsonResponse && null != jsonResponse.cacheEntry) { 
        	// Cached result stays fresh for one hour
        	jsonResponse.cacheEntry.softTtl = 
	            	System.currentTimeMillis() + (1000 * 60 * 60);
        }
        
        long duration = stopTimer();
        if (duration > 0) {
            // Cached replies are labelled "cache/stations/search-by-string", and network replies
            // are labelled by the bare endpoint.
            String subpageName = cacheHit ? "cache/" + ENDPOINT : ENDPOINT;
            MXRGoogleAnalyticsMgr.getInstance().logTiming(MXRGoogleAnalyticsMgr.MXR_GA_API_PERFORMANCE_TIMING, duration, subpageName, analyticParams);
        }
        
        return jsonResponse;
    }
}
