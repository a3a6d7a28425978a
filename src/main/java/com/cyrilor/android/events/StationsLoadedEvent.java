/*
 * Event carrying a list of MXRStation objects in one final field, stored exactly as passed.
 */
package com.cyrilor.android.events;

import com.cyrilor.android.api.models.MXRStation;

import java.util.ArrayList;

public class StationsLoadedEvent {
	
	public final ArrayList<MXRStation> stations;

	public StationsLoadedEvent(ArrayList<MXRStation> stations) {
		super();
		this.stations = stations;
	}

}
