/*
 * Wraps an API error response in a VolleyError. The body is parsed with Gson into the API error
 * model, and null message fields are turned into empty strings so later checks and display need no
 * null test. GsonRequest builds one for any status above 299, and the login and logout error
 * listeners branch on its error_code against the constants below. getLocalizedMessage prefers the
 * server's user message. Otherwise it maps a known code to fixed text, and falls back to a generic
 * text for any other code.
 */
package com.cyrilor.android.volley;

import android.text.TextUtils;

import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.cyrilor.android.api.models.MXRApiError;

/**
 * volley error carrying the API error parsed from the response body
 */
public class MXRVolleyError extends VolleyError {

    /**
     * These are the core API error codes. The listeners compare error_code with them, and
     * getLocalizedMessage has a text for each.
     */
    public final static int MXR_API_ERROR_AUTHENTICATION_REQUIRED = 2;
    public final static int MXR_API_ERROR_INVALID_PARAMETER = 1;
    public final static int MXR_API_ERROR_INTERNAL_SERVER = -1;
    public final static int MXR_API_INVALID_USER = 3;
    public final static int MXR_API_UNSUPPORTED_CLIENT = 4;
    public final static int MXR_API_ACCESS_DENIED = 5;
    public final static int MXR_API_NOT_IMPLEMENTED = 6;
    public final static int MXR_API_QUOTA_EXCEEDED = 7;
    public final static int MXR_API_EXTERNAL_SERVICE_UNAVAILABLE = 8;
    public final static int MXR_API_EMAIL_AUTH_USER_NOT_AUTHENTICATED = 9;
    public final static int MXR_API_EMAIL_AUTH_DOES_NOT_EXIST = 10;
    public final static int MXR_API_NO_SUCH_API = 11;

    /**
     * Station errors occupy the 1xx range, above the core ceiling of 99 below.
     */
    public static final int MXR_API_SKIP_LIMIT_EXCEEDED = 101;
    public static final int MXR_API_RAN_OUT_OF_SONGS = 104;
    public static final int MXR_API_REGION_RESTRICTION = 107;

    // highest core API error code
    public final static int MXR_API_MAX_CORE_API_ERROR_CODE = 99;

    /**
     * Parsed API error; the constructor leaves its two message fields non-null, while other fields
     * stay as Gson set them.
     */
    public final MXRApiError error;

    public MXRVolleyError(String json) {
        error = new Gson().fromJson(json, MXRApiError.class);
        // Absent message fields are set to empty, so hasUserMessage and any reader of message need
        // no null check.
        if (error.user_message == null) {
            error.user_message = "";
        }
        if (error.message == null) {
            error.message = "";
        }
    }

    /**
     * True only for a non-empty user message; TextUtils.isEmpty also treats null as empty.
     */
    public boolean hasUserMessage() {
        return !TextUtils.isEmpty(error.user_message);
    }

    @Override
    public String toString() {
        // Uses the error model's own string form rather than the VolleyError default.
        return error.toString();
    }

    @Override
    public String getLocalizedMessage() {
        // Returned when there is no user message and error_code matches no case, for example 0 or
        // 12.
        String ret = "Unknown Error";

        // A non-empty server message wins over the code, so the fixed texts below show only when
        // the server sent none.
        if (hasUserMessage()) {
            ret = error.user_message;

        } else {

            switch (error.error_code) {
                case MXR_API_ERROR_INTERNAL_SERVER:
                    ret = "Sorry, the last request failed. Please try again.(-1)";
                    break;
                case MXR_API_ERROR_INVALID_PARAMETER:
                    ret = "Invalid parameter supplied to operation. Likely a programmer error.(1)";
                    break;
                case MXR_API_ERROR_AUTHENTICATION_REQUIRED:
                    ret = "This action requires you to be logged in to Cyrilor.(2)";
                    break;
                case MXR_API_INVALID_USER:
                    ret = "Invalid User Account. If you feel this is in error please contact android@support.example (3)";
                    break;
                case MXR_API_UNSUPPORTED_CLIENT:
                    ret = "Unsupported Client. Please contact Cyrilor support: android@support.example (4)";
                    break;
                case MXR_API_ACCESS_DENIED:
                    ret = "Sorry, this action is not permitted.(5)";
                    break;
                case MXR_API_NOT_IMPLEMENTED:
                    ret = "Sorry, Cyrilor goofed. API is unimplemented.(6)";
                    break;
                case MXR_API_QUOTA_EXCEEDED:
                    ret = "Quota has been exceeded by this client. Contact Cyrilor at android@support.example if you feel this is in error.";
                    break;
                case MXR_API_EXTERNAL_SERVICE_UNAVAILABLE:
                    ret = "One of our services is currently down for maintenance. Please try again in a bit. Sorry for the inconvenience.(8)";
                    break;
                case MXR_API_EMAIL_AUTH_USER_NOT_AUTHENTICATED:
                    ret = "The email provided has not been logged into Cyrilor.(9)";
                    break;
                case MXR_API_EMAIL_AUTH_DOES_NOT_EXIST:
                    ret = "Email does not exist for authentication.(10)";
                    break;
                case MXR_API_NO_SUCH_API:
                    ret = "No such API exists.(11)";
                    break;

                // 1xx station based errors
                case MXR_API_SKIP_LIMIT_EXCEEDED:
                    ret = "Skip limit has been reached for this station.(101)";
                    break;
                case MXR_API_RAN_OUT_OF_SONGS:
                    ret = "Sorry, this station is having trouble fetching songs. Please try adding more artists to this station.(104)";
                    break;
                case MXR_API_REGION_RESTRICTION:
                    ret = "Sorry, you can only stream within the United States.(107)";
                    break;
            }
        }

        return ret;
    }
}
