/*
 * A popup anchored to a view that shows search tags as a grid of buttons. openPopup picks which of
 * three markers (left, center, right) is visible, fills the grid and shows the popup. A tag button
 * click posts that tag on the shared bus as a tag-selected event.
 */
package com.cyrilor.android.widgets;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;

import com.cyrilor.android.R;
import com.cyrilor.android.events.SearchTagSelectedEvent;
import com.cyrilor.android.utils.BusProvider;
import com.cyrilor.android.widgets.thirdparty.PopupView;

import java.util.ArrayList;

public class MXRSearchTagPopup extends PopupView implements View.OnClickListener {

	private ImageView left, right, center;
	private GridView grid;

	public MXRSearchTagPopup(View anchor) {
		super(anchor);
		setContentView(R.layout.searchtag_popover);
		left = (ImageView) root.findViewById(R.id.left);
		center = (ImageView) root.findViewById(R.id.center);
		right = (ImageView) root.findViewById(R.id.right);
		grid = (GridView) root.findViewById(R.id.grid);
	}

	/**
	 * placement is compared with the marker view ids; any other value shows the center marker.
	 */
	public void openPopup(int placement, ArrayList<String> tags) {
		switch (placement) {
		case R.id.left:
			left.setVisibility(View.VISIBLE);
			right.setVisibility(View.INVISIBLE);
			center.setVisibility(View.INVISIBLE);
			break;
		case R.id.right:
			left.setVisibility(View.INVISIBLE);
			right.setVisibility(View.VISIBLE);
			center.setVisibility(View.INVISIBLE);
			break;
		case R.id.center:
		default:
			left.setVisibility(View.INVISIBLE);
			right.setVisibility(View.INVISIBLE);
			center.setVisibility(View.VISIBLE);
			break;
		}
		// A new adapter each time, so the grid always shows the list passed in.
		grid.setAdapter(new TagAdapter(tags));
		showLikePopDownMenu(0, 10);

	}

	@Override
	public void onClick(View v) {
		// Each button holds its tag text under this key, set in getView.
		String tag = (String) v.getTag(R.id.stationtag_data);
		BusProvider.getInstance().post(new SearchTagSelectedEvent(tag));
	}

	class TagAdapter extends BaseAdapter {

		/**
		 * May be null; getCount and getItem then act as if the list were empty.
		 */
		ArrayList<String> tags;

		TagAdapter(ArrayList<String> data) {
			tags = data;
		}

		@Override
		public int getCount() {
			return tags == null ? 0 : tags.size();
		}

		@Override
		public Object getItem(int position) {
			return tags == null ? null : tags.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids come from the tag's string hash, so duplicate tags share an id; a null item gets
			// 0.
			String item = (String) getItem(position);
			if (item != null) {
				return item.hashCode();
			}
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			String tagItem = (String) getItem(position);
			Resources r = parent.getContext().getResources();
			Button view = (Button) convertView;
			// Recycled buttons keep their listener and colors, so only new buttons get them; the
			// text and tag are set again every time.
			if (view == null) {
				view = new Button(parent.getContext());
				view.setOnClickListener(MXRSearchTagPopup.this);
				view.setBackgroundColor(r.getColor(R.color.mxr_lightBrown));
				view.setTextColor(r.getColor(R.color.mxr_white));
			}
			view.setText(tagItem);
			view.setTag(R.id.stationtag_data, tagItem);
			return view;
		}

	}
}
