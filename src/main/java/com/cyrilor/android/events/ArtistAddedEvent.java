/*
 * Event pairing a station id with an MXRArtist; both fields are final and set once.
 */
package com.cyrilor.android.events;

import com.cyrilor.android.api.models.MXRArtist;

public class ArtistAddedEvent {
	
	public final long stationId;
	public final MXRArtist newArtist;

	public ArtistAddedEvent(long stationId, MXRArtist newArtist) {
		super();
		this.stationId = stationId;
		this.newArtist = newArtist;
	}

}
