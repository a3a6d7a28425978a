/*
 * Event carrying an error message and a cancelled flag; the one-argument constructor sets the
 * message to an empty string instead of null.
 */
package com.cyrilor.android.events;

public class AuthenticationFailedEvent {
	public String errorMessage;
	public boolean cancelled;
	
	public AuthenticationFailedEvent(String errorMessage, boolean cancelled) {
		this.errorMessage = errorMessage;
		this.cancelled = cancelled;
	}
	
	public AuthenticationFailedEvent(boolean cancelled) {
		this.errorMessage = "";
		this.cancelled = cancelled;
	}
}
