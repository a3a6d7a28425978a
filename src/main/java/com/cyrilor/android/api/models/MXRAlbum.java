/*
 * Album model; toString returns the title.
 */
package com.cyrilor.android.api.models;

public class MXRAlbum extends MXRApiObject {
    public String title;
    public long artist_id;
    public MXRArtist artist;	
    public String image_url;	// Hi Res
    /**
     * Small-image URL, used next to the hi-res image_url.
     */
    public String image_url_thumb;

    public String toString() {
    	return title;
    }
}
