package com.cyrilor.android.volley;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.cyrilor.android.analytics.MXRGoogleAnalyticsMgr;
import com.cyrilor.android.events.APIErrorEvent;
import com.cyrilor.android.utils.BusProvider;

/**
 * basic error response posts the error on the event bus and logs it to
 * analytics
 */
public class MXRErrorListener implements Response.ErrorListener {

    /**
     * Name given to the constructor. It tags both the bus event and the analytics event, and
     * subclasses branch on it.
     */
    protected final String endpoint;

    public MXRErrorListener(String eventName) {
        this.endpoint = eventName;
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        // The analytics label is getLocalizedMessage, so an MXRVolleyError reports its user-facing
        // text.
        BusProvider.getInstance().post(new APIErrorEvent(volleyError, endpoint));

        // Major failures, log to GA
        MXRGoogleAnalyticsMgr.getInstance().logEvent(MXRGoogleAnalyticsMgr.MXR_GA_CATEGORY_API_RESPONSE_ERROR,
                volleyError.getLocalizedMessage(), endpoint, 0);
    }

}
