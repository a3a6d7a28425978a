/*
 * Event carrying a list of MXRStationSlot objects, kept by reference in one final field set at
 * construction.
 */
package com.cyrilor.android.events;

import com.cyrilor.android.api.models.MXRStationSlot;

import java.util.ArrayList;

public class RecommendedStationListReadyEvent {
	
	public final ArrayList<MXRStationSlot> slots;

	public RecommendedStationListReadyEvent(ArrayList<MXRStationSlot> slots) {
		super();
		this.slots = slots;
	}

}
