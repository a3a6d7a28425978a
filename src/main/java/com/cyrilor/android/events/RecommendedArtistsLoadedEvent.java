/*
 * Event carrying a list of MXRArtist objects; the list is stored by reference exactly as passed
 * in.
 */
package com.cyrilor.android.events;

import com.cyrilor.android.api.models.MXRArtist;

import java.util.ArrayList;

public class RecommendedArtistsLoadedEvent {
	
	public final ArrayList<MXRArtist> artists;

	public RecommendedArtistsLoadedEvent(ArrayList<MXRArtist> artists) {
		super();
		this.artists = artists;
	}
	
}
