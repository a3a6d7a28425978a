/*
 * Event pairing an int user id with an MXRProfile, both set once in final fields.
 */
package com.cyrilor.android.events;

import com.cyrilor.android.api.models.MXRProfile;

public class UserLoggedInEvent {
	
	public final int userId;
	public final MXRProfile user;

	public UserLoggedInEvent(int userId, MXRProfile user) {
		super();
		this.userId = userId;
		this.user = user;
	}

}
