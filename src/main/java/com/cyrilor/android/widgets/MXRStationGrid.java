/*
 * A panel that shows a spinner until init gets a station list, then shows the stations as a grid
 * of square badges. The cell size is half the screen width, worked out once and shared by all
 * grids. Each badge is told that width so it can fetch an image of matching size. Item clicks are
 * passed through to the inner grid.
 */
package com.cyrilor.android.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.cyrilor.android.R;
import com.cyrilor.android.api.models.MXRStation;

import java.util.ArrayList;
import java.util.List;

public class MXRStationGrid extends RelativeLayout {

	private GridView mGridView;
	private ProgressBar mProgressBar;
	/**
	 * Shared by every grid; -1 means not yet computed.
	 */
	private static int item_width = -1;
	private static int item_height = -1;

	public MXRStationGrid(Context context) {
		this(context, null, 0);
	}

	public MXRStationGrid(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MXRStationGrid(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		LayoutInflater.from(context).inflate(R.layout.view_mxrgrid, this, true);
		mGridView = (GridView) findViewById(R.id.mxrgrid_grid);
		mProgressBar = (ProgressBar) findViewById(R.id.mxrgrid_progressbar);
		// Only the first grid reads the display; e.g. a 1080-pixel-wide screen gives 540×540
		// cells.
		if (item_width < 0) {
			final WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			final DisplayMetrics metrics = new DisplayMetrics();
			wm.getDefaultDisplay().getMetrics(metrics);
			item_width = item_height = metrics.widthPixels / 2;
		}
		// The spinner shows until init is called.
		showSpinner();
	}

	public void init(ArrayList<MXRStation> stations) {
		showGrid();
		mGridView.setAdapter(new StationAdapter(mGridView.getContext(), stations));
	}

	private void showSpinner() {
		mGridView.setVisibility(View.GONE);
		mProgressBar.setVisibility(View.VISIBLE);
	}

	private void showGrid() {
		mGridView.setVisibility(View.VISIBLE);
		mProgressBar.setVisibility(View.GONE);
	}

	public void hideProgressBar() {
		// Removes every child, the grid included, not only the spinner.
		removeAllViews();
	}

	class StationAdapter extends BaseAdapter {

		private List<MXRStation> mStations;

		private final Context mContext;

		/**
		 * @param c
		 *            The context
		 */
		public StationAdapter(Context c, List<MXRStation> displayableObjects) {
			mContext = c;
			mStations = displayableObjects;
		}

		@Override
		public int getCount() {
			return mStations == null ? 0 : mStations.size();
		}

		@Override
		public Object getItem(int position) {
			// Returns the position itself, not the station.
			return position;
		}

		@Override
		public long getItemId(int position) {
			// Assumes a non-null list; getCount reports 0 for null, so the grid does not ask.
			MXRStation station = mStations.get(position);
			return station.id;
		}

		// create a new station badge for each item not recycled by the grid
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			MXRStation station = mStations.get(position);

			if (convertView == null) { // if it's not recycled, initialize some
										// attributes

				MXRStationBadge view = new MXRStationBadge(mContext);
				view.setScaleType(ImageView.ScaleType.FIT_XY);
				// Fixed cell size, so every badge is square and half the screen wide.
				view.setLayoutParams(new AbsListView.LayoutParams(item_width, item_height));
				convertView = view;
			}
			((MXRStationBadge) convertView).setStation(station, item_width);
			return convertView;
		}

	}

	public void setOnItemClickListener(AdapterView.OnItemClickListener clickListener) {
		mGridView.setOnItemClickListener(clickListener);
	}
}
