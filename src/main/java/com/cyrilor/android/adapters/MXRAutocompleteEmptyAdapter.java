/*
 * Supplies a single fixed row for an autocomplete list that has nothing to suggest, showing either
 * a help text or an image. Each constructor inflates its layout once. getView then returns that
 * same view for every position and ignores convertView, while getItem yields null and getItemId
 * yields 0.
 */
package com.cyrilor.android.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyrilor.android.R;

public class MXRAutocompleteEmptyAdapter extends ArrayAdapter<Object> {

	private View mView;

	/**
	 * Text variant: the help string is written into the layout's R.id.text view.
	 */
	public MXRAutocompleteEmptyAdapter(Context context, String helpText) {
		super(context, R.layout.list_item_empty_autocomplete_text);

		mView = LayoutInflater.from(context).inflate(
				R.layout.list_item_empty_autocomplete_text, null, false);

		if (mView != null) {
			TextView textView = (TextView) mView.findViewById(R.id.text);
			textView.setText(helpText);
		}
	}

	/**
	 * Image variant: vectorImageId is a drawable resource that is set on the layout's R.id.image
	 * view.
	 */
	public MXRAutocompleteEmptyAdapter(Context context, int vectorImageId) {
		super(context, R.layout.list_item_empty_autocomplete_image);

		mView = LayoutInflater.from(context).inflate(
				R.layout.list_item_empty_autocomplete_image, null, false);

		if (mView != null) {
			ImageView imageView = (ImageView) mView.findViewById(R.id.image);
			imageView.setImageResource(vectorImageId);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		return mView;
	}

	@Override
	public int getCount() {
		// Always reports one row so the list shows the fixed view even though the adapter holds no
		// items.
		return 1;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}
}
