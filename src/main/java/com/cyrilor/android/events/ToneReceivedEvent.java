/*
 * Event holding one MXRRingtone in a public field that is not final.
 */
package com.cyrilor.android.events;

import com.cyrilor.android.api.models.MXRRingtone;

public class ToneReceivedEvent {
    public MXRRingtone tone;

    public ToneReceivedEvent(MXRRingtone tone) {
        this.tone = tone;
    }
}
