/*
 * A list row for one ringtone: it inflates its layout into itself, shows the ringtone's name and
 * owner name beside a play button, and opens that ringtone's screen when tapped. setData must run
 * before any tap, because onClick passes mTone, which stays null until then.
 */
package com.cyrilor.android.widgets;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrilor.android.MXRFragmentController;
import com.cyrilor.android.R;
import com.cyrilor.android.api.models.MXRRingtone;

public class MXRToneListItem extends RelativeLayout implements View.OnClickListener {

	private TextView mRingtoneTitle, mRingtoneDetails;
	private MXRRingtone mTone;
	private MXRPlayButton mTonePlayButton;

	public MXRToneListItem(Context context) {
		super(context);
		init();
	}

	private void init() {
		// Attaching the inflated layout to this view makes its children part of the row, so the
		// findViewById calls below can find them.
		LayoutInflater.from(getContext()).inflate(R.layout.view_mxrtone_listitem, this, true);
		mTonePlayButton = (MXRPlayButton) findViewById(R.id.ringtone_playbutton);
		mRingtoneTitle = (TextView) findViewById(R.id.ringtone_name);
		mRingtoneDetails = (TextView) findViewById(R.id.ringtone_details);
		setOnClickListener(this);
	}

	/**
	 * Calling setData again rebinds all three child views, so the row shows whichever ringtone and
	 * player state it was last given.
	 */
	public void setData(MXRRingtone tone , MXRPlayButton.PlayerState state) {
		mTone = tone;
		mTonePlayButton.setPlayableObject(mTone);
		mTonePlayButton.setState(state);
		mRingtoneTitle.setText(tone.name);
		mRingtoneDetails.setText(mTone.ext_owner_name);
	}

	@Override
	public void setSelected(boolean selected) {
		mRingtoneTitle.setSelected(selected);
		mRingtoneDetails.setSelected(selected);
	}

	@Override
	public void onClick(View v) {
		MXRFragmentController.getFragmentController().navigateToRingtone(mTone);
	}
}
