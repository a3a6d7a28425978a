/*
 * Event carrying an artist id and a list of MXRTrack objects; the list reference is stored as
 * given, not copied.
 */
package com.cyrilor.android.events;

import com.cyrilor.android.api.models.MXRTrack;

import java.util.ArrayList;

public class ArtistTracksLoadedEvent {
	
	public final long artistId;
	public final ArrayList<MXRTrack> tracks;

	public ArtistTracksLoadedEvent(long artistId, ArrayList<MXRTrack> tracks) {
		super();
		this.artistId = artistId;
		this.tracks = tracks;
	}

}
