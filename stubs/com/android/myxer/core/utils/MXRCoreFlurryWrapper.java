// Stand-in for the maker's core utils library (not in the tree): passes events to FlurryAgent.
package com.android.myxer.core.utils;

import com.flurry.android.FlurryAgent;

import java.util.Map;

public class MXRCoreFlurryWrapper {

	public static void logEvent(String event) {
		FlurryAgent.onEvent(event, null);
	}

	public static void logEvent(String event, Map<String, String> params) {
		FlurryAgent.onEvent(event, params);
	}
}
