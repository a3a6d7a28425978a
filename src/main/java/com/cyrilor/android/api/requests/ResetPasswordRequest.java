/*
 * Asks the server to send a password reset for an email, URL-encoding the address into the query.
 * Nothing is cached, and the timing is logged with the unformatted query template, so the address
 * itself stays out of analytics.
 */
package com.cyrilor.android.api.requests;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.google.gson.reflect.TypeToken;
import com.cyrilor.android.analytics.MXRGoogleAnalyticsMgr;
import com.cyrilor.android.api.MXRApiController;
import com.cyrilor.android.api.dto.BaseDTO;
import com.cyrilor.android.api.models.MXRAppConfig;
import com.cyrilor.android.volley.GsonRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class ResetPasswordRequest extends GsonRequest<BaseDTO<Object>> {
	private static final String ENDPOINT = "auth/reset-password";
	private static final String PARAMS = "?email=%s";
	/**
	 * This stays the raw "?email=%s" template and is never formatted with the email.
	 */
	private String analyticParams = PARAMS;
	public ResetPasswordRequest(String email, Response.Listener<BaseDTO<Object>> listener,
			Response.ErrorListener errorListener) {
		super(MXRAppConfig.getInstance().getAPIRootURL(MXRAppConfig.eMXRApiVersion.MXR_API_V2) + ENDPOINT + 
				String.format(PARAMS, encodeParam(email)),
				new TypeToken<BaseDTO<Object>>(){}.getType(), MXRApiController.getDefaultHeaders(),
				listener, errorListener);

		setShouldCache(false);
		startTimer();
	}

	// Query-encodes the value so characters like '+' or '&' reach the server intact.
	private static String encodeParam(String value) {
		if (value == null) {
			// A null email comes back as null, and String.format then writes it as the text "null"
			// in the query.
			return null;
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform must support UTF-8, so this fallback to the raw value is not
			// expected to run.
			return value;
		}
	}
	
	@Override
	protected Response<BaseDTO<Object>> parseNetworkResponse(
			NetworkResponse response) {
		
		Response<BaseDTO<Object>> parsedResponse = super.parseNetworkResponse(response);

		long duration = stopTimer();
		if (duration > 0) {
			String label = cacheHit ? "cache/" + ENDPOINT : ENDPOINT;
			MXRGoogleAnalyticsMgr.getInstance().logTiming(MXRGoogleAnalyticsMgr.MXR_GA_API_PERFORMANCE_TIMING, duration, label, analyticParams);
		}
		return parsedResponse;
	}		
	
}
