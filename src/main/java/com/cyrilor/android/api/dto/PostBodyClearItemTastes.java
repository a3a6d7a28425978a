/*
 * Request body for clearing tastes on item id across the named buckets for the listed artist and
 * track ids.
 */
package com.cyrilor.android.api.dto;

import java.util.ArrayList;

public class PostBodyClearItemTastes {
	public long id;
	public ArrayList<String> buckets;
	public ArrayList<Long> artist_ids;
	public ArrayList<Long> track_ids;

	/**
	 * Starts with empty lists so callers can add to them without null checks.
	 */
	public PostBodyClearItemTastes() {
		buckets = new ArrayList<String>();
		artist_ids = new ArrayList<Long>();
		track_ids = new ArrayList<Long>();
	}
}
