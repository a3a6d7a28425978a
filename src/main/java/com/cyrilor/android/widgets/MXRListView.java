/*
 * Wraps a ListView with a progress bar and an optional header in one inflated layout. The progress
 * bar stays up until an adapter is set, when it is hidden and the list is shown; subclasses reach
 * the inner list through getListView.
 */
package com.cyrilor.android.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cyrilor.android.R;

/**
 * Custom widget providing a unified List layout across the application, to
 * avoid much of the boilerplate that constantly repeats itself when creating
 * list behavior.
 * 
 */
public class MXRListView extends RelativeLayout {

    private ProgressBar mProgressBar;

    private ListView mListView;

    private TextView mHeaderTextView;

    private BaseAdapter mListAdapter;

    public MXRListView(Context context, AttributeSet attrs) {
        super(context, attrs);

        init();
    }

    public MXRListView(Context context) {
        super(context);

        init();
    }

    public MXRListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        init();
    }

    private void init() {
        // Inflated straight into this layout, so the child views below can be found with this
        // view's own findViewById.
        LayoutInflater.from(getContext()).inflate(R.layout.view_mxrlistview, this,
                true);

        mProgressBar = (ProgressBar) findViewById(R.id.mxr_listview_progress);
        mListView = (ListView) findViewById(R.id.mxr_listview_list);
        mHeaderTextView = (TextView) findViewById(R.id.mxr_listview_header);
    }

    protected ListView getListView() {
        return mListView;
    }

    protected int getCount() {
        // Returns 0 before any adapter is set, rather than failing.
        return (mListAdapter == null) ? 0 : mListAdapter.getCount();
    }

    public BaseAdapter getAdapter() {
        return mListAdapter;
    }
    
    public boolean hasNoData() {
        // Also true when the adapter field is set but the inner list has none, so checking one
        // side alone is not enough.
        return (mListView == null || mListAdapter == null || mListView.getAdapter() == null);
    }
    
    public void setAdapter(BaseAdapter listAdapter) {
        mListAdapter = listAdapter;
        mListView.setAdapter(mListAdapter);
        // Setting an adapter, even an empty one, marks loading as done; no code here brings the
        // progress bar back.
        mProgressBar.setVisibility(GONE);
        mListView.setVisibility(VISIBLE);
    }
    
    public void setHeaderText(String text) {
        mHeaderTextView.setText(text);
        // The header appears only after text is set; the layout decides its visibility until then.
        mHeaderTextView.setVisibility(VISIBLE);
    }
    
    public void setOnItemClickListener(AdapterView.OnItemClickListener listener) {
        mListView.setOnItemClickListener(listener);
    }
}
