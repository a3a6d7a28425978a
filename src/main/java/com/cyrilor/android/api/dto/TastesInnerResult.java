/*
 * One set of tastes: fan/add/ban id lists for artists and tracks, plus the track and artist
 * objects.
 */
package com.cyrilor.android.api.dto;

import com.cyrilor.android.api.models.MXRArtist;
import com.cyrilor.android.api.models.MXRTrack;

import java.util.ArrayList;

public class TastesInnerResult {
	public TasteIds artist_ids;
	public TasteIds track_ids;

	public ArrayList<MXRTrack> tracks;
	public ArrayList<MXRArtist> track_artists;

	/**
	 * Every field starts empty, never null, unless deserialization replaces it.
	 */
	public TastesInnerResult() {
		artist_ids = new TasteIds();
		track_ids = new TasteIds();
		tracks = new ArrayList<MXRTrack>();
		track_artists = new ArrayList<MXRArtist>();
	}
}
