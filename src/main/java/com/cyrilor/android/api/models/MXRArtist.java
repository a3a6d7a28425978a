/*
 * Artist model that also serves autocomplete. Its image getters log an analytics event whenever
 * the stored URL is non-null but lacks the http prefix.
 */
package com.cyrilor.android.api.models;

import com.cyrilor.android.analytics.MXRGoogleAnalyticsMgr;
import com.cyrilor.android.api.interfaces.IMXRAutocompleteObject;
import com.cyrilor.android.api.interfaces.MXRPersonalizableObject;

import java.io.Serializable;

public class MXRArtist extends MXRPersonalizableObject implements Serializable, IMXRAutocompleteObject {
    public long station_id;
    public String name;
    private MXRStation station;
    public String image_url;	// Hi Res
    
    public String toString() {
    	return name;
    }

	@Override
	public String getDisplayText() {
		return name;
	}

	@Override
	public String getImageUrl() {
		trackMissingImage();
		return image_url;
	}

	@Override
	public String getThumbNailImage() {
		trackMissingImage();
		// Turns the hi-res URL into the thumbnail URL by replacing every "g.jpeg" with "s.jpeg",
		// e.g. "ag.jpeg" becomes "as.jpeg".
		return image_url == null ? null : image_url.replace("g.jpeg","s.jpeg");
	}

	@Override
	public String getSubtext() {
		return null;
	}

	@Override
	public long getId()
	{
		return id;
	}

	/**
	 * Null URLs are not logged. The event fires on every getter call and is dropped if analytics
	 * was never initialised.
	 */
	private void trackMissingImage()
	{
		if (image_url != null && !image_url.startsWith("http")) {
			MXRGoogleAnalyticsMgr.getInstance().logEvent(MXRGoogleAnalyticsMgr.MXR_GA_MISSING_ARTWORK, "Artist:"+String.valueOf(id), name, 0);
		}
	}
}
