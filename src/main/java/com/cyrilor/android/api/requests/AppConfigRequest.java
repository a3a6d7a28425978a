/*
 * Fetches the app configuration from the preauth config endpoint of the v2 API root and lets
 * Volley cache it. On a 200 response the parsed config is checked field by field, the first
 * missing piece is logged to analytics, and the cache entry's soft expiry is set from the config's
 * own valid_minutes. Each parse, from cache or network, then logs its elapsed time under the
 * endpoint path, with "cache/" in front for cache hits.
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

public class AppConfigRequest extends GsonRequest<BaseDTO<MXRAppConfig>> {

    private static final String ENDPOINT = "config/preauth/"; 

    public AppConfigRequest(Response.Listener<BaseDTO<MXRAppConfig>> listener, Response.ErrorListener errorListener) {
        super(MXRAppConfig.getInstance().getAPIRootURL(MXRAppConfig.eMXRApiVersion.MXR_API_V2)+ENDPOINT,
                new TypeToken<BaseDTO<MXRAppConfig>>() {}.getType(),
                MXRApiController.getDefaultHeaders(),
                listener,
                errorListener);

        // Caching is enabled so that the soft TTL set in parseNetworkResponse decides when the
        // config is fetched again.
        setShouldCache(true);
        // The timer started here is stopped in parseNetworkResponse, so the logged time runs from
        // construction to parsing.
        startTimer();

    }

    @Override
    protected Response<BaseDTO<MXRAppConfig>> parseNetworkResponse(NetworkResponse response)
    {
        Response<BaseDTO<MXRAppConfig>> res = super.parseNetworkResponse(response);

        if(response.statusCode == 200)
        {
            MXRAppConfig config = res.result.result;

            // Validation only logs; the response is returned unchanged whatever it finds.
            validateResponse(config);

            //override the ttl for cache with the config's valid time
            if (res != null && res.cacheEntry != null && config != null) {
                // For example, valid_minutes of 30 gives 30 * 60 * 1000 = 1,800,000 ms, so the
                // entry counts as fresh for half an hour from the time of parsing.
                res.cacheEntry.softTtl = System.currentTimeMillis() + (config.valid_minutes * 60 * 1000);
            }
        }

        long time = stopTimer();
        if(time > 0)
        {
            // Cache hits are logged as "cache/config/preauth/" so they can be told apart from
            // network timings.
            String path = cacheHit ? "cache/"+ENDPOINT : ENDPOINT;
            MXRGoogleAnalyticsMgr.getInstance().logTiming(MXRGoogleAnalyticsMgr.MXR_GA_API_PERFORMANCE_TIMING, time, path, null);
        }

        return res;
    }

    private void validateResponse(MXRAppConfig config) {

        String error = null;
        int id = 0;
        String extra = "";
        // The checks run in order and stop at the first failure, so at most one error is logged
        // per response; id and extra are always sent as 0 and "".
        if(config == null)
        {
            error = "MXRAppConfig is null";
        }
        //else if any check fail, log to Google Analytics
        else if(config.ringtone_tags == null || config.ringtone_tags.size() == 0)
        {
            error = "ringtone_tags is null or 0";
        }
        else if(config.station_tags == null || config.station_tags.size() == 0)
        {
            error = "station_tags is null or 0";
        }
        else if(config.ringtone_providers == null)
        {
            error = "ringtone_providers is null";
        }
        else if(config.ringtone_providers.m == null)
        {
            error = "ringtone_providers.m is null";
        }
        else if(config.ringtone_providers.m.api_root_url == null)
        {
            error = "ringtone_providers.m.api_root_url is null";
        }
        else if(config.ringtone_providers.m.search_root_url == null)
        {
            error = "ringtone_providers.m.search_root_url is null";
        }

        if(error != null)
        {
            MXRGoogleAnalyticsMgr.getInstance().logEvent(MXRGoogleAnalyticsMgr.MXR_GA_CATEGORY_API_RESPONSE_ERROR, error, extra, id);
        }




    }


}
