/*
 * Builds a Volley request for term suggestions from the ringtone search URL given by MXRAppConfig.
 * The query is appended as the terms.prefix value, and the reply is handed to the base class as
 * RawString. The class overrides nothing, so it sets no custom soft TTL and no timing.
 */
package com.cyrilor.android.api.requests;

import com.android.volley.Response.ErrorListener;
import com.android.volley.Response.Listener;
import com.cyrilor.android.api.MXRApiController;
import com.cyrilor.android.api.models.MXRAppConfig;
import com.cyrilor.android.volley.GsonRequest;
import com.cyrilor.android.volley.RawString;

public class ToneSearchSuggestionRequest extends GsonRequest<RawString>{

	public ToneSearchSuggestionRequest(String query,
			Listener<RawString> listener, ErrorListener errorListener) {
		// The query is concatenated as given after terms.prefix=; "ro" yields
		// ...terms?terms=true&terms.prefix=ro.
		super(MXRAppConfig.getInstance().getRingtoneSolrSearchURL()
				+ "terms?terms=true&terms.prefix=" + query, RawString.class, 
				MXRApiController.getDefaultHeaders(), listener, errorListener);
	}
}
