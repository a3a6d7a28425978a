package com.cyrilor.android.volley;

import com.android.volley.VolleyError;
import com.cyrilor.android.MXRApplication;
import com.cyrilor.android.api.requests.EmailLoginRequest;
import com.cyrilor.android.auth.MXRLoginSessionManager;

/**
 * error response for login requests, will clear stale auth tokens if the log in
 * failed
 */
public class MXRLoginErrorListener extends MXRErrorListener {

    public MXRLoginErrorListener() {
        super("login");
    }

    @Override
    public void onErrorResponse(VolleyError volleyError) {
        if (volleyError instanceof MXRVolleyError) {
            MXRVolleyError error = (MXRVolleyError) volleyError;
            
            // Only these three codes clear the credentials and cached login. Any other API error,
            // or an error that is not an MXRVolleyError, keeps them.
            if (error.error.error_code == MXRVolleyError.MXR_API_ACCESS_DENIED ||
                    error.error.error_code == MXRVolleyError.MXR_API_EMAIL_AUTH_USER_NOT_AUTHENTICATED ||
                    error.error.error_code == MXRVolleyError.MXR_API_EMAIL_AUTH_DOES_NOT_EXIST) {
                // An authentication failure has occurred at login time.  Clear the currently stored tokens/cookies.
                MXRLoginSessionManager.clearUserProfileAndCredentials();            
                // Clear the invalidated cookies from the request queue cache
                EmailLoginRequest.invalidateCache(MXRApplication.getInstance().getRequestQueueCache(), true);
            }
        }
        // Runs for every error, after any clearing above, so the bus event and analytics log are
        // always sent.
        super.onErrorResponse(volleyError);
    }
}
