/*
 * Event pairing an MXRRingtone with a filename string; both final fields are set once by the
 * constructor.
 */
package com.cyrilor.android.events;

import com.cyrilor.android.api.models.MXRRingtone;

public class RingtoneDownloadedEvent {
    
    public final MXRRingtone tone;
    public final String filename;

    public RingtoneDownloadedEvent(MXRRingtone tone, String filename) {
        super();
        this.tone = tone;
        this.filename = filename;
    }

}
