// Stand-in for the Facebook SDK 3.x (sign-in, not rebuilt): session states.
package com.facebook;

public enum SessionState {
	/**
	 * Lacks the SDK's OPENING, CREATED_TOKEN_LOADED and OPENED_TOKEN_UPDATED states.
	 */
	CREATED, OPENED, CLOSED, CLOSED_LOGIN_FAILED;

	public boolean isOpened() {
		return this == OPENED;
	}

	public boolean isClosed() {
		return this == CLOSED || this == CLOSED_LOGIN_FAILED;
	}
}
