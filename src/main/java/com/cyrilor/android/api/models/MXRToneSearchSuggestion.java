/*
 * Text-only autocomplete entry for ringtone search suggestions.
 */
package com.cyrilor.android.api.models;

import com.cyrilor.android.api.interfaces.IMXRAutocompleteObject;

public class MXRToneSearchSuggestion implements IMXRAutocompleteObject
{
	public final String name;
	public final long count;

	public MXRToneSearchSuggestion(String name, long count)
	{
		this.name = name;
		this.count = count;
	}

	@Override
	public long getId()
	{
		// Every suggestion reports id 0; count is not exposed through the interface.
		return 0;
	}

	@Override
	public String getDisplayText()
	{
		return name;
	}

	@Override
	public String getImageUrl()
	{
		return null;
	}

	@Override
	public String getThumbNailImage()
	{
		return null;
	}

	@Override
	public String getSubtext()
	{
		return null;
	}
}
