/*
 * Base for search result screens. Its whole view is an infinite-scroll list built in code:
 * reaching the end calls loadMoreResults, and a tap calls itemClicked with the row position.
 * startSearch runs on every resume that finds the list empty. The header text and adapter are kept
 * in fields so a rebuilt view gets them back in onCreateView.
 */
package com.cyrilor.android.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.cyrilor.android.widgets.MXRInfiniteScrollListView;

public abstract class MXRSearchResultsFragment extends MXRBaseFragment implements AdapterView.OnItemClickListener
{
	private String mHeaderText;
	private MXRInfiniteScrollListView mInfiniteScrollListView;
	private BaseAdapter mAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		mInfiniteScrollListView = new MXRInfiniteScrollListView(getActivity());
		mInfiniteScrollListView.setOnItemClickListener(this);
		mInfiniteScrollListView.setDataRequestListener(new MXRInfiniteScrollListView.DataRequestListener()
		{
			@Override
			public void onMoreDataRequested()
			{
				loadMoreResults();
			}
		});
		// Restores state saved by setHeaderText and setAdapter before the view was last torn down.
		if (!TextUtils.isEmpty(mHeaderText)) mInfiniteScrollListView.setHeaderText(mHeaderText);
		if (mAdapter != null) mInfiniteScrollListView.setAdapter(mAdapter);
		return mInfiniteScrollListView;
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// This covers both the first display and a return after the view was rebuilt without data.
		if (mInfiniteScrollListView.hasNoData())
		{
			startSearch();
		}
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		itemClicked(position);
	}
	
	/**
	 * Needs onCreateView to have run, since it writes straight to the list view.
	 */
	protected void setHeaderText(String text)
	{
		mHeaderText = text;
		mInfiniteScrollListView.setHeaderText(mHeaderText);
	}
	
	protected void setAdapter(BaseAdapter adapter)
	{
		mAdapter = adapter;
		mInfiniteScrollListView.setAdapter(mAdapter);
	}
	
	protected void setNoMoreResults()
	{
		mInfiniteScrollListView.setNoMoreResults();
	}
	
	protected void finishedLoadingData()
	{
		mInfiniteScrollListView.finishedLoadingData();
	}
	
	/**
	 * Page size subclasses should request, taken from the list view.
	 */
	protected int getLoadIncrement()
	{
		return mInfiniteScrollListView.getLoadIncrement();
	}
	
	protected abstract void startSearch();
	protected abstract void loadMoreResults();
	protected abstract void itemClicked(int position);
}
