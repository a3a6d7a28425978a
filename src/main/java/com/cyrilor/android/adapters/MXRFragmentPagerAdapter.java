/*
 * Serves pages and tab titles by position from two parallel lists; getCount follows the page list,
 * so the title list must be at least as long.
 */
package com.cyrilor.android.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import java.util.List;

/**
 * The pages of a tabbed fragment, with their tab titles.
 */
public class MXRFragmentPagerAdapter extends FragmentStatePagerAdapter {

    private final List<Fragment> mFragments;
    private List<String> mTitles;

    /**
     * Both lists are kept as given, so later changes to them show through this adapter.
     */
    public MXRFragmentPagerAdapter(FragmentManager fm, List<Fragment> fragments, List<String> titles) {
        super(fm);
        mFragments = fragments;
        mTitles = titles;
    }

    @Override
    public Fragment getItem(int position) {
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mTitles.get(position);
    }

    /**
     * notifyDataSetChanged makes the pager re-read getPageTitle; the page list itself does not
     * change.
     */
    public void setTitles(List<String> titles) {
        mTitles = titles;
        notifyDataSetChanged();
    }
}
