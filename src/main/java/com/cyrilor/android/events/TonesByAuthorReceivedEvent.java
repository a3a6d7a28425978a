/*
 * Event carrying a list of MXRRingtone objects in one final field, kept by reference.
 */
package com.cyrilor.android.events;

import com.cyrilor.android.api.models.MXRRingtone;

import java.util.ArrayList;

public class TonesByAuthorReceivedEvent {

	public final ArrayList<MXRRingtone> tones;
	
	public TonesByAuthorReceivedEvent(ArrayList<MXRRingtone> tones) {
		super();
		this.tones = tones;
	}
	
}
