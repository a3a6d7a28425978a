/*
 * Wraps a focusable PopupWindow, dismissed by outside touches, around an anchor view: its content
 * is inflated from a layout id, then it is shown as a drop-down below the anchor at the given
 * offsets.
 */
package com.cyrilor.android.widgets.thirdparty;

import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.PopupWindow;

/**
 * A popup window dropped down from an anchor view.
 */
public class PopupView {

    protected final View anchor;
    protected final PopupWindow window;
    protected View root;

    public PopupView(View anchor) {
        this.anchor = anchor;
        window = new PopupWindow(anchor.getContext());
        // The background is the transparent color 0.
        window.setBackgroundDrawable(new ColorDrawable(0));
        window.setOutsideTouchable(true);
        window.setFocusable(true);
    }

    public void setContentView(int layoutId) {
        // Inflated without a parent, so the layout root's own layout params are dropped.
        root = LayoutInflater.from(anchor.getContext()).inflate(layoutId, null);
        window.setContentView(root);
    }

    public void setWidth(int width) {
        window.setWidth(width);
    }

    public void setHeight(int height) {
        window.setHeight(height);
    }

    public void showLikePopDownMenu(int xOffset, int yOffset) {
        window.showAsDropDown(anchor, xOffset, yOffset);
    }

    public void dismiss() {
        window.dismiss();
    }
}
