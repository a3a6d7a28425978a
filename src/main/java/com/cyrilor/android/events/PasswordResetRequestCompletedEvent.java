package com.cyrilor.android.events;

/**
 * Signals bus that a password reset request has completed.
 *
 */
public class PasswordResetRequestCompletedEvent {
	// nothing here
}
