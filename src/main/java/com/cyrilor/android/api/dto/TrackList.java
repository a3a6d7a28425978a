/*
 * JSON container for a list of tracks.
 */
package com.cyrilor.android.api.dto;

import com.cyrilor.android.api.models.MXRTrack;

import java.util.ArrayList;

public class TrackList {
	public ArrayList<MXRTrack> tracks;
}
