/*
 * Event pairing a term string with the list of MXRToneSearchSuggestion objects given for it; both
 * fields are final, so a subscriber cannot swap either reference.
 */
package com.cyrilor.android.events;

import com.cyrilor.android.api.models.MXRToneSearchSuggestion;

import java.util.ArrayList;

public class ToneSearchSuggestionsAvailableEvent {

	public final String term;
	public final ArrayList<MXRToneSearchSuggestion> ringtoneSuggestions;
	
	public ToneSearchSuggestionsAvailableEvent(String term,
			ArrayList<MXRToneSearchSuggestion> ringtoneSuggestions) {
		super();
		this.term = term;
		this.ringtoneSuggestions = ringtoneSuggestions;
	}
	
	
	
}
