package com.cyrilor.android.events;

/**
 * Signals bus that the User has requested a logout, and that all app-state relating to
 * user-specific data should be cleared.
 * <br><br>
 * NOTE: this concerns *only* for user-specific data, so data about the music or stations should
 * not be cleared - only user-specific data.
 *
 */
public class LogoutRequestCompleteEvent {
	// nothing here
}
