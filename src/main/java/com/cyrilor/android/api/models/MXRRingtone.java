/*
 * Ringtone model with equality by external id and a sharing link.
 */
package com.cyrilor.android.api.models;

import android.content.Context;

import com.cyrilor.android.R;

import java.io.Serializable;

public class MXRRingtone extends MXRApiObject implements Serializable {
	public String name;
	public String ext_ns;
	public long ext_id;
	public long ext_owner_id;
	public String ext_owner_name;
	public long owner_id;
	public String preview_url;
	public String image_url;
	public boolean editable;
	
	/**
	 * Compares ext_id only, so two ringtones with different id but the same ext_id are equal.
	 */
	public boolean equals(Object other){
		boolean result = false;
		if (other instanceof MXRRingtone) {
			MXRRingtone that = (MXRRingtone) other;
			result = ext_id == that.ext_id;
		}
		return result;
	}

	/**
	 * Built from the sharing_root_url resource plus "ringtone/" and the internal id, not ext_id.
	 */
	public String getSharingUrl(Context context){
		return context.getString(R.string.sharing_root_url) + String.format("ringtone/%s", id);
		
	}
}
