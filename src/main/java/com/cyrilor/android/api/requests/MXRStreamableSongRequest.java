/*
 * Asks the server for the next track of a station, with quality, skip and optional artist values
 * in the query, and times the call for analytics. Responses are never cached, and the request uses
 * a 25-second timeout with no retries.
 */
package com.cyrilor.android.api.requests;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.google.gson.reflect.TypeToken;
import com.cyrilor.android.analytics.MXRGoogleAnalyticsMgr;
import com.cyrilor.android.api.MXRApiController;
import com.cyrilor.android.api.dto.BaseDTO;
import com.cyrilor.android.api.dto.NextStationTrackResult;
import com.cyrilor.android.api.models.MXRAppConfig;
import com.cyrilor.android.volley.GsonRequest;
import java.util.Locale;

public class MXRStreamableSongRequest extends GsonRequest<BaseDTO<NextStationTrackResult>>{

	private static final String ENDPOINT = "media/get-next-station-track";
	private static final String PARAMS = "?station_id=%d&high_quality=%s&skip=%s";


	public MXRStreamableSongRequest(long station_id, long recommended_artist_id, boolean isHighQuality, 
			boolean userSkip, Response.Listener<BaseDTO<NextStationTrackResult>> listener,
			Response.ErrorListener errorListener) {
		super(MXRAppConfig.getInstance().getAPIRootURL(MXRAppConfig.eMXRApiVersion.MXR_API_V2) + ENDPOINT + 
				formatParams(station_id, recommended_artist_id, isHighQuality, userSkip),
				new TypeToken<BaseDTO<NextStationTrackResult>>(){}.getType(), 
				MXRApiController.getDefaultHeaders(), listener, errorListener);

		setShouldCache(false);

		// Installs the policy defined below in place of Volley's default.
		setRetryPolicy(getRetryPolicy());
		startTimer();
	}

	/**
	 * Locale.US keeps %d output as ASCII digits whatever the device locale. Station 42, high
	 * quality, no skip and artist 7 give
	 * "?station_id=42&high_quality=true&skip=false&artist_id=7". An artist id of 0 or below drops
	 * the artist_id part.
	 */
	private static final String formatParams(long station_id, long recommended_artist_id, boolean isHighQuality, 
			boolean userSkip){
		String url = String.format(Locale.US, PARAMS, station_id, 
				isHighQuality ? "true":"false",
						userSkip ? "true":"false");
		if(recommended_artist_id > 0){
			url +=  String.format(Locale.US, "&artist_id=%d", recommended_artist_id);
		}
		return url;
	}

	@Override
	protected Response<BaseDTO<NextStationTrackResult>> parseNetworkResponse(
			NetworkResponse response) {

		Response<BaseDTO<NextStationTrackResult>> parsedResponse = super.parseNetworkResponse(response);
		long duration = stopTimer();
		if (duration > 0) {
			// The label gets a "cache/" prefix when cacheHit is set, and no extra parameters are
			// logged.
			String label = cacheHit ? "cache/" + ENDPOINT : ENDPOINT;
			MXRGoogleAnalyticsMgr.getInstance().logTiming(MXRGoogleAnalyticsMgr.MXR_GA_API_PERFORMANCE_TIMING, duration, label, null);
		}
		return parsedResponse;
	}

	@Override
	public RetryPolicy getRetryPolicy() {
		// 25000 ms timeout, 0 retries and a backoff multiplier of 1.0, so a slow server fails the
		// request after a single attempt.
		return new DefaultRetryPolicy(25 * 1000, 
				0, 
				1.0f);
	}

}
