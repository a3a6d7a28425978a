/*
 * Named group of station ids used in recommendations.
 */
package com.cyrilor.android.api.models;

import com.cyrilor.android.utils.MXREqualityUtil;

import java.io.Serializable;
import java.util.ArrayList;

public class MXRStationSlot extends MXRApiObject implements Serializable {
	public String name;
	public ArrayList<Long> station_ids;

	public MXRStationSlot(String name, ArrayList<Long> station_ids) {
		this.name = name;
		this.station_ids = station_ids;
	}

	@Override
	public boolean equals(Object other) {
		boolean result = false;
		if (other instanceof MXRStationSlot) {
			MXRStationSlot that = (MXRStationSlot) other;
			result = MXREqualityUtil.isEqual(this.name, that.name) && MXREqualityUtil
					.isOrderedEqual(this.station_ids, that.station_ids);
		}
		return result;
	}
}
