/*
 * Adds load-more paging to MXRListView: a loading footer sits under the list and, when a scroll
 * settles near the end, it asks a DataRequestListener for the next batch. mIsLoadingData keeps one
 * request in flight at a time; the owner clears it through finishedLoadingData or setAdapter, and
 * calls setNoMoreResults to end paging for good.
 */
package com.cyrilor.android.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrilor.android.R;

public class MXRInfiniteScrollListView extends MXRListView implements AbsListView.OnScrollListener {

    /**
     * Number of elements to load per request. Should the number of results in the response is less
     * than the loadIncrement, then the data source has runout of elements.
     */
    private final int loadIncrement = 20;

    /**
     * Indicates if more data is being currently loaded.
     */
    private boolean mIsLoadingData = false;

    private DataRequestListener dataRequestListener;

    private RelativeLayout mFooterLayout;

    public MXRInfiniteScrollListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public MXRInfiniteScrollListView(Context context) {
        super(context);

        init();
    }

    public MXRInfiniteScrollListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    private void init() {
        // The list view comes from the parent's init, which has already run because the super
        // constructor is called first.
        getListView().setOnScrollListener(this);

        mFooterLayout = (RelativeLayout) LayoutInflater.from(getContext()).inflate(
                R.layout.list_footer_searchresults, null);
        // Added with isSelectable false, so tapping the footer does not trigger item clicks.
        getListView().addFooterView(mFooterLayout, null, false);
    }

    public void setDataRequestListener(DataRequestListener listener) {
        dataRequestListener = listener;
    }

    @Override
    public void setAdapter(BaseAdapter listAdapter) {
        super.setAdapter(listAdapter);

        // A new adapter counts as the end of any load in progress, so paging can start again.
        mIsLoadingData = false;
    }

    /**
     * Replaces the spinner with a count of loaded items and removes the scroll listener, so no
     * further requests are made.
     */
    public void setNoMoreResults() {
        mFooterLayout.findViewById(R.id.footer_loading).setVisibility(GONE);
        TextView endOfResultsLabel = (TextView) mFooterLayout
                .findViewById(R.id.footer_end_of_results);

        // The count comes from the adapter as held by MXRListView, so the footer is not counted.
        if (getResources() != null) {
            String descText = getResources().getString(R.string.end_of_results_count,
                    getCount());
            endOfResultsLabel.setText(descText);
        }
        endOfResultsLabel.setVisibility(VISIBLE);
        getListView().setOnScrollListener(null);
    }

    public void finishedLoadingData() {
        mIsLoadingData = false;
    }

    public int getLoadIncrement() {
        return loadIncrement;
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
            int totalItemCount) {
        // Not used
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // The check runs only when the scroll state changes, not on every scroll step. Loading
        // starts once the first visible row is within 15 of the end; for example with 40 rows it
        // starts when row 25 or later is at the top.
        if (!mIsLoadingData
                && view.getFirstVisiblePosition() >= (view.getCount() - (loadIncrement - 5))) {
            // When the last element of the result set has not been loaded, go ahead and request
            // more data from the listener implementation

            if (view.getCount() < loadIncrement) {
                // There aren't enough results to show beyond the first load-- don't show
                // the loading footer
                view.setOnScrollListener(null);
            } else {
                // Set before calling the listener so a second scroll event cannot send a duplicate
                // request while this one is pending.
                mIsLoadingData = true;
                if (dataRequestListener != null) {
                    dataRequestListener.onMoreDataRequested();
                }
            }
        }
    }

    public interface DataRequestListener {
        public void onMoreDataRequested();
    }
}
