/*
 * Event carrying one MXRProfile in a final field set by the constructor.
 */
package com.cyrilor.android.events;

import com.cyrilor.android.api.models.MXRProfile;

public class UserProfileUpdatedEvent {
	
	public final MXRProfile user;

	public UserProfileUpdatedEvent(MXRProfile user) {
		super();
		this.user = user;
	}

}
