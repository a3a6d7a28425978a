/*
 * Holds user-facing messages for slow or carrier connections, plus the numeric error codes the
 * radio service reports. fromCode maps a raw code back to its enum constant.
 */
package com.cyrilor.android.radio;

public class MXRRadioErrorStrings {
    public static String OOPS_INTERNET_TOO_SLOW_FOR_PLAYBACK =
            "It looks like your current connection is not fast enough to play music without interruption.";
    public static String OOPS_CARRIER_SLOW_USE_WIFI =
            "You are using your carrier\\'s Data network and it might be slow or have a weak signal, try switching to a Wi-Fi connection.";
    public static String OOPS_CARRIER_SPRINT_HTTP_PD_PROXY = "" +
            "<![CDATA[You are on Sprint's Data network and there have been reports of issues with streaming services. " +
            "<a href=\"http://support.example/customer/portal/articles/264906-known-issues\">Click here</a> for details and resolution.]]>";
    
    public enum eMXRRadioServiceErrorCodes {
        UNKNOWN(-1), SKIP_LIMIT_REACHED(101), AUTHENTICATION_REQUIRED(102), RAN_OUT_OF_SONGS(
                104), CATALOG_NOT_FOUND(105), REGION_RESTRICTION_ERROR(107), GENERAL_VOLLEY_ERROR(999);

        public int code;

        private eMXRRadioServiceErrorCodes(int code) {
            this.code = code;
        }

        /**
         * Scans values() in order and falls back to UNKNOWN. So 101 gives SKIP_LIMIT_REACHED,
         * while 103, which no constant uses, gives UNKNOWN, and -1 reaches UNKNOWN by a direct
         * match.
         */
        public static eMXRRadioServiceErrorCodes fromCode(int code) {
            for (eMXRRadioServiceErrorCodes errorCode : eMXRRadioServiceErrorCodes.values()) {
                if (code == errorCode.code) return errorCode;
            }

            return UNKNOWN;
        }
    }
}
