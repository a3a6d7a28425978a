/*
 * Checked exception for sharing failures that carries a Reason. The exception message is the
 * reason's short text, and getReason lets callers branch on the cause.
 */
package com.cyrilor.android.utils;

public class MXRSharingException extends Exception {
	
	public static enum Reason {
		AUTHENTICATION_REQUIRED("authentication required"),
		UNSUPPORTED_METHOD("not supported"),
		UNKNOWN("unknown error");
		
		String message;
		
		Reason(String message){
			this.message = message;
		}
	}
	
	private Reason reason;
	
	public MXRSharingException(Reason reason){
		super(reason.message);
		this.reason = reason;
	}
	
	public Reason getReason(){
		return this.reason;
	}

}
