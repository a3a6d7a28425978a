/*
 * Tab-hosted settings screen with a single toggle for high-quality streaming. The toggle starts
 * from MXRUserSettings and writes every change straight back. customizeActionBar is empty, so the
 * action bar is left unchanged.
 */
package com.cyrilor.android.fragments;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ToggleButton;

import com.cyrilor.android.R;
import com.cyrilor.android.utils.MXRUserSettings;

public class MXRSettingsFragment extends MXRBaseFragment
{
	@Override
	public void customizeActionBar(ActionBar actionBar)
	{
	}
	
	@Override
	protected boolean isTabHosted()
	{
		return true;
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		final View rootView = inflater.inflate(R.layout.fragment_settings, container, false);
	    setUpFromSharedPrefs(rootView);
		return rootView;
	}
	
	private void setUpFromSharedPrefs(View root)
	{
		// SETUP HQ STREAMING SETTING
		View view = root.findViewById(R.id.hqStreaming);
		((ToggleButton)view).setChecked(MXRUserSettings.getHighQualityStreamingFlag());
		((ToggleButton)view).setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
			{
				MXRUserSettings.putHighQualityStreamingFlag(isChecked);
			}
		});
	}
}
