/*
 * Shows ringtones as MXRToneListItem rows with alternating backgrounds and tracks the one row tied
 * to the player. setPlayerRowData marks a row along with its player state. That row is highlighted
 * and selected unless the state is STOPPED, and it is the only row given the real state; every
 * other row gets IDLE. resetPlayerRowData clears the mark. Neither method notifies observers, so
 * the caller must refresh the list after changing player data.
 */
package com.cyrilor.android.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.cyrilor.android.R;
import com.cyrilor.android.api.models.MXRRingtone;
import com.cyrilor.android.widgets.MXRPlayButton.PlayerState;
import com.cyrilor.android.widgets.MXRToneListItem;

import java.util.ArrayList;

public class TonesListAdapter extends BaseAdapter {

	private ArrayList<MXRRingtone> mTones;
	private Context mContext;
	/**
	 * -1 means no row is tied to the player, since positions start at 0.
	 */
	private int mPlayerRow = -1;
	private PlayerState mPlayerState = PlayerState.IDLE;

	public TonesListAdapter(Context context, ArrayList<MXRRingtone> tones) {
		mContext = context;
		mTones = tones;
	}

	@Override
	public long getItemId(int position) {
		return mTones == null ? 0 : mTones.get(position).id;
	}

	@Override
	public int getCount() {
		return mTones == null ? 0 : mTones.size();
	}

	@Override
	public Object getItem(int position) {
		return mTones == null ? null : mTones.get(position);
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		MXRRingtone tone = (MXRRingtone) getItem(position);

		if (convertView == null) {
			convertView = new MXRToneListItem(mContext);
		}

		// A row marked with STOPPED falls through to the normal striped, unselected look.
		if (mPlayerRow == position && mPlayerState != PlayerState.STOPPED) {
			convertView.setBackgroundColor(mContext.getResources()
					.getColor(R.color.mxr_darkBrown));
			convertView.setSelected(true);
		} else {

			// Even positions get the dark pressable background and odd ones the light one, e.g.
			// position 0 dark, 1 light, 2 dark.
			if (position % 2 == 0) {
				convertView
						.setBackgroundResource(R.drawable.mxr_dk_offwhite_pressable);
			} else {
				convertView
						.setBackgroundResource(R.drawable.mxr_lt_offwhite_pressable);
			}

			convertView.setSelected(false);
		}
		((MXRToneListItem) convertView).setData(tone, mPlayerRow == position ? mPlayerState : PlayerState.IDLE);
		return convertView;
	}

	public void setPlayerRowData(int position, PlayerState state) {
		mPlayerRow = position;
		mPlayerState = state;

	}

	public void resetPlayerRowData() {
		mPlayerRow = -1;
		mPlayerState = PlayerState.IDLE;
	}
}
