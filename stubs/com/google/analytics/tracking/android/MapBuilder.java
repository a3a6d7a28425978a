// Stand-in for the Google Analytics v3 SDK: builds a hit as a plain map.
package com.google.analytics.tracking.android;

import java.util.LinkedHashMap;
import java.util.Map;

public class MapBuilder {

	private final Map<String, String> mMap = new LinkedHashMap<String, String>();

	/**
	 * Keys are plain names here, not the SDK's hit parameters such as &t and &ec.
	 */
	public static MapBuilder createEvent(String category, String action, String label, Long value) {
		return new MapBuilder().set("type", "event").set("category", category).set("action", action)
				.set("label", label).set("value", value == null ? null : value.toString());
	}

	public static MapBuilder createAppView() {
		return new MapBuilder().set("type", "appview");
	}

	public static MapBuilder createTiming(String category, Long millis, String name, String label) {
		return new MapBuilder().set("type", "timing").set("category", category)
				.set("millis", millis == null ? null : millis.toString()).set("name", name).set("label", label);
	}

	public MapBuilder set(String key, String value) {
		mMap.put(key, value);
		return this;
	}

	public Map<String, String> build() {
		return new LinkedHashMap<String, String>(mMap);
	}
}
