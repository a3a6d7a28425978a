/*
 * Event pairing a station id with a list of MXRTrack objects; the list is kept by reference, not
 * copied.
 */
package com.cyrilor.android.events;

import com.cyrilor.android.api.models.MXRTrack;

import java.util.ArrayList;

public class StationTracksLoadedEvent {
	
	public final long stationId;
	public final ArrayList<MXRTrack> tracks;

	public StationTracksLoadedEvent(long stationId, ArrayList<MXRTrack> tracks) {
		super();
		this.stationId = stationId;
		this.tracks = tracks;
	}
}
