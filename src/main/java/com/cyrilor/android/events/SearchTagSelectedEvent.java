/*
 * Event carrying one tag string in a public field that is not final.
 */
package com.cyrilor.android.events;

public class SearchTagSelectedEvent {
	
	public String tag;
	
	public SearchTagSelectedEvent(String searchTag){
		super();
		tag = searchTag;
	}

}
