/*
 * Event carrying a single verifier string in a final public field.
 */
package com.cyrilor.android.events;

public class OAuthVerifierReceivedEvent {

	public final String verifier;
	
	public OAuthVerifierReceivedEvent(String verifier) {
		super();
		this.verifier = verifier;
	}

}
