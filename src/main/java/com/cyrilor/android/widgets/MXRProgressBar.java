/*
 * A progress bar that always spins without a set value and tints its spinner drawable with the
 * app's aqua color. Every constructor runs the same setup.
 */
package com.cyrilor.android.widgets;

import android.content.Context;
import android.graphics.PorterDuff;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.cyrilor.android.R;

public class MXRProgressBar extends ProgressBar {

	public MXRProgressBar(Context context) {
		super(context);
		init();
	}

	public MXRProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public MXRProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		// MULTIPLY blends the color with the drawable's pixels; without a drawable or resources
		// the tint is skipped but the bar still spins.
		if (getIndeterminateDrawable() != null && getResources() != null) {
			getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.mxr_aqua), PorterDuff.Mode.MULTIPLY);
		}
		setIndeterminate(true);
	}

}
