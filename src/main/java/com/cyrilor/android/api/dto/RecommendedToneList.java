/*
 * Recommended ringtones grouped into slots.
 */
package com.cyrilor.android.api.dto;

import com.cyrilor.android.api.models.MXRToneSlot;

import java.util.ArrayList;

public class RecommendedToneList {
	public ArrayList<MXRToneSlot> slots;
}
