/*
 * Drives streaming radio playback through a single Android MediaPlayer, using a queue of song ids
 * and a map of playable items to decide what to ask the API for next. update() fills the queue and
 * calls play(); playSong() then requests a track from MXRApiController. The track arrives as a bus
 * event in onNextSongReady(), and startPlaying() prepares it through a local StreamProxy.
 * Completion, skips and given-up errors all return to playNextSong(), which pops the queue head
 * and repeats the cycle. Media errors are retried through RetryHandler without the proxy, API
 * errors arrive in onError(), and Google Analytics events mark each song's start, skip, finish,
 * fetch and failure.
 */
package com.cyrilor.android.radio;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.widget.Toast;

import com.android.myxer.core.utils.L;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.google.analytics.tracking.android.GoogleAnalytics;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.analytics.tracking.android.Tracker;
import com.cyrilor.android.analytics.MXRGoogleAnalyticsMgr;
import com.cyrilor.android.api.MXRApiController;
import com.cyrilor.android.api.models.MXRAppConfig;
import com.cyrilor.android.api.models.MXRStation;
import com.cyrilor.android.db.MXRTrackHistorySQLiteHelper;
import com.cyrilor.android.events.APIErrorEvent;
import com.cyrilor.android.events.NextStreamableTrackReadyEvent;
import com.cyrilor.android.radio.iface.IMXRSongEventListener;
import com.cyrilor.android.radio.threading.MXRAsyncRunnable;
import com.cyrilor.android.radio.util.PlayMeNextCache;
import com.cyrilor.android.radio.util.StreamProxy;
import com.cyrilor.android.services.MXRPlayerControllerService;
import com.cyrilor.android.utils.BusProvider;
import com.cyrilor.android.utils.MXRUserSettings;
import com.cyrilor.android.utils.NetUtility;
import com.cyrilor.android.volley.MXRVolleyError;
import com.squareup.otto.Subscribe;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * This class handles internal mediaplayer playback and queue state and talks to the API to transition
 * from one song to the next.
 */
public class MXRMediaPlayerQueue {


    /**
     * Limit on how many times onError() replays play() for a next-song error whose server code is
     * -1 or whose type matches none of the checked ones. currApiFailureRetries counts against it
     * and is reset to zero by onNextSongReady() or once the limit is hit.
     */
    private static final int MAX_API_FAILED_RETRIES = 2;
    /**
     * Limit on how many times onError() replays play() for errors that are not MXRVolleyError.
     * Example: three NoConnectionErrors in a row give two replays, and the third is reported to
     * the listener.
     */
    private static final int MAX_VOLLEY_FAILED_RETRIES = 2;
    // Verbose audio diagnosis on retries management
    private static final boolean VERBOSE_AUDIO_LOGGING = false;

    private int currVolleyFailureRetries;
    private int currApiFailureRetries;
    /**
     * Set by onError() to decide whether the listener hears about the failure. In the
     * MXRVolleyError branch it is reset to false before each code is judged.
     */
    private boolean isFatalError;
    /**
     * Set true by stop() and back to false only when update() fills an empty queue. onPrepared,
     * the seek callback and onNextSongReady() all check it before starting sound.
     */
    private boolean cancelled = false;
    /**
     * True from playSong() until the prepared callback fires, setDataSource fails, or a next-song
     * API error arrives.
     */
    private boolean is_starting = false;

    /**
     * Snapshot rewritten by the buffering listener on each update for the current song. Public so
     * other components can read live playback health.
     */
    public BufferingStats bufferingStats = new BufferingStats();
    private MediaPlayer mediaPlayer;
    /**
     * Error handler bound to the current player. releaseMediaPlayer() sets it to null, and
     * getCurrentPosition() and getCurrentDuration() report 0 while it is null or has seen an
     * error.
     */
    private ErrorHandler _errorHandler;
    /**
     * Last percent passed to onBufferingUpdate, whichever song it came from.
     */
    private int _lastBufferPercentage;
    /**
     * One retry handler shared by every player this queue creates, so its counters span retries of
     * the same track.
     */
    private RetryHandler _retryHandler;

    // Complete means all bytes downloaded to temp file
    BufferTimingData completeBufferTimingData;

    /**
     * Receives loading, transition, connection and error notifications for the UI or service.
     */
    public IMXRSongEventListener songEventListener;

    protected Context _context;

    private GoogleAnalytics mGAInstance;
    private Tracker mTracker;

    /**
     * Milliseconds of the most recently closed buffering interval, written by bufferComplete().
     */
    long lastSeekDuration = 0;
    /**
     * Changed only by stop(), pause() and resume(); starting playback does not set PLAYING. A
     * PAUSED value makes onPrepared ignore a finished prepare and stops the stall counter in the
     * buffering listener.
     */
    private State state;

    // List of playerItems from our API that we download on playlist creation or user action
    List<String> songIdQueue;

    /**
     * Playable items keyed by song id. A LinkedHashMap keeps keys in insertion order for the debug
     * log.
     */
    Map<String, MXRMediaContent.PlayableItem> playableItems;

    // Current position in the list
    int curSong;

    // the currently playing song
    String currentSongId;

    /**
     * Reset to false for each new player and set true in onPrepared. Position and duration stay 0
     * until it is true.
     */
    boolean _mediaPlayerPrepared;

    /**
     * Saved by skipSongAndKeepPosition(). When that song id comes back to the head of the queue,
     * playNextSong() resumes it at this position and clears both fields.
     */
    int interruptedSongPosition;
    String interruptedSongId;

    /**
     * The seek point in ms that playSong was given; onNextSongReady starts the fetched track there.
     */
    long requestedSeekTime;

    // Stream proxy for caching
    private static StreamProxy proxy = null;

    /**
     * Measures the wall-clock length of one buffering interval. The timed span runs from
     * construction to getDuration().
     */
    class BufferTimingData {
        long seekStartTime;
        long recordedDuration;
        URL mediaURL;
        long seekToTime;

        /**
         * Start time is captured only when startTracking is true; every call in this class passes
         * true.
         */
        public BufferTimingData(boolean startTracking) {
            if(startTracking) {
                seekStartTime = System.nanoTime();
            }
        }

        /**
         * Turns elapsed nanoseconds into milliseconds, e.g. 2,500,000,000 ns gives 2500. It also
         * stores the value in recordedDuration, which the buffering listener uses to tell whether
         * the full-download time was already taken.
         */
        long getDuration() {
            recordedDuration =(System.nanoTime() - seekStartTime) / 1000000;
            return recordedDuration;
        }
    }

    /**
     * Values published per buffering update: percents are 0–100, position and duration are in ms,
     * and speed is in KB/s.
     */
    public class BufferingStats {
        public long completeBufferDuration;
        public boolean isStuckWhileBuffering;
        public int bufferPercent;
        public int playedPercent;
        public int position;
        public int duration;
        public boolean isNotDone;
        public boolean isPlaybackStuck;
        public double bufferSpeedInKBps;
    }

    /**
     * Holds the URL, seek point and timing of one playback attempt, so a failure can retry the
     * same stream at the same offset. didError marks the player as no longer safe to query for
     * position or duration.
     */
    private class ErrorHandler implements MediaPlayer.OnErrorListener {

        URL mediaURL;
        long seekToTime;
        BufferTimingData bufferData;
        boolean didError;

        public ErrorHandler(URL mediaURL, long seekToTime, BufferTimingData bufferData) {
            this.mediaURL = mediaURL;
            this.seekToTime = seekToTime;
            this.bufferData = bufferData;
        }

        /**
         * Returns treatMediaError's result, which is true, so MediaPlayer treats the error as
         * handled and does not go on to call the OnCompletionListener.
         */
        @Override
        public boolean onError(MediaPlayer mp, int what, int error) {
            didError = true;
            return treatMediaError(mediaURL, seekToTime, bufferData, what, error);
        }

        /**
         * Sends failures found by this class down the same path as OS errors, with what = 1 and
         * extra = the MediaError code. Example: BUFFER_RETRY becomes (1, 4), which treatMediaError
         * counts as a soft retry.
         */
        public boolean onInternalError(MediaPlayer mp, MediaError internal) {
            didError = true;
            return treatMediaError(mediaURL, seekToTime, bufferData, 1, internal.code);
        }
    }

    /**
     * @param context An application context.
     */
    public MXRMediaPlayerQueue(Context context, IMXRSongEventListener onTrackLoadedListener) {
        super();
        songEventListener = onTrackLoadedListener;
        songIdQueue = new ArrayList<String>();
        playableItems = new LinkedHashMap<>();
        // -1 marks no current index; stop() resets it to the same value.
        curSong = -1;
        _context = context;
        _retryHandler = new RetryHandler();
        state = State.STOPPED;

        // The tracker is created once here and used for every sendGoogleEvent() call.
        mGAInstance = GoogleAnalytics.getInstance(_context);
        mTracker = mGAInstance.getTracker("UA-XXXXXXXX-X");

    }

    /**
     * Lets callers ignore new play requests while a track is being fetched or prepared.
     */
    public boolean isStarting(){
        return is_starting;
    }

    /**
     * Fills an empty queue and starts playback (returns true); otherwise merges the new songs
     * into the existing queue (returns false).
     */
    public synchronized boolean update(List<String> updatedSongIdQueue, Map<String, MXRMediaContent.PlayableItem> updatedPlayableItems, long secondsLeftInCurrentSong){

        // A null or empty update changes nothing and returns false, even when the queue is empty.
        synchronized (songIdQueue){
            if (updatedSongIdQueue == null || updatedSongIdQueue.isEmpty()){
                return false;
            }

            // Fresh start: clearing cancelled lets the track fetched by play() actually start in
            // onNextSongReady().
            if (isEmpty()) {
                L.d("MEDIA PLAYER QUEUE EMPTY...");
                cancelled = false;
                songIdQueue.addAll(updatedSongIdQueue);
                playableItems.putAll(updatedPlayableItems);
                // secondsLeftInCurrentSong is passed straight through as the seek point of the
                // first fetched track.
                play(secondsLeftInCurrentSong, false);
                return true;
            } else {
                // Different heads: keeps the old head first, then the new head, then the whole old
                // queue. Example: old [A,B] and new [C,D] give [A,C,A,B]. Only the id C is taken
                // from the new list, but all new playable items are merged in.
                if (!songIdQueue.get(0).equals(updatedSongIdQueue.get(0))) {
                    L.d("MEDIA PLAYER QUEUE LAGGING...");
                    List<String> tempList = new ArrayList<String>();
                    tempList.add(songIdQueue.get(0));
                    tempList.add(updatedSongIdQueue.get(0));
                    tempList.addAll(songIdQueue);
                    songIdQueue = tempList;
                    playableItems.putAll(updatedPlayableItems);
                } else {
                    // Same head: the queue and item map are replaced wholesale by copies of the
                    // update. The old map's entries are dropped rather than merged.
                    L.d("MEDIA PLAYER QUEUE LEADING...");
                    songIdQueue = new ArrayList<String>(updatedSongIdQueue);
                    playableItems = new LinkedHashMap<>();
                    playableItems.putAll(updatedPlayableItems);
                }
            }
        }

        printSongQueue("final MP queue: ", songIdQueue);
        printSongQueueFromPlayableItems(playableItems);
        return false;
    }

    private void printSongQueueFromPlayableItems(Map<String, MXRMediaContent.PlayableItem> playableItems2) {
        printSongQueue("MP playable items",new ArrayList<String>(playableItems2.keySet()));
    }

    /**
     * Writes every id followed by ", " on one debug line.
     */
    public synchronized void printSongQueue(String tag, List<String> songQueue)
    {
        StringBuilder logMessage = new StringBuilder();
        logMessage.setLength(0);
        logMessage.append(tag + ": ");
        for (String songId : songQueue) {
            logMessage.append(songId + ", ");
        }
        logMessage.append("\n");
        L.d(logMessage.toString());
    }

    /**
     * Skips the current song, remembering its position so playback can resume from there later.
     */
    public synchronized void skipSongAndKeepPosition(){
        // Position is read before the player is released, because getCurrentPosition() returns 0
        // once mediaPlayer is null. Example: [A,C,A,B] while A plays at 60000 ms. The skip drops A
        // and plays C; when C ends, A is the head again and resumes at 60000.
        interruptedSongId = currentSongId;
        interruptedSongPosition = getCurrentPosition();

        new MXRAsyncRunnable() {
            @Override
            public void run() {
                retryCompleted();
                // The old player is released before the next request, so its stream stops while
                // the next track is fetched.
                releaseMediaPlayer();
                playNextSong(false);
            }
        }.execute();
    }

    /**
     * Sends a "Song - Skip" event with the position reached, then advances on a background
     * runnable. userSkip = true is forwarded to the API request.
     */
    public synchronized void skipSong(){

        MXRStation currentStation = MXRPlayerControllerService.getCurrentStation();
        if (currentStation != null) {
            sendGoogleEvent(MXRGoogleAnalyticsMgr.MXR_GA_SONG_ANALYTICS, "Song - Skip", currentStation.name+":"+ MXRPlayerControllerService.getCurrentSongName(),getCurrentPosition());
        }

        new MXRAsyncRunnable() {
            @Override
            public void run() {
                retryCompleted();
                playNextSong(true);
            }
        }.execute();
    }

    /**
     * Unlike skipSong(), advances synchronously on the caller's thread and reports no skip event.
     */
    public synchronized void skipOnError(){
        L.i("__skipOnError__");
        playNextSong(false);
    }

    /**
     * Starts the queue head from its beginning, since seek point 0 means no seek in _tryPlaying.
     */
    private synchronized void play(boolean userSkip){
        play(0, userSkip);
    }

    /**
     * Returns without notifying the listener when either the queue or the item map is empty.
     * Otherwise the queue head becomes currentSongId.
     */
    private synchronized void play(long seekToTime, boolean userSkip){

        synchronized (songIdQueue) {
            if (isEmpty() || playableItems.isEmpty()) {
                return;
            }

            songEventListener.onLoadingStarted();
            currentSongId = songIdQueue.get(0);
        }

        // A head with no playable item is only logged here before the request goes ahead.
        MXRMediaContent.PlayableItem song = getCurrentPlayableItem();
        if (song==null){
            L.d("MP SONG NULL -----> song: "+currentSongId);
            List<String> keys = new ArrayList<String>(playableItems.keySet());
            printSongQueue("playable items", keys);
        }
        L.d("MP play: "+currentSongId);
        playSong(song, seekToTime, userSkip);
    }

    /**
     * Null when the map is null or has no entry for currentSongId.
     */
    public MXRMediaContent.PlayableItem getCurrentPlayableItem(){
        return playableItems == null ? null : playableItems.get(currentSongId);
    }

    /**
     * Gives onTransition a fresh MXRPlayerItem before a track exists; onNextSongReady() later
     * passes the fetched one.
     */
    private MXRPlayerItem playerItem(MXRMediaContent.PlayableItem playableItem) {
        MXRPlayerItem pi = new MXRPlayerItem();

        return pi;
    }

    /**
     * Playback does not start here. This only records the seek point for onNextSongReady(), tells
     * the listener a transition began, and asks the API for a track from the item's station.
     */
    private synchronized void playSong(MXRMediaContent.PlayableItem playableItem, long seekToTime, boolean userSkip){

        is_starting = true;
        requestedSeekTime = seekToTime;
        songEventListener.onTransition(playerItem(playableItem), playableItem);

        // Any artist queued for this station in PlayMeNextCache is popped and sent as a suggestion
        // with the request.
        Long suggestedArtistId = PlayMeNextCache.getInstance().popNextAristIdForStation((long) playableItem.station_id);
        boolean hiQualityAudio = MXRUserSettings.getHighQualityStreamingFlag();

        // Playback starts once the API reports the next track is ready (onNextSongReady)
        MXRApiController.getInstance().getSong(playableItem.station_id,
                suggestedArtistId,hiQualityAudio, userSkip);
    }

    /**
     * Advances the queue and asks for the next track. A ContinuousPlayableSet stays at the head
     * unless it was the interrupted item, so skipping it requests another track for the same
     * station.
     */
    private synchronized void playNextSong(boolean userSkip) {
        L.d("__start playNextSong__");

        synchronized (songIdQueue) {
            // Nothing left to advance: stop() clears state and sets cancelled.
            if(isEmpty()) {
                L.d("Queue is empty, stopping playback");
                stop();
                return;
            }

            boolean isContinuousItem = getCurrentPlayableItem() instanceof MXRMediaContent.ContinuousPlayableSet;
            if(!isContinuousItem || wasCurrentItemInterrupted()){
                songIdQueue.remove(0);

                // Removing the last id also stops playback instead of requesting a track.
                if (isEmpty()) {
                    stop();
                    return;
                }
            }
        }

        // The head equals the interrupted id, so playback resumes at the saved position, and the
        // saved id and position are cleared so later advances start normally.
        if (wasCurrentItemInterrupted()) {
            play(interruptedSongPosition, userSkip);
            interruptedSongId = null;
            interruptedSongPosition = 0;
        } else {
            play(userSkip);
        }

        L.d("end __playNextSong__");
    }

    /**
     * The caller must ensure the queue is not empty, since get(0) is read. With no interrupted id,
     * equals(null) gives false.
     */
    private boolean wasCurrentItemInterrupted() {
        return songIdQueue.get(0).equals(interruptedSongId);
    }

    /**
     * Each newly fetched track gets the full ERROR_PLAYBACK_RETRIES budget, and its first attempt
     * goes through the proxy.
     */
    private synchronized void startPlaying(final URL mediaURL, final long seekToTime){
        _retryHandler.resetRetries();

        _tryPlaying(mediaURL, seekToTime, true);
    }

    /**
     * Builds and prepares a new MediaPlayer for one attempt. It is reached from startPlaying()
     * and, with useProxy false, from the retry in treatMediaError().
     */
    private synchronized void _tryPlaying(final URL originalMediaURL, final long seekToTime, boolean useProxy){

        // Releasing first means only one player exists. It also stops proxy streaming and closes
        // the previous attempt's buffer timing.
        releaseMediaPlayer();

        mediaPlayer = new MediaPlayer();
        _mediaPlayerPrepared = false;
        // Only a positive seek point takes the seek-then-start path once prepared.
        final boolean shouldSeek = seekToTime > 0;

        URL proxiedURL = null;
        // getProxiedURL() hands back the URL it was given when proxy setup fails, so the attempt
        // then streams directly.
        if(useProxy) {
            proxiedURL = getProxiedURL(originalMediaURL);
        }
        final URL mediaURL = (proxiedURL == null) ? originalMediaURL : proxiedURL;

        // Starts the full-download timer read when the buffering listener first sees 100 percent.
        completeBufferTimingData = new BufferTimingData(true);
        // Opens a buffering interval and schedules the connection-inadequate warning, which fires
        // unless the interval is closed first.
        final BufferTimingData bufferData = bufferStarted();
        bufferData.seekToTime = seekToTime;
        // The timing record keeps the real stream address, not the proxied one, for retries and
        // reports.
        bufferData.mediaURL = originalMediaURL;

        // The handler is bound to the original URL, so a retry from treatMediaError() bypasses the
        // proxy.
        _errorHandler = new ErrorHandler(originalMediaURL, seekToTime, bufferData);
        mediaPlayer.setOnErrorListener(_errorHandler);

        try {
            mediaPlayer.setDataSource(mediaURL.toString());
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        catch(Exception e) {
            L.e("Error setting data source for mediaURL: " + originalMediaURL);
            _errorHandler.onInternalError(mediaPlayer, MediaError.DATA_SOURCE);
            is_starting = false;
            return;
        }

        // The duration sent with "Song - Start" is 0 here, because _mediaPlayerPrepared was just
        // reset and getCurrentDuration() requires it.
        MXRStation currentStation = MXRPlayerControllerService.getCurrentStation();
        if (currentStation != null && getCurrentPlayableItem() != null && getCurrentPlayableItem().name != null) {
            sendGoogleEvent(MXRGoogleAnalyticsMgr.MXR_GA_SONG_ANALYTICS, "Song - Start", currentStation.name+":"+ getCurrentPlayableItem().name,getCurrentDuration());
        }

        // Runs once preparation finishes, on a callback that may arrive after this method has
        // returned and after other players were created.
        mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {


                // Cleared even for a stale or paused player, so isStarting() does not stay true.
                is_starting = false;

                // This could take a while, so this callback is asynchronous
                // So there's a chance we switched mediaPlayers - this is okay.
                if(mediaPlayer != mp || state == State.PAUSED) {
                    return;
                }

                // Set before the cancelled check so position and duration become readable for this
                // player even when it will not be started.
                _mediaPlayerPrepared = true;

                if(cancelled) {
                    return;
                }

                // Seek path: start waits for the seek to complete. stopBuffer = false keeps the
                // interval open, and the buffering listener reports loading complete once playback
                // is not stuck.
                if(shouldSeek) {
                    final MediaPlayer.OnSeekCompleteListener seekListener = new MediaPlayer.OnSeekCompleteListener() {
                        // Guards against repeated seek callbacks so start() and playbackStarted()
                        // run once per seek.
                        boolean seekCompleteAlreadyCalled = false;
                        @Override
                        public void onSeekComplete(MediaPlayer mp) {
                            if(seekCompleteAlreadyCalled) {
                                return;
                            }
                            if(cancelled) {
                                return;
                            }
                            seekCompleteAlreadyCalled = true;
                            new MXRAsyncRunnable() {
                                @Override
                                public void run() {
                                    try {
                                        mediaPlayer.start();
                                        boolean stopBuffer = false;
                                        playbackStarted(mediaURL, bufferData, stopBuffer);
                                    }
                                    catch(Exception e) {
                                        _errorHandler.onInternalError(mediaPlayer, MediaError.PLAY_FAILED);
                                    }
                                }
                            }.execute();
                        }
                    };

                    // The seek itself is issued from a background runnable rather than the
                    // prepared callback.
                    new MXRAsyncRunnable() {
                        @Override
                        public void run() {
                            _seekTo((int) seekToTime, seekListener);
                        }
                    }.execute();

                } else {
                    // No-seek path: start at once and close the buffering interval immediately
                    // with stopBuffer = true.
                    new MXRAsyncRunnable() {
                        @Override
                        public void run() {
                            try {
                                mediaPlayer.start();
                                // Force debugging failure
                                if(MXRAppConfig.forcePlaybackErrorNextSong){
                                    _errorHandler.onInternalError(mediaPlayer, MediaError.FORCED_FAILURE);
                                } else {
                                    playbackStarted(mediaURL, bufferData, true);
                                }
                            }
                            catch(Exception e){
                                L.e("Error starting playback: " + e.getMessage());
                                // The handler may already be null if the player was released while
                                // this runnable waited.
                                if (_errorHandler != null) {
                                    _errorHandler.onInternalError(mediaPlayer, MediaError.PLAY_FAILED);
                                }
                            }
                        }
                    }.execute();
                }
            }
        });

        try {
            // prepareAsync returns at once; the outcome arrives in onPrepared or in the error
            // listener.
            mediaPlayer.prepareAsync();
        }
        catch(Exception e) {
            L.e("MP!!!!!Error preparing player: " + e.getMessage());
            _errorHandler.onInternalError(mediaPlayer, MediaError.PREPARING);
        }
    }

    /**
     * Tears down the current attempt: frees the player, stops proxy streaming and closes the open
     * buffering interval. mediaPlayer becomes null only if release() does not throw.
     */
    public void releaseMediaPlayer() {
        if (mediaPlayer != null) {
            try {
                mediaPlayer.release();
                mediaPlayer = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (proxy != null) {
            proxy.stopStreaming();
        }

        // Closing the interval cancels the pending warning and records lastSeekDuration. Clearing
        // the handler makes position queries return 0 and forceError() a no-op.
        if (_errorHandler != null) {
            bufferComplete(_errorHandler.bufferData);
            _errorHandler = null;
        }

    }

    /**
     * Injects a MediaError into the current attempt's handling; returns false when no attempt is
     * active.
     */
    public boolean forceError(MediaError errorCode) {
        return _errorHandler != null ? _errorHandler.onInternalError(mediaPlayer, errorCode) : false;
    }

    /**
     * With default timeouts the ratio is 60000 / 30000 = 2, so this returns true when the retry
     * count is 0, 2, 4 and so on.
     */
    public boolean shouldNotifyRetry() {
        return _retryHandler.shouldWarn();
    }

    /**
     * Called when sound starts or resumes. When stopBuffer is true it closes retry and buffer
     * tracking and tells the listener loading is complete. It then installs fresh completion and
     * buffering listeners on the current player, replacing any set before.
     */
    private void playbackStarted(final URL mediaURL, final BufferTimingData bufferData, final boolean stopBuffer) {

        if(stopBuffer) {
            retryCompleted();

            bufferComplete(bufferData);

            _retryHandler.resetRetries();
            songEventListener.onLoadingComplete();
            songEventListener.onFullLoadingComplete();
        }

        if(mediaPlayer != null) {
             mediaPlayer
                     .setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                         // Guards against a second completion callback; the listener is also
                         // removed after the first one.
                         boolean onCompletionCalled = false;

                         @Override
                         public void onCompletion(final MediaPlayer mp) {
                             new MXRAsyncRunnable() {
                                 @Override
                                 public void run() {
                                     if (!onCompletionCalled) {
                                         onCompletionCalled = true;
                                         songHasEnded();
                                         mp.setOnCompletionListener(null);
                                     }

                                 }
                             }.execute();
                         }
                     });

            // Captures the song this listener belongs to, so updates for an older song do not
            // overwrite stats once currentSongId moves on.
            final String bufferingSongId = currentSongId;

            mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener() {

                // Counts consecutive updates where the position has not moved while not paused.
                int _playbackLastPosition;
                int _playbackStuckCounter;
                // Non-null while a buffering interval is open. It starts open on the seek path,
                // where stopBuffer is false.
                BufferTimingData _bufferData = stopBuffer ? null : bufferData;
                boolean _didArtworkLoad = false;

                @Override
                public void onBufferingUpdate(MediaPlayer mp, final int percent) {
                    try {
                        new MXRAsyncRunnable() {
                            @Override
                            public void run() {
                                updateStats(mediaURL, bufferData, bufferingSongId, percent);
                            }
                        }.execute();
                    }catch (Throwable t){
                    }
                }

                private void updateStats(URL mediaURL, BufferTimingData bufferData, String bufferingSongId, int percent) {
                    _lastBufferPercentage = percent;

                    bufferingStats.bufferPercent = percent;

                    // Stats are computed only for this listener's song, or when no song is
                    // current, and only once the player is prepared.
                    if((currentSongId == null || bufferingSongId.equals(currentSongId)) && _mediaPlayerPrepared) {
                        bufferingStats.position = getCurrentPosition();
                        bufferingStats.duration = getCurrentDuration();
                        // Example: position 45000 and duration 180000 give 45000 * 100 / 180000 =
                        // 25. A zero duration gives 0 rather than a division by zero.
                        bufferingStats.playedPercent = (bufferingStats.duration > 0) ?
                                bufferingStats.position * 100 / bufferingStats.duration : 0;

                        // Reported as 0 until the download reaches 100 percent. The first 100
                        // percent update takes the time since _tryPlaying began; later ones reuse
                        // that stored figure.
                        bufferingStats.completeBufferDuration = 0;
                        if(percent == 100) {
                            if(completeBufferTimingData.recordedDuration == 0) {
                                bufferingStats.completeBufferDuration = completeBufferTimingData.getDuration();
                            } else {
                                bufferingStats.completeBufferDuration = completeBufferTimingData.recordedDuration;
                            }
                        }

                        // With BUFFER_WARNING_THRESHOLD 2, the third consecutive unmoved update
                        // marks playback as stuck.
                        if(_playbackLastPosition == bufferingStats.position && state != State.PAUSED) {
                            _playbackStuckCounter++;
                        } else {
                            _playbackLastPosition = bufferingStats.position;
                            _playbackStuckCounter = 0;
                        }

                        bufferingStats.isNotDone = bufferingStats.playedPercent < 100;
                        // Stuck while buffering means playback has caught up with the download,
                        // e.g. played 40 and buffered 40 while under 100 percent played.
                        bufferingStats.isStuckWhileBuffering =
                                bufferingStats.playedPercent >= percent && bufferingStats.isNotDone;
                        bufferingStats.isPlaybackStuck =
                                _playbackStuckCounter > RetryHandler.BUFFER_WARNING_THRESHOLD && bufferingStats.isNotDone;

                        bufferingStats.bufferSpeedInKBps = getBufferSpeedInKBps();

                        if(bufferingStats.isStuckWhileBuffering || bufferingStats.isPlaybackStuck) {

                            // Entering a stall opens one buffering interval. It tells the listener
                            // loading restarted and records the stalled position as the interval's
                            // offset.
                            if(_bufferData == null) {
                                _didArtworkLoad = MXRPlayerControllerService.didArtworkLoad();
                                songEventListener.onLoadingStarted();
                                _bufferData = bufferStarted();
                                _bufferData.seekToTime = bufferingStats.position;
                                _bufferData.mediaURL = bufferData.mediaURL;
                            }

                        } else {
                            // Leaving a stall closes the interval through playbackStarted(true).
                            // Artwork is re-announced if it had loaded before the stall.
                            if(_bufferData != null) {
                                playbackStarted(mediaURL, _bufferData, true);

                                if(_didArtworkLoad) {
                                    MXRPlayerControllerService.notifySongArtworkLoaded();
                                }

                                _bufferData = null;
                            }

                            // One-shot test hook: the flag is cleared first, and the forced error
                            // is raised only when not paused.
                            if(MXRAppConfig.forcePlaybackErrorCurrentSong) {
                                MXRAppConfig.forcePlaybackErrorCurrentSong = false;
                                if(state != State.PAUSED){
                                    _errorHandler.onError(mediaPlayer, 1, MediaError.FORCED_FAILURE.code);
                                }
                                return;
                            }
                        }

                        // Reports use the open interval's URL if a stall is in progress, otherwise
                        // the attempt's original URL.
                        URL finalMediaURL = _bufferData != null ? _bufferData.mediaURL : bufferData.mediaURL;
                        String mediaHostResolvedIP = null;

                        trackRecentBufferResults(
                                finalMediaURL,
                                mediaHostResolvedIP,
                                bufferingStats.completeBufferDuration,
                                bufferingStats.bufferSpeedInKBps);
                    }
                }

                private void trackRecentBufferResults(URL mediaURL, String mediaHostResolvedIP, long completeBufferDuration, double bufferSpeedInKBps) {
                }

            });
        }
    }

    /**
     * Runs when an interval closes, and from onError() with null. A null bufferData skips both the
     * offset and the retry report.
     */
    private void trackBufferCompletion(BufferTimingData bufferData) {
        Map<String, String> params = new LinkedHashMap<String, String>();

        try{
            if(bufferData != null && mediaPlayer != null) {
                params.put("offset", String.valueOf(bufferData.seekToTime));
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        if(_retryHandler.wasRetrying() && _retryHandler.hasResult() && bufferData != null) {
            _retryHandler.reportPlaybackRetry(currentSongId, bufferData.seekToTime, _lastBufferPercentage);
        }
    }

    // Playback Lifecycle

    private void songHasEnded(){
        // Sends "Song - Finished" with the final position, then advances without marking a user
        // skip.
        L.d("Song ended: "+currentSongId);

        MXRStation currentStation = MXRPlayerControllerService.getCurrentStation();
        if (currentStation != null) {
            sendGoogleEvent(MXRGoogleAnalyticsMgr.MXR_GA_SONG_ANALYTICS, "Song - Finished", currentStation.name+":"+ getCurrentPlayableItem().name,getCurrentPosition());
        }

        playNextSong(false);
    }

    // Buffer & Retry Handling

    public void retryCompleted() {
        // Closes out a retry only if at least one retry was counted since the last reset.
        if(_retryHandler.wasRetrying()) {
            _retryHandler.onRetryCompleted();
        }
    }

    protected boolean treatMediaError(final URL mediaURL,
                                      final long seekToTime,
                                      final BufferTimingData bufferData,
                                      int what,
                                      int extra) {

        // A soft retry is only the internal BUFFER_RETRY error (what 1, extra 4). It always spends
        // a retry, while other errors spend one only if a retry is still allowed.
        boolean isSoftRetry = what == 1 && extra == MediaError.BUFFER_RETRY.code;

        // Closes out any earlier retry before this one is counted.
        retryCompleted();

        _retryHandler.onRetryStart(!isSoftRetry);

        // Example: after startPlaying() sets retriesLeft to 2, a first error drops it to 1 and
        // retries without the proxy after RETRY_DELAY. A second error drops it to 0 and the song
        // is skipped. The forced-failure flag makes canRetry() false at once.
        if(_retryHandler.canRetry()) {
            _retryHandler.retry(new MXRAsyncRunnable() {
                @Override
                public void run() {

                    // Try to play again without using proxy
                    _tryPlaying(mediaURL, seekToTime, false);
                }
            });

        } else {
            // Giving up: the player is released and the forced-failure flag is cleared so the next
            // song is not forced to fail. The optional toast is shown, the queue advances, and the
            // error codes and URL are reported.
            releaseMediaPlayer();
            MXRAppConfig.forcePlaybackErrorNextSong = false;
            if(MXRUserSettings.getToastMessagingEnabled()) {
                Toast.makeText(_context, "Buffering failed, trying to play song again.", Toast.LENGTH_SHORT).show();
            }

            skipOnError();

            Map<String, String> report = new LinkedHashMap<String, String>();
            report.put("What/Code", String.valueOf(what));
            report.put("Extra/Info", String.valueOf(extra));
            report.put("Media URL", mediaURL.toString());

            L.i("MP: treadMediaError: " + report.toString());

            sendGoogleEvent(MXRGoogleAnalyticsMgr.MXR_GA_SONG_ERRORS,"Media Error", report.toString(),0);
        }

        // Always consumed, so MediaPlayer does not follow the error with a completion callback.
        return true;
    }

    // Playback Utility Methods

    private synchronized void _seekTo(final int targetSeekPosition, final MediaPlayer.OnSeekCompleteListener seekListener) {

        // Moves the current player to targetSeekPosition ms and forwards seek completion to
        // seekListener. With no player, it only logs.
        if (mediaPlayer == null) {
            L.d("MP:WARNING: seek failed mediaPlayer null");
            return;
        }

        // if we're seeking, we should be playing
        if (!playing()) {
            L.d("MP:WARNING: seek called mediaPlayer !isPlaying()");
        }

        // The proxy's current streaming is cancelled before the player jumps to a new position.
        if(proxy != null) {
            proxy.cancelStreaming();
        }

        // Test if this is a seek-beyond-end request, if so, that should be a skip
        if(targetSeekPosition > mediaPlayer.getDuration()) {
            L.d("MP:adjusted seek position beyond end of song");
            // Goes through skipSong(), so it sends a skip event and advances on a background
            // runnable.
            skipSong();
        } else {

            // The wrapper tolerates a null seekListener.
            mediaPlayer.setOnSeekCompleteListener(new MediaPlayer.OnSeekCompleteListener() {
                @Override
                public void onSeekComplete(MediaPlayer mp) {
                    if(seekListener != null) {
                        seekListener.onSeekComplete(mp);
                    }
                }
            });

            try {
                // A seekTo rejected with IllegalStateException is only logged.
                mediaPlayer.seekTo(targetSeekPosition);
            } catch (IllegalStateException e) {
                L.d("MP:seek failed for song");
            }
        }
    }

    private BufferTimingData bufferStarted() {
        // Cancels the previously scheduled warning so only one is pending, then schedules
        // onConnectionInadequate. The warning runs after BUFFER_RETRY_TIMEOUT / 1000 seconds, 30
        // by default, unless the interval closes first.
        _retryHandler.cancelRetry();

        MXRAsyncRunnable connectionInadequateHandler = new MXRAsyncRunnable() {

            {isEssential = false;}

            @Override
            public void run() {
                songEventListener.onConnectionInadequate();
            }
        };

        _retryHandler.schedule(connectionInadequateHandler);

        return new BufferTimingData(true);
    }

    /**
     * Closes an interval: records its length in ms, cancels the pending warning and runs the
     * completion report.
     */
    private void bufferComplete(BufferTimingData bufferData) {
        lastSeekDuration = bufferData.getDuration();
        _retryHandler.cancelRetry();
        trackBufferCompletion(bufferData);
    }

    public synchronized int getCurrentPosition() {

        // Gives 0 with no player, before prepare, after release or after an error. If the player
        // call throws, the previous value is returned.
        if(mediaPlayer == null || !_mediaPlayerPrepared || _errorHandler == null || _errorHandler.didError) {
            _lastPosition = 0;
        } else {
            try{
                _lastPosition = mediaPlayer.getCurrentPosition();
            }catch (Throwable t){
                t.printStackTrace();
            }
        }

        return(_lastPosition);
    }

    /**
     * Last position returned, kept so a failed read can reuse it.
     */
    private int _lastPosition;

    /**
     * Raw percent from the latest buffering update, which may belong to a previous song.
     */
    public int getCurrentBufferPercentage() {
        return _lastBufferPercentage;
    }

    /**
     * Work runs asynchronously, so the queue is still filled when stop() returns. Setting
     * cancelled stops later fetched tracks from playing until update() fills the queue again.
     */
    public synchronized void stop(){

        // state becomes STOPPED only if mediaPlayer.stop() succeeds. The queue, item map and index
        // are cleared under the queue lock.
        new MXRAsyncRunnable() {
            @Override
            public void run() {
                if (mediaPlayer != null) {
                    try{
                        mediaPlayer.stop();
                        state = State.STOPPED;
                    }catch (IllegalStateException e){
                        e.printStackTrace();
                    }
                }

                retryCompleted();
                releaseMediaPlayer();

                synchronized (songIdQueue) {
                    songIdQueue.clear();
                    playableItems.clear();
                    cancelled = true;
                    curSong = -1;
                }
            }
        }.execute();

    }

    public void unregister() {
       // Stops bus delivery to onError() and onNextSongReady().
       BusProvider.getInstance().unregister(this);
    }

    public void register() {
       // Must be called for onError() and onNextSongReady() to receive bus events; without it,
       // requested tracks never start.
       BusProvider.getInstance().register(this);
    }

    public synchronized void pause(){
        // Pauses on a background runnable. An IllegalStateException is ignored and leaves state
        // unchanged.
        new MXRAsyncRunnable(){
            @Override
            public void run() {
                if (mediaPlayer != null) {
                    try{
                        mediaPlayer.pause();
                        state = State.PAUSED;
                    }catch (IllegalStateException e){
                    }
                }
            }
        }.execute();

    }

    public synchronized void resume(){
        // Restarts the current player on a background runnable. state becomes PLAYING only if
        // start() succeeds.
        new MXRAsyncRunnable(){
            @Override
            public void run() {
                if (mediaPlayer != null) {
                    try{
                        mediaPlayer.start();
                        state = State.PLAYING;
                    }catch (IllegalStateException e){
                    }
                }
            }
        }.execute();
    }

    /**
     * Reports false when isPlaying() throws IllegalStateException. Callers check mediaPlayer for
     * null before calling.
     */
    private boolean playing(){
        boolean isPlaying = false;
        try {
            isPlaying = mediaPlayer.isPlaying();
        }catch(IllegalStateException ex) {
            L.e("MP:IllegalStateException:" + ex.getMessage());
        }

        return isPlaying;
    }

    /**
     * The queue is empty when it has no song ids; the item map is not consulted.
     */
    synchronized boolean isEmpty() {
        return songIdQueue.isEmpty();
    }

    enum State {
        STOPPED,
        PLAYING,
        PAUSED
    }

    /**
     * 0 until the current player is prepared, when the handler is gone or has seen an error, or
     * when the call throws.
     */
    public int getCurrentDuration() {

        int duration = 0;
        try{
            boolean canGetDuration = _mediaPlayerPrepared && _errorHandler != null && ! _errorHandler.didError;
            duration = canGetDuration ? mediaPlayer.getDuration() : 0;
        }catch (Throwable t){
            t.printStackTrace();
        }

        return duration;
    }

    /**
     * Converts the proxy's bytes per second to KB/s, e.g. 51200 gives 50.0; 0 without a proxy.
     */
    public double getBufferSpeedInKBps() {
        return proxy != null ? proxy.getSpeedInBps() / 1024d : 0d;
    }

    /**
     * Codes are passed as the extra argument with what = 1 when this class raises an error itself.
     */
    public enum MediaError {
        OS_LEVEL(-1),
        DATA_SOURCE(0),
        PREPARING(1),
        PLAY_FAILED(2),
        FORCED_FAILURE(3),
        BUFFER_RETRY(4)
        ;

        private final int code;

        private MediaError(int code) {
            this.code = code;
        }

        /**
         * Codes not listed map to OS_LEVEL, e.g. 7 gives OS_LEVEL.
         */
        public static MediaError fromCode(int code) {
            for(MediaError value : MediaError.values()) {
                if(value.code == code) return value;
            }

            return OS_LEVEL;
        }
    }

    /**
     * Encapsulates the retry logic for playback.
     */
    public static class RetryHandler {

        /**
         * Budget that resetRetries() restores; it allows one retry for non-soft errors.
         */
        static final int ERROR_PLAYBACK_RETRIES = 2;

        /**
         * Milliseconds before the connection warning fires, shared by all instances because it is
         * static.
         */
        static int BUFFER_RETRY_TIMEOUT = 30000;
        /**
         * Computed once from the initial 30000, giving 60000; it does not follow later calls to
         * resetWarningTimeout().
         */
        public static final int DEFAULT_BUFFER_WARNING_TIMEOUT = BUFFER_RETRY_TIMEOUT * 2;
        static int BUFFER_WARNING_TIMEOUT = DEFAULT_BUFFER_WARNING_TIMEOUT;

        /**
         * Keeps the retry timeout at half the warning timeout, e.g. 20000 gives 10000, so
         * shouldWarn()'s ratio stays 2.
         */
        public static final void resetWarningTimeout(int timeInMS) {
            BUFFER_WARNING_TIMEOUT = timeInMS;
            BUFFER_RETRY_TIMEOUT = timeInMS / 2;
        }
        public static final int getWarningTimeout() {
            return BUFFER_WARNING_TIMEOUT;
        }

        /**
         * Unmoved-position updates allowed before playback counts as stuck.
         */
        static final int BUFFER_WARNING_THRESHOLD = 2;

        /**
         * Only the most recently scheduled runnable can be cancelled; schedule() cancels the
         * previous one first.
         */
        private MXRAsyncRunnable _lastScheduledRetry;
        int currentRetries;
        int retriesLeft;
        /**
         * Milliseconds before a retry attempt; retry() converts it to seconds.
         */
        final int RETRY_DELAY = 1000;

        public RetryHandler() {

        }

        /**
         * Run by startPlaying() and after each successful start. Before the first call,
         * retriesLeft is 0.
         */
        public void resetRetries() {
            currentRetries = 0;
            retriesLeft = ERROR_PLAYBACK_RETRIES;
        }

        /**
         * Counts every error and spends from retriesLeft as treatMediaError's comment explains.
         * Returns the running count.
         */
        public int onRetryStart(boolean limitRetries) {
            currentRetries++;

            if(!limitRetries || canRetry()) {
                retriesLeft--;
            }

            return(currentRetries);
        }

        /**
         * True once any error was counted since the last reset.
         */
        public boolean wasRetrying() {
            return(currentRetries > 0);
        }


        public boolean hasResult() {
            return(false);
        }

        public boolean canRetry() {
            // The forced-next-song-failure flag blocks retries regardless of budget.
            return(retriesLeft > 0 && ! MXRAppConfig.forcePlaybackErrorNextSong);
        }

        public boolean shouldWarn() {
            // Integer ratio of warning to retry timeout, 2 by default; the result is true on each
            // multiple of it.
            int retriesUntilNotif = BUFFER_WARNING_TIMEOUT / BUFFER_RETRY_TIMEOUT;
            boolean result = (currentRetries % retriesUntilNotif) == 0;
            return result;
        }

        public void onRetryCompleted() {
        }

        protected void reportPlaybackRetry(String currentSongId, long offset, int lastBufferPercentage) {
        }

        // executeLater takes seconds
        public void retry(MXRAsyncRunnable retryRunnable) {
            // 1000 / 1000 gives a 1-second delay.
            retryRunnable.executeLater(RETRY_DELAY / 1000);
        }

        public void schedule(MXRAsyncRunnable scheduledRunnable) {
            cancelRetry();
            _lastScheduledRetry = scheduledRunnable;
            // 30000 / 1000 gives 30 seconds by default.
            scheduledRunnable.executeLater(BUFFER_RETRY_TIMEOUT / 1000);
        }

        public boolean cancelRetry() {
            // The field is never cleared, so after the first schedule() this keeps returning true.
            // Exceptions from preventExecution are ignored.
            boolean hadRetry = _lastScheduledRetry != null;
            if(hadRetry) {
                try{
                    _lastScheduledRetry.preventExecution();

                }catch (Exception e){
                }
            }
            return(hadRetry);
        }
    }

    /**
     * Handles the next-song request's API errors reported on the event bus, retrying or notifying
     * the listener. Other requests' errors are not the queue's.
     */
    @Subscribe
    public void onError(APIErrorEvent error) {
        // Reacts only to errors from the next-song request; errors from other endpoints return at
        // once.
        if(!"nextsongready".equals(error.endpoint)) return;
        is_starting = false;

        // Passing null skips both the offset and the retry report.
        trackBufferCompletion(null);

        // A non-MXRVolleyError within its budget replays the same queue head by requesting a track
        // again.
        if(error.error instanceof MXRVolleyError == false && currVolleyFailureRetries < MAX_VOLLEY_FAILED_RETRIES) {
            currVolleyFailureRetries++;
            play(false);
        } else {

            // Budget used up: the error is marked fatal and the count starts over for the next
            // run.
            if(currVolleyFailureRetries >= MAX_VOLLEY_FAILED_RETRIES) {
                isFatalError = true;
                currVolleyFailureRetries = 0;
            }

            // NoConnectionError is checked before NetworkError because Volley's NoConnectionError
            // extends NetworkError. Each Volley type sends its own analytics event and a
            // GENERAL_VOLLEY_ERROR to the listener.
            if(error.error instanceof NoConnectionError && error.endpoint.equals("nextsongready")) {

                sendGoogleEvent(MXRGoogleAnalyticsMgr.MXR_GA_SONG_ERRORS,"Volley Error:NoConnectionError", error.error.getMessage(),0);

                songEventListener.onError(MXRRadioErrorStrings.eMXRRadioServiceErrorCodes.GENERAL_VOLLEY_ERROR, "Error fetching song. No internet connection available.");
            } else if(error.error instanceof TimeoutError && error.endpoint.equals("nextsongready")) {

                sendGoogleEvent(MXRGoogleAnalyticsMgr.MXR_GA_SONG_ERRORS,"Volley Error:TimeoutError", error.error.getMessage(),0);

                songEventListener.onError(MXRRadioErrorStrings.eMXRRadioServiceErrorCodes.GENERAL_VOLLEY_ERROR, "Error fetching song. The attempt to fetch the next track timed out.");
            } else if(error.error instanceof ParseError && error.endpoint.equals("nextsongready")) {

                sendGoogleEvent(MXRGoogleAnalyticsMgr.MXR_GA_SONG_ERRORS,"Volley Error:ParseError", error.error.getMessage(),0);

                songEventListener.onError(MXRRadioErrorStrings.eMXRRadioServiceErrorCodes.GENERAL_VOLLEY_ERROR, "Parse error. Bad song request, please try again.");
            } else if(error.error instanceof ServerError && error.endpoint.equals("nextsongready")) {

                sendGoogleEvent(MXRGoogleAnalyticsMgr.MXR_GA_SONG_ERRORS,"Volley Error:ServerError", error.error.getMessage(),0);

                songEventListener.onError(MXRRadioErrorStrings.eMXRRadioServiceErrorCodes.GENERAL_VOLLEY_ERROR, "Server error, try again.");
            } else if(error.error instanceof NetworkError && error.endpoint.equals("nextsongready")) {

                sendGoogleEvent(MXRGoogleAnalyticsMgr.MXR_GA_SONG_ERRORS, "Volley Error:Network", error.error.getMessage(),0);

                songEventListener.onError(MXRRadioErrorStrings.eMXRRadioServiceErrorCodes.GENERAL_VOLLEY_ERROR, "Sorry, a network error prevented the song from playing. Please try again.");
            } else if(error.endpoint.equals("nextsongready")) {
                // Server-reported error: the code inside the error body decides between replaying,
                // silence and a user message.
                if (error.error instanceof MXRVolleyError) {

                    MXRMediaContent.PlayableItem currentSong = getCurrentPlayableItem();
                    MXRVolleyError mxrError = (MXRVolleyError)error.error;

                    if (currentSong != null) {
                        sendGoogleEvent(MXRGoogleAnalyticsMgr.MXR_GA_SONG_ERRORS, mxrError.error.message, currentSong.id, 0);
                    }

                    is_starting = false;

                    String msg = "";
                    int errorCode = mxrError.error.error_code;
                    isFatalError = false;

                    // An unknown catalog is always fatal.
                    if (errorCode == MXRRadioErrorStrings.eMXRRadioServiceErrorCodes.CATALOG_NOT_FOUND.code) {
                        isFatalError = true;
                        msg = "We're sorry, this station is having technical difficulties. Please try another station while we try to repair the issue.";
                    } else if (errorCode == MXRRadioErrorStrings.eMXRRadioServiceErrorCodes.SKIP_LIMIT_REACHED.code || errorCode == MXRRadioErrorStrings.eMXRRadioServiceErrorCodes.RAN_OUT_OF_SONGS.code || errorCode == MXRRadioErrorStrings.eMXRRadioServiceErrorCodes.REGION_RESTRICTION_ERROR.code) {
                        // A server-provided user message is not reported from here
                        if (mxrError.error.user_message == null || mxrError.error.user_message.length() == 0) {
                            isFatalError = true;
                            if (errorCode == MXRRadioErrorStrings.eMXRRadioServiceErrorCodes.SKIP_LIMIT_REACHED.code)
                                msg = "The hourly skip count has been reached for this station.";
                            else if (errorCode == MXRRadioErrorStrings.eMXRRadioServiceErrorCodes.RAN_OUT_OF_SONGS.code)
                                msg = "This station has run out of songs. Please try adding some more artists or try another station";
                            else if(errorCode == MXRRadioErrorStrings.eMXRRadioServiceErrorCodes.REGION_RESTRICTION_ERROR.code) {
                                msg = "Sorry, you can only stream Harbortune from within the united states.";
                            }
                        }
                    } else if (errorCode == -1) {
                        // don't know what to do here, try to play a song again
                        if (currApiFailureRetries < MAX_API_FAILED_RETRIES) {
                            currApiFailureRetries++;
                            play(false);
                        } else {
                            isFatalError = true;
                            currApiFailureRetries = 0;
                            msg = "BUG: Unknown error has been reported to Harbortune. Please try again.\n\n " + mxrError.error.message + "(" + mxrError.error.error_code + ")";
                        }
                    } else {
                        // Any other code is fatal, e.g. code 500 with message "x" gives "Error
                        // starting song, please try again.: x(500)".
                        isFatalError = true;
                        msg = "Error starting song, please try again."
                                + (mxrError.error.message != null ? ": "+mxrError.error.message : "")
                                + "("
                                + errorCode
                                + ")";
                    }

                    // The listener gets the enum mapped from the server code with the chosen
                    // message. Non-fatal outcomes stay silent.
                    if(isFatalError) {
                        songEventListener.onError(MXRRadioErrorStrings.eMXRRadioServiceErrorCodes.fromCode(errorCode), msg);
                    }
                } else {

                    // Reached by an error type not matched above once the Volley budget is spent.
                    // It replays using the API budget instead.
                    if (currApiFailureRetries < MAX_API_FAILED_RETRIES) {
                        currApiFailureRetries++;
                        play(false);
                    } else {
                        isFatalError = true;
                        currApiFailureRetries = 0;
                    }

                    if(isFatalError) {
                        songEventListener.onError(MXRRadioErrorStrings.eMXRRadioServiceErrorCodes.UNKNOWN, "Unknown error type, please try again.");
                        sendGoogleEvent(MXRGoogleAnalyticsMgr.MXR_GA_SONG_ERRORS,"BUG: Unknown Error Type", error.error.getMessage(),0);
                    }

                }
            }
        }
    }

    @Subscribe public void
    onNextSongReady(NextStreamableTrackReadyEvent nextStreamableTrackReadyEvent){

        // Runs for each track the API delivers. It resets both failure budgets, logs the fetch,
        // and starts the stream unless stop() has cancelled playback.
        L.d("Next Playable Track is Ready: " + nextStreamableTrackReadyEvent.streamableTrackModel.id);
        MXRPlayerItem song = nextStreamableTrackReadyEvent.streamableTrackModel;

        // reset the failure retries
        currApiFailureRetries = 0;
        currVolleyFailureRetries = 0;

        MXRStation currentStation = MXRPlayerControllerService.getCurrentStation();
        if (currentStation != null) {
            sendGoogleEvent(MXRGoogleAnalyticsMgr.MXR_GA_SONG_ANALYTICS, "Song - Fetched", currentStation.name + ":" + song.title, getCurrentDuration());

            //record play history to sqlite3, only if diagnostics are turned on
            if (MXRUserSettings.getEnabledDiagnosticsView()){
                // The history row records the logged-in user and the index of the API root in use.
                long userid = MXRUserSettings.getLoggedInUserId();
                int index = MXRAppConfig.getInstance().getIndexForAPIRoot(_context);
                MXRTrackHistorySQLiteHelper db = new MXRTrackHistorySQLiteHelper(_context);
                db.addTrack(nextStreamableTrackReadyEvent.streamableTrackModel, currentStation, userid, index);
            }
        }

        // The cancelled check comes after the analytics event and history row, so a cancelled
        // track is still recorded.
        if (cancelled) {
            L.d("Cancelled playback");
        } else {
            long seekTime = requestedSeekTime;
            // A server offset above zero takes the place of the requested seek point. With neither,
            // the track starts from the beginning, since _tryPlaying seeks only when seekToTime > 0.
            if (song.offset_ms > 0) {
                seekTime = song.offset_ms;
            }

            // A second transition now carries the fetched track, after the placeholder sent from
            // playSong().
            songEventListener.onTransition(song, getCurrentPlayableItem());

            try {
                // A bad track URL is only reported. No retry or skip follows, so the queue waits
                // for the next request.
                startPlaying(new URL(song.url), seekTime);
            }catch (MalformedURLException e){
                sendGoogleEvent(MXRGoogleAnalyticsMgr.MXR_GA_SONG_ERRORS, "MalformedURLException",song.url+" : "+e.getMessage(),0);
                L.e(e.getMessage());
            }

        }

    }

    /**
     * Sends one analytics event with the value boxed as a Long.
     */
    private void sendGoogleEvent (String category, String action,String label,long value) {
       mTracker.send(MapBuilder
       .createEvent(category, action, label,
           new Long(value))
               .build());
    }

    public URL getProxiedURL(URL audioURL) {

        try {
            // Setup proxy
                if(proxy == null) {
                    proxy = new StreamProxy();
                    proxy.init();
                    proxy.start();
                }

            boolean encode = true;

            String urlString = audioURL.toString();
                if (encode) urlString = NetUtility.getBase64EncodedString(audioURL.toString());

            audioURL = new URL(String.format("http://localhost:%d/%s", proxy.getPort(), urlString));

        } catch (Exception e1) {
        }

        return audioURL;
    }

}
