/*
 * A station tile: a network image filling the badge with the station name on a gradient strip
 * along the bottom. setStation fills both from a station. Every badge is added to a shared static
 * list, so clear can drop all their bitmaps at once. A static counter, under its own lock, gives
 * badges built through the single-argument constructor a sequence number that getId returns.
 */
package com.cyrilor.android.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrilor.android.MXRApplication;
import com.cyrilor.android.R;
import com.cyrilor.android.api.models.MXRAppConfig;
import com.cyrilor.android.api.models.MXRStation;
import com.cyrilor.android.volley.MXRNetworkImageView;

import java.util.ArrayList;

public class MXRStationBadge extends RelativeLayout {
	
	static final private Object lock = new Object();
	/**
	 * Guarded by lock; it only goes up and is shared by all badges.
	 */
	static private int view_count = 0;

	private int id;
	protected final MXRNetworkImageView image;
	final private TextView stationName;
	/**
	 * Keeps a reference to every badge built, until clear empties it; it is guarded by badgesLock.
	 */
	static private final ArrayList<MXRStationBadge> badges = new ArrayList<MXRStationBadge>();
	static final private Object badgesLock = new Object();

	public MXRStationBadge(Context context) {
		this(context, null);
		// Only this constructor takes a number from the counter; badges built from XML keep id 0.
		synchronized (lock) {
			this.id = view_count;
			view_count++;
		}
	}

	public MXRStationBadge(Context context, AttributeSet attrs) {
		super(context, attrs);

		image = new MXRNetworkImageView(context);
		image.setDefaultImageResId(R.drawable.badge_empty_box);
		// The image fills the badge, and the name is added later, so it is drawn on top.
		LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		image.setLayoutParams(params);
		addView(image);
		
		Resources r = getResources();
		stationName = new TextView(context);
		if(r != null){
			final boolean useGradient = true;
			if (useGradient) {
				stationName.setBackgroundResource(R.drawable.mxr_bg_chocolate_gradient);
				stationName.setTextColor(r.getColor(R.color.mxr_white));
				stationName.setHeight(stationName.getHeight()*2);
				stationName.setTypeface(null, Typeface.BOLD);
			} else {
				stationName.setBackgroundColor(r.getColor(R.color.mxr_lightGrey));
				stationName.setTextColor(r.getColor(R.color.mxr_darkBrown));
			}
		}
		stationName.setTextSize(14);
		stationName.setSingleLine(true);
		stationName.setEllipsize(TextUtils.TruncateAt.END);
		stationName.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
		stationName.setPadding(2, 2, 2, 2);
		params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		stationName.setLayoutParams(params);
		addView(stationName);
		// Bottom padding is smaller than the rest, so the name strip sits near the edge.
		setPadding(8, 8, 8, 2);
		synchronized (badgesLock) {
			badges.add(this);
		}
	}

	/**
	 * Call on the UI thread to set the incoming station information
	 * 
	 * @param station
	 * @param w
	 *            width of the image to fetch for the station
	 */
	public void setStation(MXRStation station, int w) {
		if (station != null) {
			stationName.setText(station.name);
			if (station.image_url != null && station.image_url.length() != 0) {
				String url = station.image_url;
				// For URLs on the configured image domain, a size suffix is appended; e.g. w=540
				// turns ".../abc" into ".../abc=s540".
				if(MXRAppConfig.getInstance() != null && MXRAppConfig.getInstance().google_image_domain != null && url.contains(MXRAppConfig.getInstance().google_image_domain)){
					url = url + "=s" + w;
				}
				
				image.setImageUrl(url, MXRApplication.getImageLoader());
			} else {
				// An empty URL clears the request, so a recycled badge does not keep an old
				// station's image.
				image.setImageUrl(null, MXRApplication.getImageLoader());
			}
		} else {
			// A null station resets the badge to a blank name and the empty-box picture.
			stationName.setText("");
			image.setImageResource(R.drawable.badge_empty_box);
		}
	}

	@Override
	public int getId() {
		return this.id;
	}

	public void setImageBitmap(Bitmap bm) {
		image.setImageBitmap(bm);
	}

	public void setScaleType(ImageView.ScaleType scaleType) {
		image.setScaleType(scaleType);
	}

	public void setImageDrawable(Drawable drawable) {
		image.setImageDrawable(drawable);
	}

	public void setSize(int w, int h) {
		this.setLayoutParams(new LinearLayout.LayoutParams(w, h));
	}

	/**
	 * Nulls each badge's bitmap and then forgets every badge, all while holding the lock so no
	 * constructor adds to the list midway.
	 */
	public static void clear() {
		synchronized (badgesLock) {
			for (MXRStationBadge badge : badges) {
				badge.setImageBitmap(null);
			}
			badges.clear();
		}
	}
}
