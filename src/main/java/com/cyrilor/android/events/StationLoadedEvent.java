/*
 * Event carrying a single MXRStation in a final public field.
 */
package com.cyrilor.android.events;

import com.cyrilor.android.api.models.MXRStation;

public class StationLoadedEvent {
	public final MXRStation station;

	public StationLoadedEvent(MXRStation station) {
		super();
		this.station = station;
	}	
}
