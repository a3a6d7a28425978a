/*
 * Subclasses Volley's NetworkImageView without adding behaviour; the three constructors pass
 * through to the ones used from code, from XML inflation, and from XML with a default style
 * attribute.
 */
package com.cyrilor.android.volley;

import android.content.Context;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/**
 * The app's base of the Volley image views.
 */
public class MXRNetworkImageView extends NetworkImageView {

    public MXRNetworkImageView(Context context) {
        super(context);
    }

    public MXRNetworkImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MXRNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
