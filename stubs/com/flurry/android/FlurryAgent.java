// Stand-in for the Flurry analytics SDK: writes what it is given to the log.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class FlurryAgent {

	private static final String TAG = "FlurryAgent";

	public static void onStartSession(Context context, String apiKey) {
		Log.i(TAG, "startSession " + apiKey);
	}

	public static void onEndSession(Context context) {
		Log.i(TAG, "endSession");
	}

	public static void onEvent(String eventId, Map<String, String> params) {
		Log.i(TAG, "event " + eventId + " " + params);
	}

	public static void onPageView() {
		Log.i(TAG, "pageView");
	}

	public static void onError(String errorId, String message, String errorClass) {
		Log.i(TAG, "error " + errorId + " " + message + " " + errorClass);
	}

	/**
	 * Passing false does not silence the log here; the call itself is only logged.
	 */
	public static void setLogEnabled(boolean enabled) {
		Log.i(TAG, "logEnabled " + enabled);
	}

	public static void setCaptureUncaughtExceptions(boolean capture) {
		Log.i(TAG, "captureUncaughtExceptions " + capture);
	}

	public static void setLogEvents(boolean logEvents) {
		Log.i(TAG, "logEvents " + logEvents);
	}
}
