/*
 * Ringtone search and API roots as sent in the app config.
 */
package com.cyrilor.android.api.models;

public class MXRRingtoneProviders {
	public Roots m;
	
	public class Roots {
		public String search_root_url;
		public String api_root_url;
	}

}
