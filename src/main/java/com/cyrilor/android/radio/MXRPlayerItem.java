/*
 * Player-side model of one playable item, with stream, image, artist and timing fields on top of
 * MXRApiObject. track() copies the inherited id, the artist id, the duration and the title into a
 * new MXRTrack.
 */
package com.cyrilor.android.radio;

import com.cyrilor.android.api.models.MXRApiObject;
import com.cyrilor.android.api.models.MXRTrack;

public class MXRPlayerItem extends MXRApiObject {

	public String key;
	public String url;
	public String type;
	public String resource;
	public String image;
	public String imageUrl;
	public String imageUrlThumb;
	public String title;
	public String album;
	public long artistId;
	public String artist;
	public long station_id;
	public long durationMS;
	public long offset_ms;
	public int liked;

    public MXRTrack track() {
        MXRTrack track = new MXRTrack();
        track.id = this.id;
        track.artist_id = this.artistId;
        track.duration_ms = durationMS;
        track.title = this.title;
        return track;
    }
}
