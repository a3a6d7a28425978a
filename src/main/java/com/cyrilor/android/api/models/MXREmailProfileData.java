/*
 * Email login details attached to a profile.
 */
package com.cyrilor.android.api.models;

public class MXREmailProfileData {
	public String name;
	public String id;
}
