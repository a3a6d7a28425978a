/*
 * Lists the device's audio in a list that the text field narrows as the user types, or, in manage
 * mode, the app's own tones with the field hidden. MXRLocalTonesList owns loading, filtering and
 * row actions; this screen wires the filter and registers itself with MXRFragmentController while
 * in front.
 */
package com.cyrilor.android.rd;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.cyrilor.android.Constants;
import com.cyrilor.android.MXRFragmentController;
import com.cyrilor.android.R;
import com.cyrilor.android.widgets.MXRLocalTonesList;

/**
 * Make Your Own: the device's audio, filtered as the user types; each row edits, deletes or sets a
 * sound. With BUNDLE_KEY_MANAGE (Manage Ringtones) only the tones made here, unfiltered.
 */
public class RingdroidSelectActivity extends FragmentActivity {
	private MXRLocalTonesList _list;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.rd_select);
		boolean manage = getIntent().getBooleanExtra(Constants.BUNDLE_KEY_MANAGE, false);
		// Manage mode passes false as the third flag, the same switch that hides the filter below.
		_list = new MXRLocalTonesList(this, (ListView) findViewById(R.id.songList), !manage);
		_list.displayMediaContent();
		EditText filter = (EditText) findViewById(R.id.rd_filter);
		filter.setVisibility(manage ? View.GONE : View.VISIBLE);
		filter.addTextChangedListener(new TextWatcher() {
			// Refilters on every edit, using the whole current text.
			public void afterTextChanged(Editable s) {
				_list.filter(s.toString());
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		MXRFragmentController.setRingtoneMaker(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		MXRFragmentController.setRingtoneMaker(null);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Every result is passed on to the shared controller.
		MXRFragmentController.getFragmentController().onActivityResult(this, requestCode, resultCode, data);
	}
}
