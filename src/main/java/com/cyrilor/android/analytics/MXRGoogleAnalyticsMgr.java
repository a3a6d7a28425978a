/*
 * Wraps one Google Analytics tracker shared by the app. initInstance binds the shared instance to
 * a context and tracker id and sends a hit that starts a new session. After that, trackView,
 * logEvent and logTiming send their hits through the same tracker. All three check mAppContext, so
 * calls made before initInstance are silently dropped. The string constants are event category
 * names for callers.
 */
package com.cyrilor.android.analytics;

import android.content.Context;

import com.google.analytics.tracking.android.Fields;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;

public class MXRGoogleAnalyticsMgr {

	private GoogleAnalytics mGAInstance;
	private Tracker mTracker;
	private Context mAppContext;
	/**
	 * Shared instance, created lazily by getInstance and filled in by initInstance.
	 */
	private static MXRGoogleAnalyticsMgr analyticsMgr;

	public static final String MXR_GA_AUTHENTICATION = "Authentication";
	public static final String MXR_GA_SONG_ERRORS = "Song Errors";
	public static final String MXR_GA_RINGTONE_ERRORS = "Ringtone Errors";
	public static final String MXR_GA_MISSING_ARTWORK = "Missing Artwork";
	public static final String MXR_GA_RINGTONE_DOWNLOADS = "Ringtone Downloads";
	public static final String MXR_GA_SONG_ANALYTICS = "Song Plays";
	public static final String MXR_GA_WALLPAPER_LAUNCH = "Wallpaper Launch";
	public static final String MXR_GA_CATEGORY_APP_LAUNCH = "Application Launch";
	public static final String MXR_GA_STATE_LOSS = "State Loss";
	public static final String MXR_GA_CATEGORY_API_RESPONSE_ERROR = "API Response Error";
	public static final String MXR_GA_ADMAERVEL_ERRORS = "AdMarvel Server Errors";
	public static final String MXR_GA_ADMAERVEL_REQUEST = "AdMarvel Request";
	public static final String MXR_GA_API_PERFORMANCE_TIMING = "API Performance";
	public static final String MXR_GA_ENCRYPTION_FAILURE = "Encryption Failure";

	/**
	 * Reuses any existing instance instead of replacing it, so a second call rebinds the tracker
	 * and sends another session-start hit.
	 */
	public static MXRGoogleAnalyticsMgr initInstance(Context ctx, String accountId) {
		analyticsMgr = getInstance();

		analyticsMgr.mGAInstance = GoogleAnalytics.getInstance(ctx);

		analyticsMgr.mTracker = analyticsMgr.mGAInstance.getTracker(accountId);

		// Assigned after mTracker, so the mAppContext check in the senders also implies the
		// tracker is set.
		analyticsMgr.mAppContext = ctx;

		// The "&sc" value "start" makes this init hit open a new analytics session.
		analyticsMgr.mTracker.send(
				MapBuilder.createEvent("MXRGoogleAnalyticsMgr", // Event category (required)
						"initInstance", // Event action (required)
						null, // Event label
						null) // Event value
						.set("&sc", "start") // Start a new session
						.build());

		return analyticsMgr;
	}

	public static MXRGoogleAnalyticsMgr getInstance() {
		if (analyticsMgr == null) {
			analyticsMgr = new MXRGoogleAnalyticsMgr();
		}
		return analyticsMgr;
	}

	/**
	 * The screen name is set on the tracker itself, so it stays on later hits until the next
	 * trackView call.
	 */
	public void trackView(String viewName) {
		if (mAppContext != null) {
			mTracker.set(Fields.SCREEN_NAME, viewName);
			mTracker.send(MapBuilder.createAppView().build());
		}
	}

	public void logEvent(String category, String action, String label, long value) {
		if (mAppContext != null) {
			mTracker.send(MapBuilder.createEvent(category, action, label, value)
					.build());
		}

	}

	public void logTiming(String category, long millis, String name, String label) {
		if (mAppContext != null) {
			mTracker.send(MapBuilder.createTiming(category, // Timing category (required)
					new Long(millis),  // Timing interval in milliseconds (required)
					name,  // Timing name
					label)  // Timing label
					.build());
		}

	}

}
