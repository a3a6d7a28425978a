/*
 * Drives a sliding-panel music player that mirrors the state of the playback service in a
 * collapsed header and an expanded view. User taps on the play, skip, thumbs and station-name
 * controls start, pause or skip playback, record a fan or ban rating for the current track, or
 * navigate to the station. Bus events from the service (status changes, loaded stations, rating
 * changes, play-button clicks) feed back into the same view updates. The playing station is held
 * in a static field shared by every instance. A one-second timer hands ticks to the UI thread
 * through a handler to refresh the elapsed-time text and progress bars.
 */
package com.cyrilor.android.widgets;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.myxer.core.utils.L;
import com.android.myxer.core.utils.MXRCoreFlurryWrapper;
import com.cyrilor.android.MXRActivity;
import com.cyrilor.android.MXRApplication;
import com.cyrilor.android.MXRFragmentController;
import com.cyrilor.android.R;
import com.cyrilor.android.analytics.MXRGoogleAnalyticsMgr;
import com.cyrilor.android.api.MXRApiController;
import com.cyrilor.android.api.dto.TastesResult;
import com.cyrilor.android.api.interfaces.MXRPersonalizableObject;
import com.cyrilor.android.api.models.MXRProfile;
import com.cyrilor.android.api.models.MXRStation;
import com.cyrilor.android.api.models.MXRTrack;
import com.cyrilor.android.events.APIErrorEvent;
import com.cyrilor.android.events.MXRPersonalizableStatusChangedEvent;
import com.cyrilor.android.events.MXRPlayButtonClickedEvent;
import com.cyrilor.android.events.SongPlaybackStatusEvent;
import com.cyrilor.android.events.StationLoadedEvent;
import com.cyrilor.android.fragments.MXRBaseFragment;
import com.cyrilor.android.fragments.MXRStationFragment;
import com.cyrilor.android.radio.MXRMediaContent;
import com.cyrilor.android.services.MXRPlayerControllerService;
import com.cyrilor.android.support.MXRAdUserSettings;
import com.cyrilor.android.utils.BusProvider;
import com.cyrilor.android.utils.MXRDialog;
import com.cyrilor.android.utils.MXRUserSettings;
import com.cyrilor.android.volley.MXRNetworkImageView;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;
import com.squareup.otto.Subscribe;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class MXRSlideUpPlayer extends SlidingUpPanelLayout implements View.OnClickListener {
    /**
     * Static, so it outlives any single panel instance; it is cleared when the service reports no
     * station, so a stale station is not replayed or skipped.
     */
    private static MXRStation mCurrentStation;

    //Station Header Views
    private MXRNetworkImageView mSmallImageView;
    private MXRPlayButton mSmallPlayButton;
    private TextView mSongTitleTextView;
    private TextView mSongArtistTextView;
    private ImageView mIcon;
    private ImageView mDownButton;
    private ProgressBar mHeaderBufferingIndicator;
    private MXRHorizontalProgressIndicator mHorizontalProgressIndicator;


    //Station List Views
    private MXRNetworkImageView mLargeImageView;
    private MXRPlayButton mLargePlayButton;
    private ProgressBar mBufferingIndicator;
    private TextView mStationNameTextView;
    private ImageView mSkipButton;
    private ProgressBar mSkipLoadingIndicator;
    private ImageView mThumbsUp;
    private ImageView mThumbsDown;
    private MXRHorizontalProgressIndicator mHeaderHorizontalProgressIndicator;
    private TextView mElapsedTextView;

    /**
     * Must be set through setParentActivity before any click or playback call, since login checks,
     * toasts, dialogs and the profile all go through it.
     */
    private MXRActivity mParentActivity;
    /**
     * Null whenever no timer is running; startProgressUpdateTimer and stopProgressUpdateTimer both
     * synchronize on this instance to read and write it.
     */
    private Timer mProgressUpdateTimer;
    /**
     * Created with the constructing thread's looper, so runnables posted from the timer thread run
     * on the view's thread.
     */
    private Handler mHandler = new Handler();
    /**
     * Id of the last-played station requested by loadCurrentStation; zero means no request is
     * pending, and onStationLoaded accepts only a station with this id.
     */
    private long mCachedStationLoadingId;
    /**
     * Duration in milliseconds shared by both halves of every crossfade, read once from resources
     * in init.
     */
    private int mCrossfadeTimeMS;

    public MXRSlideUpPlayer(Context context) {
        super(context, null);
        init();
    }

    public MXRSlideUpPlayer(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        init();
    }

    public MXRSlideUpPlayer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Each of the three constructors calls this, so the crossfade time is known before any panel
     * callback can animate.
     */
    private void init() {
        mCrossfadeTimeMS = getResources().getInteger(R.integer.crossfadeTimeMS);
    }

    /**
     * Looks up every child view, sets image placeholders and click listeners, then joins the event
     * bus last so no handler runs while a view field is still null.
     */
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        mSmallImageView = (MXRNetworkImageView) findViewById(R.id.sup_header_image);
        mSongTitleTextView = (TextView) findViewById(R.id.sup_header_title);
        mSongArtistTextView = (TextView) findViewById(R.id.sup_header_artist);
        mSmallPlayButton = (MXRPlayButton) findViewById(R.id.sup_header_play_button);
        mIcon = (ImageView) findViewById(R.id.sup_header_icon);
        mDownButton = (ImageView) findViewById(R.id.sup_header_close);
        mHeaderBufferingIndicator = (ProgressBar) findViewById(R.id.sup_header_buffering);
        mHorizontalProgressIndicator = (MXRHorizontalProgressIndicator) findViewById(R.id.sup_horizontal_progress);

        mLargeImageView = (MXRNetworkImageView) findViewById(R.id.sup_image);
        mBufferingIndicator = (ProgressBar) findViewById(R.id.sup_buffering);
        mStationNameTextView = (TextView) findViewById(R.id.sup_station_name);
        mHeaderHorizontalProgressIndicator = (MXRHorizontalProgressIndicator) findViewById(R.id.sup_header_horizontal_progress);
        mThumbsUp = (ImageView) findViewById(R.id.sup_thumbsup);
        mThumbsDown = (ImageView) findViewById(R.id.sup_thumbsdown);
        mLargePlayButton = (MXRPlayButton) findViewById(R.id.sup_play_button);
        mSkipButton = (ImageView) findViewById(R.id.sup_skip);
        mSkipLoadingIndicator = (ProgressBar) findViewById(R.id.sup_skip_loading);
        mElapsedTextView = (TextView) findViewById(R.id.sup_elapsed);

        mLargeImageView.setDefaultImageResId(R.drawable.logo_letter);
        mSmallImageView.setDefaultImageResId(R.drawable.empty_box);

        // Placeholder shown until the first timer tick writes real times.
        mElapsedTextView.setText("00:00 / 00:00");
        mThumbsUp.setOnClickListener(this);
        mThumbsDown.setOnClickListener(this);
        mSkipButton.setOnClickListener(this);
        mStationNameTextView.setOnClickListener(this);

        BusProvider.getInstance().register(this);
    }

    /**
     * Leaving the window unregisters from the bus and cancels the timer, so neither bus events nor
     * timer ticks reach a detached view.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        BusProvider.getInstance().unregister(this);
        stopProgressUpdateTimer();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()) {
            case R.id.sup_station_name:
                // Tapping the station name only collapses the panel when the current fragment
                // already shows this station; otherwise it also navigates there.
                if(mCurrentStation != null) {
                    MXRBaseFragment currentFragment = MXRFragmentController.getFragmentController().getCurrentFragment();
                    if (currentFragment != null && currentFragment instanceof MXRStationFragment && ((MXRStationFragment) currentFragment).getStationId() == mCurrentStation.id) {
                        collapsePanel();
                    } else {
                        collapsePanel();
                        MXRFragmentController.getFragmentController().navigateToStation(mCurrentStation);
                    }
                }
                break;
            case R.id.sup_thumbsup:
            case R.id.sup_thumbsdown:
                // Rating needs a logged-in user, so a guest is sent to login with the panel
                // collapsed and nothing else happens.
                if(!mParentActivity.isLoggedIn()) {
                    collapsePanel();
                    mParentActivity.login();
                    break;
                }
                // Rating is ignored unless the service is playing and has a current track to
                // attach the status to.
                if(!MXRPlayerControllerService.isPlaying() || MXRPlayerControllerService.getCurrentTrack() == null) {
                    break;
                }
                final boolean tappedThumbsUp = (v.getId() == R.id.sup_thumbsup);

                // Toggles the tapped thumb, and the block below keeps the two thumbs mutually
                // exclusive. Example: thumbs up is selected and thumbs down is tapped; down
                // becomes selected, both are set, tappedThumbsUp is false, so up is cleared,
                // leaving a BAN.
                v.setSelected(!v.isSelected());
                if (mThumbsUp.isSelected() && mThumbsDown.isSelected()) {
                    if(tappedThumbsUp)
                    {
                        mThumbsDown.setSelected(false);
                    } else {
                        mThumbsUp.setSelected(false);
                    }
                }

                final MXRTrack track = MXRPlayerControllerService.getCurrentTrack();
                // A thumb that ended deselected clears the rating; a ban also starts a skip at
                // once and shows the skip spinner until a status event hides it.
                if(!v.isSelected())
                {
                    track.setStatus(MXRPersonalizableObject.Status.NONE);
                } else if(tappedThumbsUp) {
                    track.setStatus(MXRPersonalizableObject.Status.FAN);
                }
                else {
                    track.setStatus(MXRPersonalizableObject.Status.BAN);
                    setUiSkipping(true);
                    MXRPlayerControllerService.skipCurrentSong();
                }

                //only make the api calls if we're not in a station view for the playing station
                boolean needToMakeApiCall = true;
                // When the station's own fragment is on screen, the change is only posted on the
                // bus with this player's event type so that fragment can act on it; the type also
                // makes this player's own handler ignore it.
                if(MXRFragmentController.getFragmentController().getCurrentFragment() instanceof MXRStationFragment && ((MXRStationFragment)MXRFragmentController.getFragmentController().getCurrentFragment()).getStationId() == mCurrentStation.id) {
                    BusProvider.getInstance().post(new MXRPersonalizableStatusChangedEvent(track, null, MXRPersonalizableStatusChangedEvent.EventType.PERSONALIZATION_EVENT_FROM_SLIDE_UP_PLAYER));
                    needToMakeApiCall = false;
                }
                if(needToMakeApiCall) {
                    // Otherwise this player calls the clear, fan or ban endpoint itself, shows a
                    // toast naming the track and station, updates the service's fan list and
                    // invalidates the cached tastes for the station.
                    String toastText = track.title;
                    if(track.getStatus() == MXRPersonalizableObject.Status.NONE) {
                        MXRApiController.getInstance().clearTrackTaste(mCurrentStation.id, track.id);
                        toastText += " CLEARED from "+mCurrentStation.name;
                    }
                    else if(track.getStatus() == MXRPersonalizableObject.Status.FAN) {
                        MXRApiController.getInstance().fanTrack(mCurrentStation.id, track.id);
                        toastText += " ADDED to "+mCurrentStation.name;
                    }
                    else
                    {
                        MXRApiController.getInstance().banTrack(mCurrentStation.id, track.id);
                        toastText += " BANNED from "+mCurrentStation.name;
                    }
                    Toast.makeText(mParentActivity, toastText, Toast.LENGTH_LONG).show();
                    MXRPlayerControllerService.updateFanTrackList(mCurrentStation.id, track);
                    MXRApiController.getInstance().invalidateStationTastesCache(mCurrentStation.id, true);
                }
                break;
            case R.id.sup_skip:
                // Clears the static station when the service has none, so the branch below does
                // not skip on a station that is no longer loaded.
                if(MXRPlayerControllerService.getCurrentStation() == null)
                {
                    mCurrentStation = null;
                }
                if(mCurrentStation != null) {
                    setUiSkipping(true);
                    MXRPlayerControllerService.skipCurrentSong();
                }
                else {
                    // With no station, tries to load the last-played one; a zero id means none was
                    // requested, so the user is asked to pick a station instead.
                    loadCurrentStation();
                    if(mCachedStationLoadingId == 0) {
                        showRadioGetStartedDialog();
                    }
                }
                break;

        }
    }

    /**
     * Shown by both the skip button and the play button when there is no current station and no
     * last-played station id to load.
     */
    private void showRadioGetStartedDialog() {
        MXRDialog.showAlertDialog(mParentActivity,
                "Pick a station!",
                "Get started with Cyrilor Radio by choosing a station or searching for an artist on the Radio view.");
    }

    public void setParentActivity(MXRActivity activity) {
        mParentActivity = activity;
    }

    /**
     * Called when the panel finishes collapsing: the header swaps the down arrow and icon for the
     * thumbnail and play button, and the header progress bar returns.
     */
    public void panelCollapsed() {
        // View.animate() first exists at this API level, so older devices swap visibility without
        // a fade.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            crossfade(mDownButton, mSmallImageView);
            crossfade(mIcon, mSmallPlayButton);
        } else {
            mDownButton.setVisibility(GONE);
            mIcon.setVisibility(GONE);
            mSmallImageView.setVisibility(VISIBLE);
            mSmallPlayButton.setVisibility(VISIBLE);
        }
        mHeaderHorizontalProgressIndicator.setVisibility(VISIBLE);

        // Records the minimized state as a screen view with the analytics helpers.
        MXRGoogleAnalyticsMgr.getInstance().trackView("Player Minimized");
        Map<String, String> fragmentNameMap = new HashMap<>();
        fragmentNameMap.put("Fragment Name", "Player Minimized");
        MXRCoreFlurryWrapper.logEvent("Screen Name", fragmentNameMap);
    }

    /**
     * Reverse of panelCollapsed: the header shows the down arrow and icon and hides its progress
     * bar, since the expanded view has its own.
     */
    public void panelExpanded() {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR1) {
            crossfade(mSmallImageView, mDownButton);
            crossfade(mSmallPlayButton, mIcon);
        } else {
            mSmallImageView.setVisibility(GONE);
            mSmallPlayButton.setVisibility(GONE);
            mDownButton.setVisibility(VISIBLE);
            mIcon.setVisibility(VISIBLE);
        }
        mHeaderHorizontalProgressIndicator.setVisibility(GONE);

        MXRGoogleAnalyticsMgr.getInstance().trackView("Player Maximized");
        Map<String, String> fragmentNameMap = new HashMap<>();
        fragmentNameMap.put("Fragment Name", "Player Maximized");
        MXRCoreFlurryWrapper.logEvent("Screen Name", fragmentNameMap);
    }

    /**
     * Convenience form with no preloaded tastes, so the service decides how tastes are obtained.
     */
    public void playStationIfNotPlaying(MXRStation station) {
        playStationIfNotPlaying(station, null);
    }

    /**
     * Starts the station when nothing is playing or a different station is given, resumes when the
     * same station is paused, and in every case refreshes the visible track and station text.
     */
    public void playStationIfNotPlaying(MXRStation station, TastesResult tastes) {

        // The station id and tags are stored in the ad settings before any playback check, so they
        // are written even when the same station is already playing.
        MXRAdUserSettings.setString(MXRAdUserSettings.STATION_ID,String.valueOf(station.id));
        MXRAdUserSettings.setString(MXRAdUserSettings.STATION_GENRE,String.valueOf(station.tags));

        if(!MXRPlayerControllerService.isPlaying() || isNewStation(station)) {
            if(station != null) {
                mCurrentStation = station;
                MXRMediaContent toPlay = new MXRMediaContent();
                toPlay.content = new MXRMediaContent.Station();
                // Locale.US keeps the id as plain ASCII digits whatever the device locale; station
                // id 42 becomes the key "42", used as both foreign key and item id.
                toPlay.foreignKey = String.format(Locale.US, "%d", mCurrentStation.id);
                ((MXRMediaContent.PlayableItem)toPlay.content).id = toPlay.foreignKey;
                ((MXRMediaContent.PlayableItem)toPlay.content).station_id = (int)(mCurrentStation.id);
                // Tastes passed in are used directly; when a last-played station load is pending
                // and the user is logged in, the service loads the user's tastes; otherwise the
                // station starts without them.
                if(tastes != null) {
                    MXRPlayerControllerService.setCurrentStation(mCurrentStation, tastes);
                } else if (mCachedStationLoadingId != 0 && mParentActivity.isLoggedIn()) {
                    MXRPlayerControllerService.setCurrentStationAndLoadUserTastes(mCurrentStation);
                } else {
                    MXRPlayerControllerService.setCurrentStation(mCurrentStation);
                }

                mSmallPlayButton.setPlayableObject(mCurrentStation);
                mLargePlayButton.setPlayableObject(mCurrentStation);
                // Both buttons stay in LOADING until EVENT_SONG_STARTED_PLAYING switches them to
                // PLAYING, or an error event returns them to IDLE.
                mSmallPlayButton.setState(MXRPlayButton.PlayerState.LOADING);
                mLargePlayButton.setState(MXRPlayButton.PlayerState.LOADING);
                MXRPlayerControllerService.startPlayback(toPlay);
                // Only logs when the service reports a station other than the one just requested;
                // playback is not changed.
                if(MXRPlayerControllerService.getCurrentStation().id != mCurrentStation.id) {
                    L.d("ERROR: Station Id mismatch.");
                }
                startProgressUpdateTimer();
            }
        } else if(MXRPlayerControllerService.isPaused()) {
            MXRPlayerControllerService.startPlayback(null);
        }
        updatePlayerUIFromStationAndTrack();
    }

    /**
     * Brings both play buttons into line with the service: paused shows STOPPED, playing shows
     * PLAYING and restarts the progress timer; when nothing plays the button states are left as
     * they are.
     */
    public void updatePlayerForRadioState() {
        if(mCurrentStation != null){
            mSmallPlayButton.setPlayableObject(mCurrentStation);
            mLargePlayButton.setPlayableObject(mCurrentStation);
        }
        if(MXRPlayerControllerService.isPlaying()) {
            updatePlayerUIFromStationAndTrack();
            if(MXRPlayerControllerService.isPaused()){
                mSmallPlayButton.setState(MXRPlayButton.PlayerState.STOPPED);
                mLargePlayButton.setState(MXRPlayButton.PlayerState.STOPPED);
            } else {
                mSmallPlayButton.setState(MXRPlayButton.PlayerState.PLAYING);
                mLargePlayButton.setState(MXRPlayButton.PlayerState.PLAYING);
                startProgressUpdateTimer();
            }
        }
    }

    /**
     * Requests the last-played station only when no station is held and the service is neither
     * playing nor paused; the result arrives later through onStationLoaded. When the check fails
     * the cached id keeps its earlier value.
     */
    private void loadCurrentStation() {
        if(mCurrentStation == null && !MXRPlayerControllerService.isPlaying() && !MXRPlayerControllerService.isPaused()) {
            mCachedStationLoadingId = MXRUserSettings.getLastPlayedStationId();
            if(mCachedStationLoadingId != 0)
            {
                MXRApiController.getInstance().getStation(mCachedStationLoadingId);
            }
        }
    }

    /**
     * Both thumbs are cleared first, and only thumbs up is restored from the service's fanned
     * flag, so a ban shows as no rating after a refresh.
     */
    private void updatePlayerUIFromStationAndTrack() {
        mThumbsDown.setSelected(false);
        mThumbsUp.setSelected(false);
        if(mCurrentStation != null) {
            final MXRProfile profile = mParentActivity.getProfile();
            if(profile != null) {
                // A song id of zero means no song is loaded, so the fanned lookup is skipped; a
                // NumberFormatException from it just leaves thumbs up cleared.
                if (mCurrentStation != null && MXRPlayerControllerService.getCurrentSongId() != 0) {
                    try {
                        mThumbsUp.setSelected(MXRPlayerControllerService.isCurrentSongFanned());
                    } catch(NumberFormatException e) {
                        //do nothing, the thumbs just don't get set right
                    }
                }
            }
            // Title and artist change only when the service has a song name, so the "Loading …"
            // text set in onStationLoaded stays until a song is known; an empty artist is blanked
            // rather than left from the previous song.
            if(!TextUtils.isEmpty(MXRPlayerControllerService.getCurrentSongName())) {
                mSongTitleTextView.setText(MXRPlayerControllerService.getCurrentSongName());
                if(!TextUtils.isEmpty(MXRPlayerControllerService.getCurrentArtistName())) {
                    mSongArtistTextView.setText(MXRPlayerControllerService.getCurrentArtistName());
                } else {
                    mSongArtistTextView.setText("");
                }
            }
            // An empty image URL leaves the previous artwork, or the default placeholder, in
            // place.
            if(!TextUtils.isEmpty(MXRPlayerControllerService.getCurrentSongImageURL())) {
                mLargeImageView.setImageUrl(MXRPlayerControllerService.getCurrentSongImageURL(), MXRApplication.getImageLoader());
                mSmallImageView.setImageUrl(MXRPlayerControllerService.getCurrentSongImageURL(), MXRApplication.getImageLoader());
            }
            mStationNameTextView.setText(mCurrentStation.name);
            mStationNameTextView.setVisibility(VISIBLE);

        }
    }

    /**
     * Shows only one buffering spinner, in whichever part is visible: the large view when
     * expanded, the header when collapsed.
     */
    private void setUiBuffering(boolean isBuffering) {
        if(isBuffering) {
            if(isPanelExpanded()) {
                mBufferingIndicator.setVisibility(VISIBLE);
                mHeaderBufferingIndicator.setVisibility(GONE);
            } else {
                mBufferingIndicator.setVisibility(GONE);
                mHeaderBufferingIndicator.setVisibility(VISIBLE);
            }
        } else {
            mBufferingIndicator.setVisibility(GONE);
            mHeaderBufferingIndicator.setVisibility(GONE);
        }
    }

    /**
     * The skip button and its spinner swap places; the spinner's visibility also serves as the
     * skipping flag read by isSkipping and the play-button handler.
     */
    private void setUiSkipping(boolean isSkipping) {
        mSkipLoadingIndicator.setVisibility(isSkipping ? VISIBLE : GONE);
        mSkipButton.setVisibility(isSkipping ? GONE : VISIBLE);
    }

    /**
     * Runs on the view's thread for each timer tick. It restarts the timer if it was stopped while
     * the service is still playing, then writes the elapsed text and both progress bars.
     */
    private void updateProgressUi() {
        int duration = MXRPlayerControllerService.getCurrentPlaybackDuration();
        int current = MXRPlayerControllerService.getCurrentPlaybackPosition();
        if(mProgressUpdateTimer == null && !MXRPlayerControllerService.isPaused() && MXRPlayerControllerService.isPlaying())
        {
            startProgressUpdateTimer();
        }
        if(mElapsedTextView != null)
        {
            // Example: position 30000 ms and duration 180000 ms give "00:30 / 03:00".
            mElapsedTextView.setText(String.format("%s / %s", msToTime(current), msToTime(duration)));
        }
        if(mHeaderHorizontalProgressIndicator != null){
            // With zero duration only the progress is reset, so the bar's max is never set to
            // zero.
            if(duration != 0) {
                mHeaderHorizontalProgressIndicator.setMax(duration);
                mHeaderHorizontalProgressIndicator.setProgress(current);
            } else {
                mHeaderHorizontalProgressIndicator.setProgress(0);
            }
        }
        if(mHorizontalProgressIndicator != null){
            if(duration != 0) {
                mHorizontalProgressIndicator.setMax(duration);
                mHorizontalProgressIndicator.setProgress(current);
            } else {
                mHorizontalProgressIndicator.setProgress(0);
            }
        }
    }

    /**
     * Whole minutes, then leftover whole seconds, both truncated and zero-padded; 125000 ms gives
     * mins 2 and secs 5, so "02:05". Minutes are not wrapped into hours, so 3600000 ms gives
     * "60:00".
     */
    private String msToTime(int timeInMS) {
        int mins = timeInMS / 60000;
        int secs = (timeInMS - (mins * 60000))/ 1000;
        return String.format(Locale.US, "%02d:%02d", mins, secs);
    }

    /**
     * Does nothing if a timer already exists, so repeated calls from playback, resume and tick
     * paths never stack timers. Ticks start at once and repeat every 1000 ms.
     */
    private synchronized void startProgressUpdateTimer() {
        if(mProgressUpdateTimer == null) {
            final Runnable r = new Runnable() {
                public void run() {
                    updateProgressUi();
                }
            };
            mProgressUpdateTimer = new Timer("cyrilor_player");
            mProgressUpdateTimer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    // The task runs on the timer's own thread, so it only posts to the handler; a
                    // tick that fires after stopProgressUpdateTimer cleared the field posts
                    // nothing.
                    if(mProgressUpdateTimer != null) {
                        mHandler.post(r);
                    } else {
                        L.d("tick-NULL");
                    }
                }
            }, 0, 1000);
        }
    }

    /**
     * The field is cleared before cancel, so a tick already in flight sees null and posts no
     * update.
     */
    private synchronized void stopProgressUpdateTimer() {
        L.d("timer stopped");
        final Timer t = mProgressUpdateTimer;
        mProgressUpdateTimer = null;
        if(t != null) {
            t.cancel();
        }
    }

    private boolean isSkipping() {
        return mSkipLoadingIndicator.getVisibility() == VISIBLE;
    }

    /**
     * Any station counts as new when none is held; otherwise only the ids are compared.
     */
    private boolean isNewStation(MXRStation stationCheck) {
        return (mCurrentStation == null || stationCheck.id != mCurrentStation.id);
    }

    /**
     * New view is faded in from fully transparent, and the old view fades out and becomes GONE
     * once its fade ends.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB_MR1)
	private void crossfade(final View oldView, View newView) {
        newView.setAlpha(0f);
        newView.setVisibility(VISIBLE);

        newView.animate()
                .alpha(1f)
                .setDuration(mCrossfadeTimeMS)
                .setListener(null);

        oldView.animate()
                .alpha(0f)
                .setDuration(mCrossfadeTimeMS)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        oldView.setVisibility(GONE);
                    }
                });
    }

    /**
     * Handles every playback status event from the service; the buffering spinner is refreshed
     * from the service state before the event is dispatched by id.
     */
    @Subscribe
    public void onSongPlaybackStatusEvent(SongPlaybackStatusEvent event) {
        L.d("event: " + SongPlaybackStatusEvent.getErrorMessageFromCode(event.eventId));
        // Debug toast, shown only when the toast-messaging setting is on.
        if (MXRUserSettings.getToastMessagingEnabled()) {
            Toast.makeText(getContext(), "Song Status Event is " + event.eventId, Toast.LENGTH_SHORT).show();
        }
        if(!TextUtils.isEmpty(event.userFriendlyErrorMessage)) {
            L.d("error message: " + event.userFriendlyErrorMessage);
        }
        setUiBuffering(MXRPlayerControllerService.isServiceBuffering());

        // event ids as defined by SongPlaybackStatusEvent
        switch(event.eventId) {
            case SongPlaybackStatusEvent.EVENT_PLAYER_STATE_UPDATED:
                updatePlayerUIFromStationAndTrack();
                break;
            case SongPlaybackStatusEvent.EVENT_SKIP_FAILED:
                setUiSkipping(false);
                break;
            case SongPlaybackStatusEvent.EVENT_SONG_STARTED_PLAYING:
                if(!MXRPlayerControllerService.isPaused()) {
                    mSmallPlayButton.setState(MXRPlayButton.PlayerState.PLAYING);
                    mLargePlayButton.setState(MXRPlayButton.PlayerState.PLAYING);
                }
                // A new song starting ends any skip in progress, so the spinner gives way to the
                // skip button.
                if(isSkipping())
                {
                    setUiSkipping(false);
                }
                break;
            case SongPlaybackStatusEvent.EVENT_SONG_PLAYBACK_ERROR:
            case SongPlaybackStatusEvent.EVENT_FATAL_ERROR:
            case SongPlaybackStatusEvent.EVENT_SONG_SKIP_LIMIT_REACHED_ERROR:
                setUiSkipping(false);
                // Errors reset buttons to IDLE only if they were still LOADING, so an error during
                // a playing song leaves the play state shown.
                if(mSmallPlayButton.getState() == MXRPlayButton.PlayerState.LOADING || mLargePlayButton.getState() == MXRPlayButton.PlayerState.LOADING) {
                    mSmallPlayButton.setState(MXRPlayButton.PlayerState.IDLE);
                    mLargePlayButton.setState(MXRPlayButton.PlayerState.IDLE);
                }
                break;
            case SongPlaybackStatusEvent.EVENT_RAN_OUT_OF_SONGS:
                setUiSkipping(false);
                // Running out of songs resets the buttons only when nothing has a duration, that
                // is, no song is loaded.
                if(MXRPlayerControllerService.getCurrentPlaybackDuration() == 0) {
                    mSmallPlayButton.setState(MXRPlayButton.PlayerState.IDLE);
                    mLargePlayButton.setState(MXRPlayButton.PlayerState.IDLE);
                }
                break;
            case SongPlaybackStatusEvent.EVENT_ON_TRANSITION:
                updatePlayerUIFromStationAndTrack();
                break;
            // A stopped player ends the timer and detaches the station from both buttons, so they
            // no longer track it until a station is set again.
            case SongPlaybackStatusEvent.EVENT_PLAYER_STOPPED:
                setUiSkipping(false);
                stopProgressUpdateTimer();
                mSmallPlayButton.setState(MXRPlayButton.PlayerState.IDLE);
                mLargePlayButton.setState(MXRPlayButton.PlayerState.IDLE);
                mSmallPlayButton.setPlayableObject(null);
                mLargePlayButton.setPlayableObject(null);
                break;
        }
    }

    /**
     * Applies rating changes made elsewhere to the thumbs, but only for the current song and never
     * for events this player posted, so a ban from here does not skip a second time.
     */
    @Subscribe
    public void onPersonalizationObjectStatusChanged(MXRPersonalizableStatusChangedEvent event) {
        if(event.object instanceof MXRTrack && event.object.id == MXRPlayerControllerService.getCurrentSongId() && event.eventType != MXRPersonalizableStatusChangedEvent.EventType.PERSONALIZATION_EVENT_FROM_SLIDE_UP_PLAYER) {
            mThumbsUp.setSelected(false);
            mThumbsDown.setSelected(false);
            if(event.object.getStatus() == MXRPersonalizableObject.Status.FAN) {
                mThumbsUp.setSelected(true);
            } else if(event.object.getStatus() == MXRPersonalizableObject.Status.BAN) {
                mThumbsDown.setSelected(true);
                setUiSkipping(true);
                MXRPlayerControllerService.skipCurrentSong();
            }
        }
    }

    /**
     * Acts only on clicks for no object or for a station, and only when the click matches this
     * player: both null, or the same station id.
     */
    @Subscribe
    public void onPlayButtonClickedEvent(MXRPlayButtonClickedEvent event) {
        if(event.playableObject == null || event.playableObject instanceof MXRStation) {
            // Drops the static station if the service no longer has one, so the matching test
            // below uses the service's real state.
            if(MXRPlayerControllerService.getCurrentStation() == null) {
                mCurrentStation = null;
            }
            if((event.playableObject == null && mCurrentStation == null) || (event.playableObject != null && mCurrentStation != null && event.playableObject.id == mCurrentStation.id)) {
                MXRPlayButton.PlayerState state = MXRPlayButton.PlayerState.IDLE;

                // Moves both buttons to the next state: IDLE to LOADING (or back to IDLE when no
                // station can be found), PLAYING to STOPPED with a pause, STOPPED to PLAYING with
                // a resume; LOADING leaves them IDLE.
                switch(event.currentState){
                    case IDLE:
                        state = MXRPlayButton.PlayerState.LOADING;
                        if(mCurrentStation == null) {
                            loadCurrentStation();
                            if(mCachedStationLoadingId == 0) {
                                showRadioGetStartedDialog();
                                state = MXRPlayButton.PlayerState.IDLE;
                            }

                        } else {
                            playStationIfNotPlaying(mCurrentStation);
                        }

                        break;
                    case LOADING:
                        break;
                    case PLAYING:
                        // While a skip is in progress the click is ignored entirely and the return
                        // leaves both buttons unchanged.
                        if(mSkipLoadingIndicator.getVisibility() != VISIBLE){
                            MXRPlayerControllerService.pausePlayback();
                            state = MXRPlayButton.PlayerState.STOPPED;
                            stopProgressUpdateTimer();
                        } else {
                            return;
                        }

                        break;
                    case STOPPED:
                        MXRPlayerControllerService.startPlayback(null);
                        state = MXRPlayButton.PlayerState.PLAYING;
                        startProgressUpdateTimer();
                        break;
                }
                mSmallPlayButton.setState(state);
                mLargePlayButton.setState(state);
            }
        }
    }

    /**
     * Only the station requested by loadCurrentStation is played. The cached id is cleared after
     * playStationIfNotPlaying, because while it is nonzero a logged-in user's tastes are loaded
     * for that station.
     */
    @Subscribe
    public void onStationLoaded(StationLoadedEvent event) {
        if(event.station.id == mCachedStationLoadingId) {
            playStationIfNotPlaying(event.station);
            mCachedStationLoadingId = 0;
            mSongTitleTextView.setText("Loading "+mCurrentStation.name);
            mSongArtistTextView.setText("");
        }
    }

    /**
     * A failed tastes update is only logged; the thumbs are not reverted.
     */
    @Subscribe
    public void onApiError(APIErrorEvent event) {
        if(event.endpoint.equals("set-tastes")) {
            L.d("Error setting station tastes...");
        }
    }

    public MXRPlayButton getSmallPlayButton() {
        return mSmallPlayButton;
    }

    public MXRPlayButton getLargePlayButton() {
        return mLargePlayButton;
    }
}
