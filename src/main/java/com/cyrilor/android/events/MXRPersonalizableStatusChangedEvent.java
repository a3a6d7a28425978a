/*
 * Event carrying a personalizable object, its row, and an EventType that tells which of three
 * sources raised the change.
 */
package com.cyrilor.android.events;

import com.cyrilor.android.api.interfaces.MXRPersonalizableObject;
import com.cyrilor.android.widgets.MXRPersonalizableRow;

public class MXRPersonalizableStatusChangedEvent {
	/**
	 * The constants name the source as suggestions, favorites or the slide-up player, so
	 * subscribers can switch on it.
	 */
	public static enum EventType {
		PERSONALIZATION_EVENT_FROM_SUGGESTIONS,
		PERSONALIZATION_EVENT_FROM_FAVORITES,
		PERSONALIZATION_EVENT_FROM_SLIDE_UP_PLAYER
	}
	
	public final MXRPersonalizableObject object;
	public final MXRPersonalizableRow row;
	public final EventType eventType;
	
	public MXRPersonalizableStatusChangedEvent(MXRPersonalizableObject object,
			MXRPersonalizableRow row, EventType eventType) {
		super();
		this.object = object;
		this.row = row;
		this.eventType = eventType;
	}
	
	
}
