/*
 * A list row that shows one personalizable object with an image, a title, an optional subtitle,
 * and thumbs-up and thumbs-down toggles. setData binds the object and mirrors its status in the
 * toggles. A toggle click changes the object's status in place, keeps the old status for a
 * one-step undo through resetState, refreshes the toggles and posts a status-changed event on the
 * shared bus. Clicking the row body posts a row-clicked event, but only for artists.
 */
package com.cyrilor.android.widgets;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrilor.android.MXRApplication;
import com.cyrilor.android.R;
import com.cyrilor.android.api.interfaces.MXRPersonalizableObject;
import com.cyrilor.android.api.models.MXRArtist;
import com.cyrilor.android.api.models.MXRTrack;
import com.cyrilor.android.events.MXRPersonalizableRowClicked;
import com.cyrilor.android.events.MXRPersonalizableStatusChangedEvent;
import com.cyrilor.android.utils.BusProvider;
import com.cyrilor.android.volley.MXRNetworkImageView;

public class MXRPersonalizableRow extends LinearLayout implements View.OnClickListener {
	private MXRNetworkImageView mImageView;
	private TextView mTextView, mSubTextView;
	private MXRPersonalizableObject mObject;
	private ImageView mThumbsUpButton, mThumbsDownButton;
	private RelativeLayout mRowLayout;
	/**
	 * Status held just before the last toggle click, so resetState can restore it; null means
	 * there is nothing to undo.
	 */
	private MXRPersonalizableObject.Status mPreviousStatus;
	/**
	 * Passed unchanged into every status-changed event, so listeners can tell which list the row
	 * belongs to.
	 */
	private MXRPersonalizableStatusChangedEvent.EventType mEventType;
	
	private enum Action {
		FAN, UNFAN, BAN, UNBAN 
	}

	public MXRPersonalizableRow(Context context, MXRPersonalizableStatusChangedEvent.EventType eventType) {
		super(context);
		mEventType = eventType;
		init();
	}

	private void init() {
		LayoutInflater.from(getContext()).inflate(R.layout.view_mxrpersonalizablerow, this, true);
		mRowLayout = (RelativeLayout) findViewById(R.id.personalizable_row_layout);
		mThumbsUpButton = (ImageView) findViewById(R.id.thumbsup_button);
		mThumbsDownButton = (ImageView) findViewById(R.id.thumbsdown_button);
		mThumbsUpButton.setOnClickListener(this);
		mThumbsDownButton.setOnClickListener(this);
		mRowLayout.setOnClickListener(this);
		mImageView = (MXRNetworkImageView) findViewById(R.id.image);
		mTextView = (TextView) findViewById(R.id.text);
		mSubTextView = (TextView) findViewById(R.id.subtext);
	}

	public void setData(MXRPersonalizableObject object) {
		mObject = object;
		// When there is no thumbnail URL, the image view is left as it was.
		if (mObject.getThumbNailImage() != null) {
			mImageView.setImageUrl(mObject.getThumbNailImage(), MXRApplication.getImageLoader());
		}
		mTextView.setText(mObject.getDisplayText());
		if (TextUtils.isEmpty(mObject.getSubtext())) {
			mSubTextView.setVisibility(GONE);
		} else {
			mSubTextView.setVisibility(VISIBLE);
			mSubTextView.setText(mObject.getSubtext());
		}
		// Both toggles are cleared first because rows are rebound, so a NONE status must not keep
		// a selection from earlier data.
		mThumbsUpButton.setSelected(false);
		mThumbsDownButton.setSelected(false);

		if (object.getStatus() == MXRPersonalizableObject.Status.FAN) {
			mThumbsUpButton.setSelected(true);
		} else if (object.getStatus() == MXRPersonalizableObject.Status.BAN) {
			mThumbsDownButton.setSelected(true);
		}
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.thumbsdown_button || v.getId() == R.id.thumbsup_button) {
			Action action ;
			if (v.getId() == R.id.thumbsup_button) {
				// A toggle's selected flag is the current state, so clicking a selected thumbs-up
				// (FAN) yields UNFAN and status NONE, while clicking thumbs-down when FAN yields
				// BAN directly.
				action = v.isSelected() ? Action.UNFAN : Action.FAN;
			} else {
				action = v.isSelected() ? Action.UNBAN : Action.BAN;
			}
			// The status is changed before the view is refreshed and the event is posted, so bus
			// listeners see the new status and the row already shows it.
			updateObjectStatus(action);
			setViewForStatus();
			BusProvider.getInstance().post(new MXRPersonalizableStatusChangedEvent(mObject, this,mEventType));
		} else if (v.getId() == R.id.personalizable_row_layout) {
			if (mObject instanceof MXRArtist) {
				BusProvider.getInstance().post(new MXRPersonalizableRowClicked(mObject, this));
			} else if (mObject instanceof MXRTrack) {
			}
		}
	}

	/**
	 * Undoes only the last toggle click, e.g. FAN changed to NONE goes back to FAN; it clears the
	 * saved status, so a second call does nothing.
	 */
	public void resetState() {
		if (mPreviousStatus != null) {
			mObject.setStatus(mPreviousStatus);
			mPreviousStatus = null;
			setViewForStatus();
		}
	}

	/**
	 * Makes the toggles exclusive: FAN selects only thumbs-up, BAN only thumbs-down, NONE neither.
	 */
	private void setViewForStatus() {
		switch (mObject.getStatus()) {
		case FAN:
			mThumbsDownButton.setSelected(false);
			mThumbsUpButton.setSelected(true);
			break;
		case BAN:
			mThumbsDownButton.setSelected(true);
			mThumbsUpButton.setSelected(false);
			break;
		case NONE:
			mThumbsDownButton.setSelected(false);
			mThumbsUpButton.setSelected(false);
			break;
		default:
			break;
		}
	}

	/**
	 * Saves the current status before overwriting it; both UNFAN and UNBAN map to NONE.
	 */
	private void updateObjectStatus (Action action) {
		mPreviousStatus = mObject.getStatus();
		switch (action) {
		case FAN:
			mObject.setStatus(MXRPersonalizableObject.Status.FAN);
			break;
		case BAN:
			mObject.setStatus(MXRPersonalizableObject.Status.BAN);
			break;
		case UNBAN:
		case UNFAN:
			mObject.setStatus(MXRPersonalizableObject.Status.NONE);
			break;
		default:
			break;
		}
	}
	
}
