/*
 * Event carrying a station id and the nowFavorite flag, both final and set once.
 */
package com.cyrilor.android.events;

public class StationTasteChangedEvent {
	
	public final long stationId;
	public final boolean nowFavorite;

	public StationTasteChangedEvent(long stationId, boolean nowFavorite) {
		super();
		this.stationId = stationId;
		this.nowFavorite = nowFavorite;
	}

}
