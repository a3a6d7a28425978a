/*
 * Event pairing a term string with a list of MXRArtist objects; both are final and stored exactly
 * as passed.
 */
package com.cyrilor.android.events;

import com.cyrilor.android.api.models.MXRArtist;

import java.util.ArrayList;

public class ArtistsSuggestionsReadyEvent {
	
	public final String term;
	public final ArrayList<MXRArtist> artists;
	
	public ArtistsSuggestionsReadyEvent(String term,
			ArrayList<MXRArtist> artists) {
		super();
		this.term = term;
		this.artists = artists;
	}
	
}
