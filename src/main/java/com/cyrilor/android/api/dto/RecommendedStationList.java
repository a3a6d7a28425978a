/*
 * Recommended stations, as named slots plus the station objects they refer to.
 */
package com.cyrilor.android.api.dto;

import com.cyrilor.android.api.models.MXRStation;
import com.cyrilor.android.api.models.MXRStationSlot;

import java.util.ArrayList;

public class RecommendedStationList {
	public ArrayList<MXRStationSlot> slots;
	public ArrayList<MXRStation> stations;
}
