/*
 * Turns a list of autocomplete results into rows, each with an optional network thumbnail and up
 * to two lines of text. An empty list still yields one row reading "No results found", so
 * getCount, getItem and getItemId all handle size zero as a special case. The adapter keeps a
 * reference to the list it was given, so getView always reads the caller's current contents.
 */
package com.cyrilor.android.adapters;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.cyrilor.android.MXRApplication;
import com.cyrilor.android.R;
import com.cyrilor.android.api.interfaces.IMXRAutocompleteObject;
import com.cyrilor.android.volley.MXRNetworkImageView;

import java.util.ArrayList;

public class MXRAutocompleteArrayAdapter<T extends IMXRAutocompleteObject> extends ArrayAdapter<T> {
	private LayoutInflater inflater;
	private int mLayoutId;
	private ArrayList<T> mApiObjects;

	public MXRAutocompleteArrayAdapter(Context context, int layoutId,
			ArrayList<T> objects) {
		super(context, layoutId, objects);

		inflater = LayoutInflater.from(context);

		mLayoutId = layoutId;

		mApiObjects = objects;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;

		// Rows are recycled. The holder caches the three child views, so findViewById runs only
		// when a row is first inflated.
		if (convertView == null) {
			convertView = inflater.inflate(mLayoutId, parent, false);

			holder = new ViewHolder();
			holder.imageView = (MXRNetworkImageView) convertView
					.findViewById(R.id.image);
			holder.text1 = (TextView) convertView.findViewById(R.id.text_1);
			holder.text2 = (TextView) convertView.findViewById(R.id.text_2);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The placeholder row hides the image and the subtitle. Because views are recycled, the
		// other branch must set both visibilities again.
		if (mApiObjects.size() == 0) {
			holder.imageView.setVisibility(View.GONE);
			holder.text1.setText("No results found");
			holder.text2.setVisibility(View.GONE);
		} else {

			T autocompleteObject = getItem(position);

			String imageUrl = autocompleteObject.getThumbNailImage();

			String text1 = autocompleteObject.getDisplayText();
			String text2 = autocompleteObject.getSubtext();

			if (!TextUtils.isEmpty(imageUrl)) {
				if (!imageUrl.contains("http://") && !imageUrl.contains("https://")) {
					imageUrl = "";
				}
				holder.imageView.setImageUrl(imageUrl,
						MXRApplication.getImageLoader());
				holder.imageView.setVisibility(View.VISIBLE);
			} else {
				holder.imageView.setVisibility(View.GONE);
			}

			if (!TextUtils.isEmpty(text1)) {
				holder.text1.setText(text1);
			}

			if (!TextUtils.isEmpty(text2)) {
				holder.text2.setText(text2);
				holder.text2.setVisibility(View.VISIBLE);
			} else {
				holder.text2.setVisibility(View.GONE);
			}
		}

		return convertView;
	}

	/**
	 * Returns null for the single placeholder row shown when the list is empty.
	 */
	@Override
	public T getItem(int position) {
		if (mApiObjects != null && mApiObjects.size() != 0) {
			return mApiObjects.get(position);
		}

		return null;
	}

	/**
	 * A null list gives zero rows, and an empty list gives one row for the placeholder. Any other
	 * list gives one row per item, e.g. three results give three rows.
	 */
	@Override
	public int getCount() {
		if (mApiObjects == null) {
			return 0;
		} else {
			if (mApiObjects.size() == 0) {
				return 1;
			} else {
				return mApiObjects.size();
			}
		}
	}

	@Override
	public long getItemId(int position) {
		// The placeholder row and a null list both report id 0.
		if (mApiObjects != null && mApiObjects.size() != 0) {
			return mApiObjects.get(position).getId();
		}
		return 0;
	}

	private class ViewHolder {
		MXRNetworkImageView imageView;
		TextView text1;
		TextView text2;
	}
}
