/*
 * Base for screens made of a custom header above swipeable tabs; subclasses supply the tab
 * fragments, their titles and the header view. onCreateView inflates the layout and places the
 * header. onViewCreated then builds the pager adapter, binds the pager and tab indicator, and
 * restores the tab index that onSaveInstanceState stored under "tab". Subclasses can later rebuild
 * the tabs wholesale or only retitle them.
 */
package com.cyrilor.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.cyrilor.android.R;
import com.cyrilor.android.adapters.MXRFragmentPagerAdapter;
import com.viewpagerindicator.TabPageIndicator;

import java.util.List;

public abstract class MXRTabbedFragment extends MXRBaseFragment
{
    private MXRFragmentPagerAdapter mTabAdapter;

    private ViewPager mViewPager;

    private TabPageIndicator mTabPageIndicator;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.fragment_tabbed, container, false);

        if (null != rootView)
        {
            RelativeLayout headerContainer = (RelativeLayout) rootView.findViewById(R.id.tabbed_fragment_header);
            // The header is added into the fixed container, so getHeaderView must return a view
            // that has no parent yet, as addView requires.
            View headerView = getHeaderView(inflater, headerContainer);
            headerContainer.addView(headerView);
        }

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        initializeViewPager();

        if (savedInstanceState != null)
        {
            // This must follow initializeViewPager, since the pager and its adapter only exist
            // after that call.
            mViewPager.setCurrentItem(savedInstanceState.getInt("tab"));
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        outState.putInt("tab", mViewPager.getCurrentItem());
    }

    /**
     * Runs from onViewCreated. Until then mViewPager and mTabPageIndicator are null, so
     * setViewPagerToIndex, reloadTabs and onSaveInstanceState depend on it having run first.
     */
    protected void initializeViewPager()
    {
        mTabAdapter = new MXRFragmentPagerAdapter(getChildFragmentManager(), getFragments(), getTitles());
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mTabAdapter);
        mTabPageIndicator = (TabPageIndicator) findViewById(R.id.titles);
        mTabPageIndicator.setViewPager(mViewPager);
    }

    protected MXRFragmentPagerAdapter getTabAdapter()
    {
        return mTabAdapter;
    }

    /**
     * Builds a new adapter from fresh getFragments() and getTitles() results, for when the set of
     * tabs changes, then has the indicator redraw its tabs.
     */
    protected void reloadTabs()
    {
        mTabAdapter = new MXRFragmentPagerAdapter(getChildFragmentManager(), getFragments(), getTitles());
        mViewPager.setAdapter(mTabAdapter);
        mTabPageIndicator.notifyDataSetChanged();
    }

    /**
     * Changes only the titles of the existing tabs, and does nothing until the pager, adapter and
     * indicator are all set up.
     */
    protected void refreshTabs()
    {
        if (mTabAdapter != null && mViewPager != null && mTabPageIndicator != null)
        {
            mTabAdapter.setTitles(getTitles());
            mTabPageIndicator.notifyDataSetChanged();
        }
    }

    protected void setViewPagerToIndex(int index)
    {
        mViewPager.setCurrentItem(index);
    }

    protected abstract List<Fragment> getFragments();

    protected abstract List<String> getTitles();

    protected abstract View getHeaderView(LayoutInflater inflater, ViewGroup container);
}
