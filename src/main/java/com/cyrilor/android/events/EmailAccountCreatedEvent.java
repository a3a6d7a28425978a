/*
 * Event carrying an email and password string pair in final public fields.
 */
package com.cyrilor.android.events;

public class EmailAccountCreatedEvent {
	
	public final String email;
	public final String password;

	public EmailAccountCreatedEvent(String email, String password) {
		super();
		this.email = email;
		this.password = password;
	}
	
}
