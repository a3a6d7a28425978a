/*
 * Plays ringtone previews through a single MediaPlayer, pausing the radio service while a preview
 * plays and resuming it afterwards. startPlayingRingtone either rewinds and restarts an existing
 * player or, if there is none yet, restarts loader 0 with a PreviewCallback. That callback posts
 * the downloaded path on the bus as a RingtoneDownloadedEvent, and startMediaPlayer builds a
 * player from such a path. setRingtone and shutdown release the player, so the next start
 * downloads again. The static didStopMusic flag is shared by all instances, so the radio is
 * resumed only after one of them paused it.
 */
package com.cyrilor.android.ringtones;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;

import com.cyrilor.android.analytics.MXRGoogleAnalyticsMgr;
import com.cyrilor.android.api.models.MXRRingtone;
import com.cyrilor.android.events.MXRPlayButtonClickedEvent;
import com.cyrilor.android.events.RingtoneDownloadedEvent;
import com.cyrilor.android.services.MXRPlayerControllerService;
import com.cyrilor.android.utils.BusProvider;
import com.cyrilor.android.widgets.MXRPlayButton;

import java.io.IOException;

/**
 * Plays ringtone previews, pausing the radio player while a preview plays.
 */
public class MXRRingtonePlayer implements MediaPlayer.OnCompletionListener
{
	private enum PlayerState
	{
		PLAY, PAUSE, STOP;
	}

	/**
	 * Static, so every player instance shares it; it is set only when pauseRadioPlayer really
	 * paused the radio, which stops resumeRadioPlayer from restarting radio that was paused some
	 * other way.
	 */
	private static boolean didStopMusic = false;

	private PlayerState playerState = PlayerState.STOP;
	private MediaPlayer mediaPlayer;
	private MXRRingtone currentTone;
	private Fragment fragment;

	public MXRRingtonePlayer(Fragment fragment)
	{
		this.fragment = fragment;
	}

	private void pauseRadioPlayer()
	{
		// A radio that is stopped or already paused is left alone and the flag stays false.
		if (MXRPlayerControllerService.isPlaying() && !MXRPlayerControllerService.isPaused())
		{
			didStopMusic = true;

			MXRPlayerControllerService.pausePlayback();
		}
	}

	private void resumeRadioPlayer()
	{
		// Both checks are needed: without didStopMusic, finishing a preview would restart radio
		// that the user had paused.
		if (MXRPlayerControllerService.isPaused() && didStopMusic)
		{
			MXRPlayerControllerService.startPlayback(null);

			didStopMusic = false;
		}
	}

	public void stopPlayerIfPlaying()
	{
		// Acts only from PLAY. It pauses rather than releases the player, so a later
		// startPlayingRingtone can seek to 0 and reuse it.
		if (playerState != PlayerState.PAUSE && playerState != PlayerState.STOP)
		{
			playerState = PlayerState.PAUSE;

			if(mediaPlayer != null)
				mediaPlayer.pause();

			resumeRadioPlayer();
		}
	}

	public boolean isPlaying()
	{
		return playerState == PlayerState.PLAY;
	}

	/**
	 * Returns false when playback has to wait for a download because no player exists. Returns
	 * true otherwise, including when there is no player and fragment is null, in which case
	 * nothing starts.
	 */
	public boolean startPlayingRingtone()
	{
		String name = (currentTone != null && currentTone.name != null) ? currentTone.name : "N/A";
		MXRGoogleAnalyticsMgr.getInstance()
				.logEvent(MXRGoogleAnalyticsMgr.MXR_GA_RINGTONE_DOWNLOADS, "MXRRingtonePlayer:Preview",
						name, 0L);

		pauseRadioPlayer();

		// The state is PLAY before the download finishes, so a stopPlayerIfPlaying call during the
		// download still resumes the radio.
		playerState = PlayerState.PLAY;

		if (mediaPlayer == null)
		{
            if (fragment != null)
            {
                // restarting the loader downloads the preview
                fragment.getLoaderManager().restartLoader(0, null, new PreviewCallback(currentTone));
                return false;
            }
		}
		else
		{
			mediaPlayer.seekTo(0);
			mediaPlayer.start();
		}
		return true;
	}

	public void setRingtone(MXRRingtone ring)
	{
		// A null tone, or one equal to the current tone, is ignored, which keeps the loaded player
		// for a repeat preview.
		if (ring != null && !ring.equals(currentTone))
		{
			currentTone = ring;
			playerState = PlayerState.STOP;

			if (mediaPlayer != null)
			{
				mediaPlayer.stop();
				mediaPlayer.reset();
				mediaPlayer.release();
				mediaPlayer = null;
			}
		}
	}
	
	public void startMediaPlayer(String path) throws IOException {
        // prepare() runs synchronously on the calling thread and throws IOException for a bad
        // source. Registering this object as the completion listener makes onCompletion run when
        // the tone ends.
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setDataSource(path);
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.prepare();
        mediaPlayer.start();
    }

	public void shutdown()
	{
		playerState = PlayerState.STOP;

		if (mediaPlayer != null)
		{
			mediaPlayer.stop();
			mediaPlayer.reset();
			mediaPlayer.release();
			mediaPlayer = null;
		}
	}
	
	class PreviewCallback implements LoaderManager.LoaderCallbacks<String> {
        
        private MXRRingtone r = null;
        public PreviewCallback(MXRRingtone r) {
            this.r = r;
        }
        
        @Override
        public Loader<String> onCreateLoader(int id, Bundle args) 
        {
            // Passing true makes RingtoneLoader download preview_url instead of the full tone.
            return new RingtoneLoader(fragment.getActivity(), r, true);
        
        }
        @Override
        public void onLoadFinished(Loader<String> loader, String data) 
        {
        	BusProvider.getInstance().post(new RingtoneDownloadedEvent(r, data));
        	// Destroying loader 0 after the event is posted means the next restartLoader starts a
        	// fresh download.
        	fragment.getLoaderManager().destroyLoader(0);
        }
        @Override
        public void onLoaderReset(Loader<String> loader) {}
    }

	/**
	 * This method is invoked when playback of a media source has completed.
	 * @param not_used The {@link MediaPlayer} object that reached the end of the file
	 */
	@Override
	public void onCompletion(MediaPlayer not_used)
	{
		// After posting the event, the radio is handed back through stopPlayerIfPlaying and the
		// player is released, so the next preview of this tone downloads again.
		BusProvider.getInstance().post(new MXRPlayButtonClickedEvent(currentTone, 
				MXRPlayButton.PlayerState.PLAYING));
        
		stopPlayerIfPlaying();
        
		shutdown();
	}

}
