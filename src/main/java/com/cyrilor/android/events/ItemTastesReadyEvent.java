/*
 * Event pairing a station id with a TastesResult; the constructor takes the id first.
 */
package com.cyrilor.android.events;

import com.cyrilor.android.api.dto.TastesResult;

public class ItemTastesReadyEvent {
	
	public final TastesResult result;
	public final long stationId;

	public ItemTastesReadyEvent(long stationId, TastesResult result) {
		super();
		this.result = result;
		this.stationId = stationId;
	}
}
