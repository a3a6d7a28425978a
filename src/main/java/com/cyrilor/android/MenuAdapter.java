/*
 * Fills the menu grid with one cell per CyrilorMenuItem: an icon above a bold label. The labels
 * and icons live in two static enum maps filled by the constructor, and getView maps each cell
 * position to the constant with the same ordinal. Every constant needs an entry in both maps,
 * because getCount uses the size of the label map and getView unboxes the icon id.
 */
package com.cyrilor.android;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.EnumMap;

public class MenuAdapter extends BaseAdapter {
	private Context mContext;
	/**
	 * Scales the fixed cell height.
	 */
	private float mDensity = 1;

	/**
	 * Static, so all adapters share them; each constructor call puts the same entries again.
	 */
	private static EnumMap<CyrilorMenuItem, String> mMenuNames = new EnumMap<CyrilorMenuItem, String>(
			CyrilorMenuItem.class);
	private static EnumMap<CyrilorMenuItem, Integer> mThumbIds = new EnumMap<CyrilorMenuItem, Integer>(
			CyrilorMenuItem.class);

	public MenuAdapter(Context c, float density) {
		mContext = c;
		mDensity = density;

		mMenuNames.put(CyrilorMenuItem.Home, "Home");
		mMenuNames.put(CyrilorMenuItem.Ringtones, "Ringtones");
		mMenuNames.put(CyrilorMenuItem.MP3s, "MP3s");
		mMenuNames.put(CyrilorMenuItem.Wallpapers, "Wallpapers");
		mMenuNames.put(CyrilorMenuItem.Videos, "Videos");
		mMenuNames.put(CyrilorMenuItem.Apps, "Apps");
		mMenuNames.put(CyrilorMenuItem.MakeYourOwn, "Make Your Own");
		mMenuNames.put(CyrilorMenuItem.Search, "Search");
		mMenuNames.put(CyrilorMenuItem.More, "More...");
		mMenuNames.put(CyrilorMenuItem.MyContent, "My Content");
	
		mThumbIds.put(CyrilorMenuItem.Home, R.drawable.icon_home);
		mThumbIds.put(CyrilorMenuItem.Ringtones, R.drawable.icon_ringtone);
		mThumbIds.put(CyrilorMenuItem.MP3s, R.drawable.icon_mp3);
		mThumbIds.put(CyrilorMenuItem.Wallpapers, R.drawable.icon_wallpaper);
		mThumbIds.put(CyrilorMenuItem.Videos, R.drawable.icon_video);
		mThumbIds.put(CyrilorMenuItem.Apps, R.drawable.icon_app);
		mThumbIds.put(CyrilorMenuItem.MakeYourOwn, R.drawable.icon_myo);
		mThumbIds.put(CyrilorMenuItem.Search, R.drawable.icon_search);
		mThumbIds.put(CyrilorMenuItem.More, R.drawable.icon_more);
		mThumbIds.put(CyrilorMenuItem.MyContent, R.drawable.icon_featured);
	}

	public int getCount() {
		// Ten entries, so position n shows the constant with ordinal n.
		return mMenuNames.size();
	}

	public Object getItem(int position) {
		// Every position gives a null item and id 0; the constant is kept on the cell's tag
		// instead.
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout v;
		ImageView imageView;
		TextView textView;

		// Create a new view if passed convertView is null
		if (convertView == null) {

			v = new LinearLayout(mContext);
			v.setOrientation(LinearLayout.VERTICAL);
			v.setGravity(Gravity.CENTER_HORIZONTAL);
			// The cell is 105 units tall times density, e.g. 157 pixels at density 1.5.
			v.setLayoutParams(new AbsListView.LayoutParams(
					ViewGroup.LayoutParams.WRAP_CONTENT, (int) (105f * mDensity)));

			imageView = new ImageView(mContext);
			// This padding is in raw pixels, not scaled.
			imageView.setPadding(8, 8, 8, 0);

			textView = new TextView(mContext);
			textView.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
			textView.setGravity(Gravity.CENTER_HORIZONTAL);

			v.addView(imageView);
			v.addView(textView);
		} else {
			v = (LinearLayout) convertView;
			// A reused cell keeps the image at child 0 and the text at child 1, in the order
			// addView used.
			imageView = (ImageView) v.getChildAt(0);
			textView = (TextView) v.getChildAt(1);
		}

		final CyrilorMenuItem label = CyrilorMenuItem.get(position);
		textView.setText(mMenuNames.get(label));
		v.setTag(label);
		imageView.setImageResource(mThumbIds.get(label));

		return v;
	}

}
