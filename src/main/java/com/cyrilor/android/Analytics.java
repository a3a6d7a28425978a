/*
 * Static wrappers around FlurryAgent. In developer mode, starting a session turns off Flurry
 * logging, crash capture and event logging instead of opening a session, and the end-session,
 * event and error calls send nothing.
 */
package com.cyrilor.android;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.Map;

public class Analytics {	
	/**
	 * The API key is used only outside developer mode, where the session is actually opened.
	 */
	public static void startSession( 				Context 		context, String apiKey ) {
		if ( Constants.DEVELOPER_MODE ) {
			FlurryAgent.setLogEnabled(false);
			FlurryAgent.setCaptureUncaughtExceptions(false);
			FlurryAgent.setLogEvents(false);
		} else {
			FlurryAgent.onStartSession(context, apiKey);
		}
	}
	
	public static void endSession( 					Context			context ) {
		if ( !Constants.DEVELOPER_MODE ) {
			FlurryAgent.onEndSession(context);
		}
	}
	
	public static void reportEvent( 				String 			eventId, Map 	params ) {
		if ( !Constants.DEVELOPER_MODE ) {
			FlurryAgent.onEvent( eventId, params );
		}
	}
	
	public static void reportPageView( 				String 			pageName ) {
		FlurryAgent.onPageView();
	}
	
	public static void reportError( 				String 			errorId, String message, String errorClass ) {
		if ( !Constants.DEVELOPER_MODE ){
			FlurryAgent.onError(errorId, message, errorClass);	
		}
	}

}
