/*
 * Event carrying a list of MXRRingtone objects in one final field, stored as passed.
 */
package com.cyrilor.android.events;

import com.cyrilor.android.api.models.MXRRingtone;

import java.util.ArrayList;

public class TonesReceivedEvent {

	public final ArrayList<MXRRingtone> tones;
	
	public TonesReceivedEvent(ArrayList<MXRRingtone> tones) {
		super();
		this.tones = tones;
	}
	
}
