package com.cyrilor.android.api.models;

import com.cyrilor.android.analytics.MXRGoogleAnalyticsMgr;
import com.cyrilor.android.api.interfaces.IMXRAutocompleteObject;
import com.cyrilor.android.api.interfaces.MXRPersonalizableObject;

import java.io.Serializable;

public class MXRTrack extends MXRPersonalizableObject implements Serializable,IMXRAutocompleteObject
{
	public String title;
	public long album_id;
	public long artist_id;
	public long duration_ms;
	public String artist;
	public String album_title;
	public String image_url;


	@Override
	public String toString() {
		return title;
	}
	
	@Override
	public String getImageUrl() {
        trackMissingImage();

		return image_url;    
	}

    @Override
    public String getThumbNailImage() {
        trackMissingImage();

        // The thumbnail URL is the full-size URL with "g.jpeg" swapped for "s.jpeg", e.g.
        // ".../123g.jpeg" becomes ".../123s.jpeg". A URL without "g.jpeg" comes back unchanged,
        // and a missing one as null.
        return image_url == null ? null : image_url.replace("g.jpeg","s.jpeg");
    }


	@Override
	public String getDisplayText() {
		return title;
	}

	@Override
	public String getSubtext() {
		// Falls back to the artist name when there is no album title.
		return album_title == null ? artist : album_title;
	}

	@Override
	public long getId() {
		return id;
	}

    /**
     * Logs a missing-artwork event only when an image URL is set but does not start with "http". A
     * null URL is not logged.
     */
    private void trackMissingImage()
    {
        if( image_url !=null && !image_url.startsWith("http"))
        {
            //Google Analytics
            MXRGoogleAnalyticsMgr.getInstance().logEvent(MXRGoogleAnalyticsMgr.MXR_GA_MISSING_ARTWORK, "Track:"+String.valueOf(id), title, 0);
        }

    }

}
