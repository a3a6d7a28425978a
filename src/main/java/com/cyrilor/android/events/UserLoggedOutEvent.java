package com.cyrilor.android.events;

/**
 * Sent after the user has been logged out.
 *
 */
public class UserLoggedOutEvent {
	// nothing
}
