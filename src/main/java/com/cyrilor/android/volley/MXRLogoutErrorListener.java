package com.cyrilor.android.volley;

import com.android.volley.VolleyError;
import com.cyrilor.android.analytics.MXRGoogleAnalyticsMgr;
import com.cyrilor.android.auth.MXRLoginSessionManager;
import com.cyrilor.android.events.LogoutRequestCompleteEvent;
import com.cyrilor.android.events.UserLoggedOutEvent;
import com.cyrilor.android.utils.BusProvider;

/**
 * error handler for logout requests, an authentication required error logs the
 * user out on the client side
 */
public class MXRLogoutErrorListener extends MXRErrorListener {

    public MXRLogoutErrorListener() {
        super("logout");
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {

        // Decides only the bus post. Analytics logs the error in every case.
        boolean sendErrorMessage = true;

        if (volleyError instanceof MXRVolleyError) {
            MXRVolleyError error = (MXRVolleyError) volleyError;

            // log out the user from client side even if there's no logged in
            // user id returned
            if (error.error.error_code == MXRVolleyError.MXR_API_ERROR_AUTHENTICATION_REQUIRED) {
                // Credentials are cleared before UserLoggedOutEvent is posted.
                MXRLoginSessionManager.clearUserProfileAndCredentials();
                sendErrorMessage = false;
                // announce the logout, as no other event reports it in this case
                BusProvider.getInstance().post(new UserLoggedOutEvent());
            }
        }

        // The endpoint is always logout for this class, so the error is never posted to the bus
        // and LogoutRequestCompleteEvent is always sent.
        if (endpoint.equals("logout")) {
            sendErrorMessage = false;
            BusProvider.getInstance().post(new LogoutRequestCompleteEvent());
        }

        if (sendErrorMessage) {
            super.onErrorResponse(volleyError);
        } else {
            // still log the error to analytics
            MXRGoogleAnalyticsMgr.getInstance().logEvent(MXRGoogleAnalyticsMgr.MXR_GA_CATEGORY_API_RESPONSE_ERROR,
                    volleyError.getLocalizedMessage(), endpoint, 0);
        }
    }

}
