/*
 * Facebook account details attached to a profile.
 */
package com.cyrilor.android.api.models;

public class MXRFacebookData {
	public String id;
	public String username;
	public String name;
	public String link;
}
