/*
 * Sends a POST with a JSON body asking the v2 API to clear tastes for chosen artists and tracks on
 * one station. The caller builds the request with the station id and adds ids through the add
 * methods. Volley then calls getBody, which serialises the lists with Gson and keeps that JSON as
 * the analytics label. parseNetworkResponse uses that label when it logs the timing.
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
import com.cyrilor.android.api.dto.PostBodyClearItemTastes;
import com.cyrilor.android.api.dto.TastesResult;
import com.cyrilor.android.api.models.MXRAppConfig;
import com.cyrilor.android.volley.GsonRequest;

import java.util.ArrayList;

public class ClearItemTastesRequest extends GsonRequest<BaseDTO<TastesResult>> {

    private static final String ENDPOINT = "stations/clear-item-tastes";

    /**
     * Both lists keep duplicates and insertion order, and they are read only when getBody runs, so
     * ids must be added before the request is queued.
     */
    private ArrayList<Long> artistIds = new ArrayList<Long>();
    private ArrayList<Long> trackIds = new ArrayList<Long>();
    private long mStationId;
    private String analyticsParams;

    public ClearItemTastesRequest(long stationId, Response.Listener<BaseDTO<TastesResult>> listener, Response.ErrorListener errorListener) {
        super(Method.POST,
                MXRAppConfig.getInstance().getAPIRootURL(MXRAppConfig.eMXRApiVersion.MXR_API_V2)+ENDPOINT,
                new TypeToken<BaseDTO<TastesResult>>() {}.getType(),
                MXRApiController.getDefaultHeaders(),
                listener,
                errorListener);

        mStationId = stationId;
        // Caching is off, so the TTL override below only takes effect if a cache entry comes back
        // anyway.
        setShouldCache(false);
        startTimer();
    }

    @Override
    protected Response<BaseDTO<TastesResult>> parseNetworkResponse(NetworkResponse response) {
        Response<BaseDTO<TastesResult>> res = super.parseNetworkResponse(response);

        //override the ttl for cache
        if (res != null && res.cacheEntry != null)
        {
            res.cacheEntry.softTtl = System.currentTimeMillis() + (1000 * 60 * 60 * 4); //4 hours
        }

        long time = stopTimer();
        if(time > 0)
        {
            String path = cacheHit ? "cache/"+ENDPOINT : ENDPOINT;
            MXRGoogleAnalyticsMgr.getInstance().logTiming(MXRGoogleAnalyticsMgr.MXR_GA_API_PERFORMANCE_TIMING, time, path, analyticsParams);
        }

        return res;
    }

    //POST body
    @Override
    public byte[] getBody() throws AuthFailureError
    {
        PostBodyClearItemTastes params = new PostBodyClearItemTastes();
        params.id = mStationId;
        params.artist_ids.addAll(artistIds);
        params.track_ids.addAll(trackIds);

        Gson gson = new Gson();

        // The JSON doubles as the analytics label; until getBody has run, analyticsParams is null.
        analyticsParams = gson.toJson(params);

        // getBytes() with no argument encodes using the platform default charset.
        return analyticsParams.getBytes();
    }

    public void addArtistId(long id)
    {
        artistIds.add(id);
    }

    public void addTrackId(long id)
    {
        trackIds.add(id);
    }

    /**
     * Passing null throws NullPointerException from ArrayList.addAll, and the same holds for
     * addTrackIds.
     */
    public void addArtistIds(ArrayList<Long> ids)
    {
        artistIds.addAll(ids);
    }

    public void addTrackIds(ArrayList<Long> ids)
    {
        trackIds.addAll(ids);
    }


}
