/*
 * Plain holder for one play-history row, filled field by field by
 * MXRTrackHistorySQLiteHelper.getAllTracks.
 */
package com.cyrilor.android.db;

public class MXRPlayHistoryDBItem {
	public long trackId;
	public String trackTitle;
	public String artistName;
	public String albumName;
	public long stationId;
	public String stationName;
	public long timeAddedMS;
	public long offset_ms;
	public long userId;
	public int apiRootIndex;
	
	@Override
	public String toString() {
		// Builds a one-line summary that starts with a newline; offset_ms, userId and apiRootIndex
		// are left out.
		return("\n***"
				+"STATION:"+stationName+"("+String.valueOf(stationId)+")"
				+" TRACK:"+trackTitle+"("+String.valueOf(trackId)+")"
				+" ARTIST:"+artistName
				+" ALBUM:"+albumName
				+"TIME:"+String.valueOf(timeAddedMS)+"\n");
	}
}
