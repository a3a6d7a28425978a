package com.cyrilor.android.events;

/**
 * Report loaded image resource
 * <br><br>
 * Should never need to persist beyond DEBUG mode
 *
 */
public class DEBUGImageLoadedEvent {
	
	/**
	 * URL of the image that finished loading, kept for debugging.
	 */
	public final String url;

	public DEBUGImageLoadedEvent(String url) {
		super();
		this.url = url;
	}

}
