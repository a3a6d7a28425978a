/*
 * Event carrying a list of MXRArtist objects, stored by reference exactly as passed in.
 */
package com.cyrilor.android.events;

import com.cyrilor.android.api.models.MXRArtist;

import java.util.ArrayList;

public class ArtistsLoadedEvent {

	public final ArrayList<MXRArtist> artists;
	
	public ArtistsLoadedEvent(ArrayList<MXRArtist> artists) {
		super();
		this.artists = artists;
	}

}
