/*
 * A centered tab label in dark brown text, with bottom padding from a dimension resource and the
 * tab indicator drawable as its background.
 */
package com.cyrilor.android.widgets;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.cyrilor.android.R;

public class MXRTabIndicator extends TextView {

	public MXRTabIndicator(Context context, String title) {
		super (context);
		setText (title);
		setTextColor(context.getResources().getColor(R.color.mxr_darkBrown));
		setGravity(Gravity.CENTER);
		setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.tab_padding_bottom));
		setBackgroundResource (R.drawable.mxr_tab_indicator);
	}
	
}
