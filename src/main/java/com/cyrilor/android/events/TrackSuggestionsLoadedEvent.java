package com.cyrilor.android.events;

import com.cyrilor.android.api.models.MXRTrack;

import java.util.ArrayList;

public class TrackSuggestionsLoadedEvent {
	
	/**
	 * filter records which input the suggested tracks were loaded for.
	 */
	public final String filter;
	public final ArrayList<MXRTrack> tracks;

	/**
	 * Creates a track suggestions loaded event from the given parameters
	 */
	public TrackSuggestionsLoadedEvent(String filter, ArrayList<MXRTrack> tracks) {
		super();
		this.filter = filter;
		this.tracks = tracks;
	}

}
