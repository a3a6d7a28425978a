package com.cyrilor.android.events;

/**
 * Mark when a downloaded song has been moved to local storage and set as a ringtone.
 *
 */
public class RingtoneSavedAndSetEvent {
	
}
