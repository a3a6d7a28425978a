package com.cyrilor.android.events;

/**
 * Notifies subscribers that the number of saved ringtones has been updated.
 *
 */
public class RingtoneListCountUpdatedEvent {

	/**
	 * Count after the update, not a change relative to the old count.
	 */
	public final int newCount;

	public RingtoneListCountUpdatedEvent(int newCount) {
		super();
		this.newCount = newCount;
	}
}
