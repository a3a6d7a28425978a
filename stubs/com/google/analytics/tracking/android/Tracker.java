// Stand-in for the Google Analytics v3 SDK: writes what it is given to the log.
package com.google.analytics.tracking.android;

import android.util.Log;

import java.util.Map;

public class Tracker {

	private final String mTag;

	Tracker(String trackingId) {
		mTag = "GA " + trackingId;
	}

	public void send(Map<String, String> hit) {
		Log.i(mTag, "send " + hit);
	}

	/**
	 * Only logs; the SDK keeps the value and sends it with later hits.
	 */
	public void set(String key, String value) {
		Log.i(mTag, "set " + key + "=" + value);
	}
}
