/*
 * A play/stop control that swaps between an image button and a spinner according to a player state
 * set from outside. It starts IDLE; setState changes the state and refreshes the view. A click
 * posts the attached playable object and the current state on the shared bus, and the click is
 * dropped while loading. An XML attribute can choose a small button image.
 */
package com.cyrilor.android.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.cyrilor.android.R;
import com.cyrilor.android.api.models.MXRApiObject;
import com.cyrilor.android.events.MXRPlayButtonClickedEvent;
import com.cyrilor.android.utils.BusProvider;
import com.cyrilor.android.utils.MXRNotificationController;

public class MXRPlayButton extends RelativeLayout implements View.OnClickListener {

	public static enum PlayerState {
		IDLE, LOADING, PLAYING, STOPPED;
	}

	private static final int BUTTON_SIZE_SMALL = 0;
	private ProgressBar mProgressBar;
	private ImageButton mPlayButton;
	/**
	 * Set only by init and setState; onClick reads it to choose whether to post.
	 */
	private PlayerState mState;

	private MXRApiObject mPlayableObject;

	private static final int BUTTON_SIZE_LARGE = 1;

	public MXRPlayButton(Context context) {
		super(context);
		init(null);
	}

	public MXRPlayButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(attrs);
	}

	public MXRPlayButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init(attrs);
	}

	private void init(AttributeSet attrs) {
		LayoutInflater.from(getContext()).inflate(R.layout.view_mxrtone_playbutton, this, true);
		mProgressBar = (ProgressBar) findViewById(R.id.mxrtoneplay_progressbar);
		mPlayButton = (ImageButton) findViewById(R.id.mxrtoneplay_button);
		mPlayButton.setOnClickListener(this);

		// Without attributes, or without the buttonSize attribute, the size counts as large and
		// the layout's own image is kept.
		if (attrs != null) {
			TypedArray tArray = getContext().obtainStyledAttributes(attrs, R.styleable.MXRPlayButton);
			int playerSize = tArray.getInt(R.styleable.MXRPlayButton_buttonSize, BUTTON_SIZE_LARGE);
			if (playerSize == BUTTON_SIZE_SMALL) {
				mPlayButton.setImageResource(R.drawable.mxr_playbutton_small);
			}
			// The TypedArray is recycled once the size has been read.
			tArray.recycle();
		}
		mState = PlayerState.IDLE;
		updateViewForState();
	}

	public void setPlayableObject(MXRApiObject object) {
		mPlayableObject = object;
	}

	public void setState(PlayerState state) {
		mState = state;
		updateViewForState();
	}

	public PlayerState getState() {
		return mState;
	}

	/**
	 * The button's selected flag marks playing, so its drawable can show a stop look; IDLE and
	 * STOPPED look the same.
	 */
	private void updateViewForState() {

		switch (mState) {
		case IDLE:
		case STOPPED:
			mProgressBar.setVisibility(View.GONE);
			mPlayButton.setVisibility(View.VISIBLE);
			mPlayButton.setSelected(false);
			break;
		case LOADING:
			mProgressBar.setVisibility(View.VISIBLE);
			// The button is made INVISIBLE, not GONE, so it keeps its space while the spinner
			// shows.
			mPlayButton.setVisibility(View.INVISIBLE);
			break;
		case PLAYING:
			mProgressBar.setVisibility(View.GONE);
			mPlayButton.setVisibility(View.VISIBLE);
			mPlayButton.setSelected(true);
			break;
		default:
			break;
		}

	}

	@Override
	public void onClick(View v) {
		// When the notification controller reports a forced close, the attached object is dropped,
		// so this event and later ones carry null until setPlayableObject is called again.
		if (MXRNotificationController.getForceClose()) {
			mPlayableObject = null;
		}
		if (mState == PlayerState.LOADING) {
			// Ignore while we are loading
		} else {
			BusProvider.getInstance().post(new MXRPlayButtonClickedEvent(mPlayableObject, mState));
		}
	}
}
