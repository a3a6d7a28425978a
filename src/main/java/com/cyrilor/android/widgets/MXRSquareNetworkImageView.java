/*
 * An image view that loads from the network and always measures as a square. Its side is taken
 * from the width, the height, the smaller or the larger of the two, as chosen by the fixedAlong
 * XML attribute, with width as the default.
 */
package com.cyrilor.android.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.cyrilor.android.R;
import com.cyrilor.android.volley.MXRNetworkImageView;

/**
 *         This helps in rendering squares using network image view
 * 
 */
public class MXRSquareNetworkImageView extends MXRNetworkImageView {

	/**
	 * Last square side used; it starts at 1 and only grows, so the view never shrinks after a
	 * larger measure.
	 */
	private int squareDimen = 1;
	private FixedAlong fixedAlong = FixedAlong.width;

	public enum FixedAlong {
		width, height, smallest, largest
	}

	public MXRSquareNetworkImageView(Context context) {
		this(context, null);
	}

	public MXRSquareNetworkImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MXRSquareNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SquareImage, 0, 0);
		String boundBy = a.getString(R.styleable.SquareImage_fixedAlong);
		if (boundBy != null) {
			// The attribute must match a constant name exactly, because valueOf throws
			// IllegalArgumentException on any other string.
			fixedAlong = FixedAlong.valueOf(boundBy);
		}
		if (fixedAlong == null) {
			fixedAlong = FixedAlong.width;
		}
		a.recycle();
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

		// Figure out the new size.
		final int desiredDimen;
		switch (fixedAlong) {
		// default is placed with width, so any unlisted value falls back to the width.
		default:
		case width:
			desiredDimen = getMeasuredWidth();
			break;
		case height:
			desiredDimen = getMeasuredHeight();
			break;
		case smallest:
			desiredDimen = getMeasuredHeight() > getMeasuredWidth() ? getMeasuredWidth() : getMeasuredHeight();
			break;
		case largest:
			desiredDimen = getMeasuredHeight() > getMeasuredWidth() ? getMeasuredHeight() : getMeasuredWidth();
			break;
		}

		// With a 300×200 measure and smallest, the wanted side is 200; if an earlier pass reached
		// 300, the side stays 300.
		if (desiredDimen > squareDimen) {
			squareDimen = desiredDimen;
		}

		// Set the desired size.
		setMeasuredDimension(squareDimen, squareDimen);
	}
}
