/*
 * Event holding one MXRPlayerItem in a public field that is not final, so subscribers can reassign
 * it.
 */
package com.cyrilor.android.events;

import com.cyrilor.android.radio.MXRPlayerItem;

public class NextStreamableTrackReadyEvent {
	public MXRPlayerItem streamableTrackModel;

	public NextStreamableTrackReadyEvent(MXRPlayerItem streamableTrackModel) {
		this.streamableTrackModel = streamableTrackModel;
	}
}
