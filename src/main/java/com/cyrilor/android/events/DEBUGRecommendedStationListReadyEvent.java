package com.cyrilor.android.events;

import com.cyrilor.android.api.models.MXRStation;
import com.cyrilor.android.api.models.MXRStationSlot;

import java.util.ArrayList;

/**
 * Report loaded recommended search station search results
 * <br><br>
 * Should never need to persist beyond live stations API release
 *
 */
public class DEBUGRecommendedStationListReadyEvent {
	
	public final ArrayList<MXRStationSlot> slots;
	public final ArrayList<MXRStation> stations;

	/**
	 * Holds both the slot list and a station list. Both are stored as given, without copying.
	 */
	public DEBUGRecommendedStationListReadyEvent(ArrayList<MXRStationSlot> slots,
			ArrayList<MXRStation> stations) {
		super();
		this.slots = slots;
		this.stations = stations;
	}
	

}
