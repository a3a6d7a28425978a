/*
 * Event reporting a playback status as an int code, one of sixteen constants, plus a message
 * string that the constructor always sets to a non-null value. getErrorMessageFromCode turns a
 * code into an upper-case label, so a code can be logged without each subscriber keeping its own
 * table of names.
 */
package com.cyrilor.android.events;

public class SongPlaybackStatusEvent {
	
	/**
	 * Codes run from 0 to 15 with no gaps; a new code needs a unique value and a matching case in
	 * getErrorMessageFromCode, or it is reported as UNKNOWN.
	 */
	public static final int EVENT_PLAYER_STATE_UPDATED               =  0;
	public static final int EVENT_VOTE_FAILED                        =  1;
	public static final int EVENT_SKIP_FAILED                        =  2;
	public static final int EVENT_SONG_LOADING                       =  3;
	public static final int EVENT_SONG_STARTED_PLAYING               =  4;
	public static final int EVENT_SONG_PLAYBACK_ERROR                =  5;
	public static final int EVENT_ERROR_CONNECTION_INADEQUATE        =  6;
	public static final int EVENT_FATAL_ERROR                        =  7;
	public static final int EVENT_SONG_LOADED                        =  8;
	public static final int EVENT_SONG_BUFFERING                     =  9;
	public static final int EVENT_SONG_SKIP_LIMIT_REACHED_ERROR      = 10;
	public static final int EVENT_PLAYER_PAUSED                      = 11;
	public static final int EVENT_PLAYER_RESUMED                     = 12;
	public static final int EVENT_RAN_OUT_OF_SONGS                   = 13;
	public static final int EVENT_ON_TRANSITION                      = 14;
	public static final int EVENT_PLAYER_STOPPED					 = 15;

	/**
	 * Meant to hold one of the EVENT_ constants, but the constructor accepts any int and does not
	 * check the range.
	 */
	public final int eventId;
	public String userFriendlyErrorMessage;
	
	public SongPlaybackStatusEvent(int eventId, String message) {		
		this.eventId = eventId;
		
		// A null message is stored as an empty string, so subscribers can call string methods on
		// it without a null check; new SongPlaybackStatusEvent(EVENT_FATAL_ERROR, null) holds "".
		if(message==null)
			this.userFriendlyErrorMessage = "";
		else
			this.userFriendlyErrorMessage = message;
	}
	
	/**
	 * The function returns a readable name for the eventID passed
	 * @param eventId	event id to describe
	 * @return message for the eventID passed; mostly useful for logging/exception handling
	 */
	public static String getErrorMessageFromCode(int eventId) {
		// Returned for any code that no case matches, for example -1 or 16.
		String message= "UNKNOWN";

		// Each label is the constant's name without the EVENT_ prefix and with underscores turned
		// into spaces, so EVENT_SONG_SKIP_LIMIT_REACHED_ERROR gives "SONG SKIP LIMIT REACHED
		// ERROR".
		switch (eventId) {
		case EVENT_PLAYER_STATE_UPDATED:
			message = "PLAYER STATE UPDATED";
			break;

		case EVENT_VOTE_FAILED:
			message = "VOTE FAILED";
			break;

		case EVENT_SKIP_FAILED:
			message = "SKIP FAILED";
			break;

		case EVENT_SONG_LOADING:
			message = "SONG LOADING";
			break;

		case EVENT_SONG_STARTED_PLAYING:
			message = "SONG STARTED PLAYING";
			break;

		case EVENT_SONG_PLAYBACK_ERROR:
			message = "SONG PLAYBACK ERROR";
			break;

		case EVENT_ERROR_CONNECTION_INADEQUATE:
			message = "ERROR CONNECTION INADEQUATE";
			break;

		case EVENT_FATAL_ERROR:
			message = "FATAL ERROR";
			break;

		case EVENT_SONG_LOADED:
			message = "SONG LOADED";
			break;

		case EVENT_SONG_BUFFERING:
			message = "SONG BUFFERING";
			break;

		case EVENT_SONG_SKIP_LIMIT_REACHED_ERROR:
			message = "SONG SKIP LIMIT REACHED ERROR";
			break;

		case EVENT_PLAYER_PAUSED:
			message = "PLAYER PAUSED";
			break;

		case EVENT_PLAYER_RESUMED:
			message = "PLAYER RESUMED";
			break;

		case EVENT_RAN_OUT_OF_SONGS:
			message = "RAN OUT OF SONGS";
			break;

		case EVENT_ON_TRANSITION:
			message = "ON TRANSITION";
			break;

		case EVENT_PLAYER_STOPPED:
			message = "PLAYER STOPPED";
			break;
		}

		return message;
	}
}
