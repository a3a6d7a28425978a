/*
 * Callback contract for playback events: loading progress, pause and resume, connection or media
 * resolution problems, service errors with an eMXRRadioServiceErrorCodes value, and transitions to
 * a new song.
 */
package com.cyrilor.android.radio.iface;

import com.cyrilor.android.radio.MXRMediaContent;
import com.cyrilor.android.radio.MXRPlayerItem;
import com.cyrilor.android.radio.MXRRadioErrorStrings;

public interface IMXRSongEventListener {
    public void onConnectionInadequate();
    public void onLoadingStarted();
    public void onLoadingComplete();
    public void onFullLoadingComplete();
    public void onMediaResolutionError();
    public void onSongPaused();
    public void onSongResumed();
    public void onError(MXRRadioErrorStrings.eMXRRadioServiceErrorCodes code, String data);
    public void onTransition(MXRPlayerItem song, MXRMediaContent.PlayableItem content);
}
