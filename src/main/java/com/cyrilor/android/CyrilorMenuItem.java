/*
 * Names the ten menu entries in display order.
 */
package com.cyrilor.android;

public enum CyrilorMenuItem {
	Home, Search, MakeYourOwn, Ringtones, MP3s, MyContent, Wallpapers, Videos, Apps, More;
	
	// this will speed up values(), which creates an 
	// array each time it's called.
	private static CyrilorMenuItem[] _values = values(); 
	
	/**
	 * Looks up by ordinal: 0 gives Home, 9 gives More, and any other value throws.
	 */
	public static CyrilorMenuItem get(int value) {
		return _values[value];
	} 
}
