/*
 * Event pairing an MXRApiObject with the MXRPlayButton.PlayerState value passed alongside it; both
 * are final and set only in the constructor.
 */
package com.cyrilor.android.events;

import com.cyrilor.android.api.models.MXRApiObject;
import com.cyrilor.android.widgets.MXRPlayButton;

public class MXRPlayButtonClickedEvent {

	public final MXRApiObject playableObject;
	public final MXRPlayButton.PlayerState currentState;
	
	public MXRPlayButtonClickedEvent(MXRApiObject playableObject,
			MXRPlayButton.PlayerState currentState) {
		super();
		this.playableObject = playableObject;
		this.currentState = currentState;
	}
	
}
