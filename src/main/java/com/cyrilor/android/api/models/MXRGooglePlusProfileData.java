/*
 * Google account details attached to a profile.
 */
package com.cyrilor.android.api.models;

public class MXRGooglePlusProfileData {

	public String id;
	public String name;
	public String link;

}
