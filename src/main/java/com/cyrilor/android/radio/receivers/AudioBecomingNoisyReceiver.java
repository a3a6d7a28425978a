/*
 * Pauses radio playback when the system reports audio becoming noisy, but only if the player
 * service says it is playing. Nothing here resumes it later.
 */
package com.cyrilor.android.radio.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

import com.cyrilor.android.services.MXRPlayerControllerService;

public class AudioBecomingNoisyReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// Pause playback because output has moved to becoming noisy.
		if (intent.getAction().equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
		{
			if (MXRPlayerControllerService.isPlaying())
			{
				MXRPlayerControllerService.pausePlayback();
			}
		}
	}
}
