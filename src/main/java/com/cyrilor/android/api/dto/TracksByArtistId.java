/*
 * All track ids for an artist, alongside the track objects.
 */
package com.cyrilor.android.api.dto;

import com.cyrilor.android.api.models.MXRTrack;

import java.util.ArrayList;

public class TracksByArtistId {
	
	public ArrayList<Integer> all_track_ids;
	public ArrayList<MXRTrack> all_tracks;
}
