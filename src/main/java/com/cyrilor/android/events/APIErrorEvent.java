/*
 * Event pairing a Volley request failure with the endpoint string it is reported for.
 */
package com.cyrilor.android.events;

import com.android.volley.VolleyError;

public class APIErrorEvent {
	
	public final VolleyError error;
	public final String endpoint;
	
	public APIErrorEvent(VolleyError error, String endpoint) {
		super();
		this.error = error;
		this.endpoint = endpoint;
	}

}
