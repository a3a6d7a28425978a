/*
 * Holds one navigation drawer entry, pairing an image and a label resource id with an item id. The
 * constants give ids 0 through 8 for the drawer actions.
 */
package com.cyrilor.android.navigation;

public class MXRDrawerMenuItem {
    /**
     * Nothing in this class checks that an item id passed to the constructor is one of these
     * constants.
     */
    public static final int PROFILE = 0;
    public static final int RADIO = 1;
    public static final int RINGTONES = 2;
    public static final int CREATE_TONE = 3;
    public static final int WALLPAPERS = 4;
    public static final int FEEDBACK = 5;
    public static final int ABOUT = 6;
    public static final int EXIT = 7;
    public static final int DIAGNOSTICS = 8;
    private int mImageResourceId;
    private int mLabelResourceId;
	private int mItemId;

    public MXRDrawerMenuItem(int imageResId, int labelResId, int itemId) {
        mImageResourceId = imageResId;
        mLabelResourceId = labelResId;
    	mItemId = itemId;
    }

    public int getItemId() {
    	return mItemId;
    }
    public int getImageResourceId() {
        return mImageResourceId;
    }

    public int getLabelResourceId() {
        return mLabelResourceId;
    }
}
