/*
 * Event pairing an artist name string with a list of MXRStation objects, both kept in final fields
 * exactly as passed.
 */
package com.cyrilor.android.events;

import com.cyrilor.android.api.models.MXRStation;

import java.util.ArrayList;

public class StationSearchByArtistIdResultsReadyEvent {
	
	public final String artistName; 
	public final ArrayList<MXRStation> stations;

	public StationSearchByArtistIdResultsReadyEvent(String artistName, ArrayList<MXRStation> stations) {
		super();
		this.artistName = artistName;
		this.stations = stations;
	}
	
}
