/*
 * Lets artists and tone suggestions be shown in one autocomplete list.
 */
package com.cyrilor.android.api.interfaces;

public interface IMXRAutocompleteObject
{
	public long getId();
	public String getDisplayText();
	public String getImageUrl();
	public String getThumbNailImage();
	public String getSubtext();
}
