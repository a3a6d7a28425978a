/*
 * Event carrying a list of MXRToneSlot objects in one final field, stored as passed.
 */
package com.cyrilor.android.events;

import com.cyrilor.android.api.models.MXRToneSlot;

import java.util.ArrayList;

public class RecommendedToneListReadyEvent {
	
	public final ArrayList<MXRToneSlot> slots;

	public RecommendedToneListReadyEvent(ArrayList<MXRToneSlot> slots) {
		super();
		this.slots = slots;
	}

}
