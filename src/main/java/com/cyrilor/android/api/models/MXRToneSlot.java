/*
 * Named group of ringtones, holding both their ids and the objects.
 */
package com.cyrilor.android.api.models;

import com.cyrilor.android.utils.MXREqualityUtil;

import java.io.Serializable;
import java.util.ArrayList;

public class MXRToneSlot extends MXRApiObject implements Serializable {
	public String name;
	public ArrayList<Long> ringtone_ids;
	public ArrayList<MXRRingtone> ringtones;

	public MXRToneSlot(String name, ArrayList<Long> ringtone_ids, ArrayList<MXRRingtone> ringtones) {
		this.name = name;
		this.ringtone_ids = ringtone_ids;
		this.ringtones = ringtones;
	}

	@Override
	public boolean equals(Object other) {
		boolean result = false;
		if (other instanceof MXRToneSlot) {
			MXRToneSlot that = (MXRToneSlot) other;
			result = MXREqualityUtil.isEqual(this.name, that.name) && MXREqualityUtil
					.isOrderedEqual(this.ringtone_ids, that.ringtone_ids);
		}
		return result;
	}
}
