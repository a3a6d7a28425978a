/*
 * JSON container for a list of ringtones.
 */
package com.cyrilor.android.api.dto;

import com.cyrilor.android.api.models.MXRRingtone;

import java.util.ArrayList;

public class TonesResults {
	
	public ArrayList<MXRRingtone> ringtones;
}
