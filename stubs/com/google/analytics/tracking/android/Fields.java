// Stand-in for the Google Analytics v3 SDK: hit field names.
package com.google.analytics.tracking.android;

public class Fields {

	public static final String SCREEN_NAME = "screen";

	public static String customDimension(int index) {
		return "dimension" + index;
	}
}
