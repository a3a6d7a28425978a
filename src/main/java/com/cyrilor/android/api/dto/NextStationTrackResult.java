/*
 * Next-track response for a station, which toMXRPlayerItem turns into a player item.
 */
package com.cyrilor.android.api.dto;

import com.cyrilor.android.api.models.MXRAlbum;
import com.cyrilor.android.api.models.MXRArtist;
import com.cyrilor.android.api.models.MXRTrack;
import com.cyrilor.android.radio.MXRPlayerItem;

import java.util.ArrayList;

public class NextStationTrackResult {

	public int track_id;
	public ArrayList<MXRTrack> tracks;
	public ArrayList<MXRArtist> artists;
	public ArrayList<MXRAlbum> albums;

	public int artist_id;
	public int album_id;

	public String url;
	public String rtmp_resource;
	public int duration_ms;
	public int offset_ms;

	/**
	 * Scalar fields are copied directly, and artist, title and images come only from the first
	 * element of each list. A null first element gives "" for artist or title and null for the
	 * image URLs. A null or empty list leaves that field as the new item set it.
	 */
	public MXRPlayerItem toMXRPlayerItem() {
		MXRPlayerItem item = new MXRPlayerItem();

		item.url = this.url;
		item.id = track_id;
		item.durationMS = duration_ms;
		item.artistId = artist_id;
		item.offset_ms = offset_ms;

		if (this.artists != null && this.artists.size() > 0) {
			MXRArtist artist = this.artists.get(0);
			item.artist = (artist != null) ? artist.name : "";
		}

		if (this.tracks != null && this.tracks.size() > 0) {
			MXRTrack track = this.tracks.get(0);
			item.title = (track != null) ? track.title : "";
		}

		if (this.albums != null && this.albums.size() > 0) {
			MXRAlbum album = this.albums.get(0);
			item.imageUrl = (album != null) ? album.image_url : null;
			item.imageUrlThumb = (album != null) ? album.image_url_thumb : null;
		}

		return item;
	}
}
