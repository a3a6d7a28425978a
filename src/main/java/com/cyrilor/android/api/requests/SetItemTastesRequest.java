/*
 * Posts a station's artist and track likes and bans as a JSON body. Callers create the request
 * with the station id, fill the id lists through the add methods, and then queue it. getBody
 * copies the lists into a PostBodySetItemTastes at send time, serializes it with Gson and keeps
 * that JSON as the analytics string. parseNetworkResponse logs the timing from construction to
 * parse, with that JSON attached.
 */
package com.cyrilor.android.api.requests;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cyrilor.android.analytics.MXRGoogleAnalyticsMgr;
import com.cyrilor.android.api.MXRApiController;
import com.cyrilor.android.api.dto.BaseDTO;
import com.cyrilor.android.api.dto.PostBodySetItemTastes;
import com.cyrilor.android.api.dto.TastesResult;
import com.cyrilor.android.api.models.MXRAppConfig;
import com.cyrilor.android.volley.GsonRequest;

import java.util.ArrayList;

public class SetItemTastesRequest extends GsonRequest<BaseDTO<TastesResult>> {
	private static final String ENDPOINT = "stations/set-item-tastes";

	private long mStationId;

	/**
	 * This is null until getBody runs, and it then holds the exact JSON that was sent.
	 */
	private String analyticsParams;
	
	/**
	 * The lists allow duplicates, so an id added twice is sent twice.
	 */
	private ArrayList<Long> fanArtistIds = new ArrayList<Long>();
	private ArrayList<Long> addArtistIds = new ArrayList<Long>();
	private ArrayList<Long> banArtistIds = new ArrayList<Long>();

	private ArrayList<Long> fanTrackIds = new ArrayList<Long>();
	private ArrayList<Long> addTrackIds = new ArrayList<Long>();
	private ArrayList<Long> banTrackIds = new ArrayList<Long>();
	
	public SetItemTastesRequest(long station_id, Response.Listener<BaseDTO<TastesResult>> listener,
			Response.ErrorListener errorListener) {

		// The URL has no query; the station id travels in the POST body instead.
		super(Method.POST, MXRAppConfig.getInstance().getAPIRootURL(MXRAppConfig.eMXRApiVersion.MXR_API_V2) + ENDPOINT,
				new TypeToken<BaseDTO<TastesResult>>(){}.getType(), MXRApiController.getDefaultHeaders(),
				listener, errorListener);

		mStationId = station_id;
		
		setShouldCache(false);
		
		startTimer();

	}

	@Override
	protected Response<BaseDTO<TastesResult>> parseNetworkResponse(
			NetworkResponse response) {

		Response<BaseDTO<TastesResult>> parsedResponse = super.parseNetworkResponse(response);

		if (parsedResponse != null && parsedResponse.cacheEntry != null){
			parsedResponse.cacheEntry.softTtl = System.currentTimeMillis() + 14400000L;
		}

		long duration = stopTimer();
		if (duration > 0) {
			// The label gets a "cache/" prefix when cacheHit is set.
			String label = cacheHit ? "cache/" + ENDPOINT : ENDPOINT;
			MXRGoogleAnalyticsMgr.getInstance().logTiming(MXRGoogleAnalyticsMgr.MXR_GA_API_PERFORMANCE_TIMING, duration, label, analyticsParams);
		}
		return parsedResponse;

	}

	@Override
	public byte[] getBody() throws AuthFailureError{
		// A fresh body is built on each call, so the bytes reflect the lists at that moment. Ids
		// added after the body has been read are not sent.
		PostBodySetItemTastes postBody = new PostBodySetItemTastes();
		postBody.id = mStationId;
		
		postBody.tastes.artist_ids.fan.addAll(fanArtistIds);
		postBody.tastes.artist_ids.add.addAll(addArtistIds);
		postBody.tastes.artist_ids.ban.addAll(banArtistIds);
		
		postBody.tastes.track_ids.fan.addAll(fanTrackIds);
		postBody.tastes.track_ids.add.addAll(addTrackIds);
		postBody.tastes.track_ids.ban.addAll(banTrackIds);
		analyticsParams = new Gson().toJson(postBody);
		// The bytes returned are the same JSON string that is stored for analytics.
		return analyticsParams.getBytes();
	}
	
	public void addFanArtistId(long fan_artist_id){
		fanArtistIds.add(fan_artist_id);
	}
	
	public void addBanArtistId(long ban_artist_id){
		banArtistIds.add(ban_artist_id);
	}
	
	public void addFanTrackId(long fan_track_id){
		fanTrackIds.add(fan_track_id);
	}
	
	public void addBanTrackId(long ban_track_id){
		banTrackIds.add(ban_track_id);
	}

	/**
	 * Passing a null list makes ArrayList.addAll throw a NullPointerException; the same holds for
	 * the other bulk adders.
	 */
	public void addFanTrackIds(ArrayList<Long> fanTrackids) {
		fanTrackIds.addAll(fanTrackids);
	}
	
	public void addBanTrackIds(ArrayList<Long> banTrackids) {
		banTrackIds.addAll(banTrackids);
	}

	public void addFanArtistIds(ArrayList<Long> fanArtistids) {
		fanArtistIds.addAll(fanArtistids);
	}
	
	public void addBanArtistIds(ArrayList<Long> banArtistids) {
		banArtistIds.addAll(banArtistids);
	}

}
