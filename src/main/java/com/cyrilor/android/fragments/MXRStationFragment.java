/*
 * Shows one station: a header with badge, description and play button, four tabs (fan artists, fan
 * songs, suggested artists, related stations), and the user's fan, ban and clear choices for the
 * station's tracks and artists. Data arrives in steps. onResume asks for tastes, and
 * onItemTastesReady stores them and has populateArtistAndTrackModels gather ids and request artist
 * and overflow track models. onArtistsLoaded and onTracksLoaded then fill the lists and rebuild
 * the tabs. Row status changes are queued in six pending lists that commitLocalTasteChanges turns
 * into batch API calls on a timer tick, on back press or on destroy. Bus events keep the play
 * button and favorite star in step with the player service and profile.
 */
package com.cyrilor.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrilor.android.MXRApplication;
import com.cyrilor.android.MXRFragmentController;
import com.cyrilor.android.R;
import com.cyrilor.android.adapters.MXRAutocompleteArrayAdapter;
import com.cyrilor.android.api.MXRApiController;
import com.cyrilor.android.api.dto.TastesResult;
import com.cyrilor.android.api.interfaces.IMXRAutocompleteObject;
import com.cyrilor.android.api.interfaces.MXRPersonalizableObject;
import com.cyrilor.android.api.models.MXRArtist;
import com.cyrilor.android.api.models.MXRProfile;
import com.cyrilor.android.api.models.MXRStation;
import com.cyrilor.android.api.models.MXRTrack;
import com.cyrilor.android.events.APIErrorEvent;
import com.cyrilor.android.events.ArtistsLoadedEvent;
import com.cyrilor.android.events.ArtistsSuggestionsReadyEvent;
import com.cyrilor.android.events.ItemTastesReadyEvent;
import com.cyrilor.android.events.MXRPersonalizableRowClicked;
import com.cyrilor.android.events.MXRPersonalizableStatusChangedEvent;
import com.cyrilor.android.events.MXRPlayButtonClickedEvent;
import com.cyrilor.android.events.SongPlaybackStatusEvent;
import com.cyrilor.android.events.StationLoadedEvent;
import com.cyrilor.android.events.StationTracksLoadedEvent;
import com.cyrilor.android.events.UserLoggedInEvent;
import com.cyrilor.android.events.UserLoggedOutEvent;
import com.cyrilor.android.events.UserProfileUpdatedEvent;
import com.cyrilor.android.fragments.tabhosted.MXRPersonalizableListFragment;
import com.cyrilor.android.fragments.tabhosted.MXRPlaceholderFragment;
import com.cyrilor.android.fragments.tabhosted.MXRProgressFragment;
import com.cyrilor.android.fragments.tabhosted.MXRRelatedStationsGridFragment;
import com.cyrilor.android.fragments.tabhosted.MXRSuggestedArtistListFragment;
import com.cyrilor.android.interfaces.IMXRSearchableFragment;
import com.cyrilor.android.radio.util.PlayMeNextCache;
import com.cyrilor.android.services.MXRPlayerControllerService;
import com.cyrilor.android.support.MXRAdMarvelConsts;
import com.cyrilor.android.support.MXRAdUserSettings;
import com.cyrilor.android.utils.MXRDialog;
import com.cyrilor.android.volley.MXRNetworkImageView;
import com.cyrilor.android.widgets.MXRPlayButton;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * A fragment for listing, showing details for, and playing a station,
 * including all artists and songs
 */
public class MXRStationFragment extends MXRTabbedFragment implements IMXRSearchableFragment {

	//maximum number of tracks that can be set for pre-fetch in the MXRStationFragment. Change value accordingly
	//to adjust for optimal performance
    private static final int MAX_PREFETCH_TRACK_LIMIT = 100;

	/**
	 * Artists for the suggested-artists tab, filled from the tastes' track_artists and from loaded
	 * artist models whose ids are station taste ids but not user artist ids.
	 */
	private ArrayList<MXRArtist> mStationArtists = new ArrayList<>();
	/**
	 * Fan artists for the first tab; new ones are inserted at index 0, so the newest shows first.
	 */
	private ArrayList<MXRArtist> mFanArtists = new ArrayList<>();
	/**
	 * Fan tracks for the second tab, fed by the tastes, by onTracksLoaded, by the result bundle
	 * read in onResume and by slide-up player row events.
	 */
	private ArrayList<MXRTrack> mFanTracks = new ArrayList<>();
    /**
     * Pending track and artist changes not yet sent. synchronizeTasteChangeModels adds an object
     * to one list and removes one equal entry from the other two of its kind, and
     * commitLocalTasteChanges empties all six after reading them.
     */
    private ArrayList<MXRTrack> mNewTasteTracksAdded = new ArrayList<>();
    private ArrayList<MXRTrack> mNewTasteTracksBanned = new ArrayList<>();
    private ArrayList<MXRTrack> mNewTasteTracksCleared = new ArrayList<>();
    private ArrayList<MXRArtist> mNewTasteArtistsAdded = new ArrayList<>();
    private ArrayList<MXRArtist> mNewTasteArtistsBanned = new ArrayList<>();
    private ArrayList<MXRArtist> mNewTasteArtistsCleared = new ArrayList<>();
	/**
	 * Header views, looked up in onViewCreated and written by updateViewWithStationData and the
	 * play state handlers.
	 */
	private TextView mStationDescriptionTextView;
	private MXRNetworkImageView mStationBadgeView;
	private MXRPlayButton mPlayButton;
	/**
	 * The station on screen, read from the arguments in onCreate and replaced by
	 * onStationLoadedEvent when the loaded station has the same id.
	 */
	private MXRStation mStation;
    /**
     * Station artist ids (add, then fan) whose models have not arrived yet; onArtistsLoaded
     * removes each id as its artist comes in.
     */
    private ArrayList<Long> mStationArtistsIdsToDisplay;
    /**
     * The user's add and fan artist ids, filled only when logged in; these ids are kept out of the
     * suggested artists.
     */
    private ArrayList<Long> mUserArtistIdsToDisplay;
    /**
     * The user's fan track ids. populateArtistAndTrackModels removes the ids it hands on, and the
     * ids past the second batch stay here.
     */
    private ArrayList<Long> mTrackIdsToDisplay;
	/**
	 * Null until the first ItemTastesReadyEvent for this station; while null, getFragments shows
	 * progress in the first two tabs and onResume asks for tastes again.
	 */
	private TastesResult mTastes;
    /**
     * Runs the periodic commit task on its own thread. It is replaced by each
     * initializeTasteUpdateTimer call and cancelled in onDestroy.
     */
    private Timer mPersonalizationTimer;
    /**
     * Both the delay before the first commit and the gap between later ones: 10000 ms, so the
     * first commit comes 10 s after the timer starts.
     */
    private static final long TASTE_UPDATE_TIMER_INTERVAL_MS = 10000;
    /**
     * The last personalization toast, kept so that a new one is not shown while this one is still
     * on screen.
     */
    private Toast mToast;

	// Fragment arguments keys
	private static final String KEY_STATION = "station";

	/**
	 * Puts the station in the arguments as a Serializable. onCreate reads it back, so the fragment
	 * must be built here; otherwise getArguments() returns null.
	 */
	public static MXRStationFragment newInstance(MXRStation station) {

        MXRStationFragment frag = new MXRStationFragment();

        Bundle args = new Bundle();
        args.putSerializable(KEY_STATION, station);
        frag.setArguments(args);

        return frag;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// Get arguments
		mStation = (MXRStation) getArguments().getSerializable(KEY_STATION);

		// Enable the options menu
		setHasOptionsMenu(true);
	}

	@Override
	protected View getHeaderView(LayoutInflater inflater, ViewGroup container) {

        // Inflated with attachToRoot false, so the caller decides where the header view goes.
        return inflater.inflate(R.layout.fragmentheader_station, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);

		// Get views
		mStationBadgeView = (MXRNetworkImageView) findViewById(R.id.station_badge);
		mStationDescriptionTextView = (TextView) findViewById(R.id.station_description);
		mPlayButton = (MXRPlayButton) findViewById(R.id.station_play_button);

		// Set values
		mPlayButton.setPlayableObject(mStation);

		// Order matters: the button already holds the station when updateViewWithStationData may
		// set LOADING and start playback, and then the button state is matched to the player
		// service.
		updateViewWithStationData();
		updatePlayerButtonCurrentState();

        // Called on every view creation; initializeTasteUpdateTimer cancels any earlier timer
        // first, so only one commit timer runs.
        initializeTasteUpdateTimer();

        // Stores the station id as a string ad setting while the screen is shown; onStop sets it
        // back to null.
        MXRAdUserSettings.setString(MXRAdUserSettings.STATION_VISITING, String.valueOf(mStation.id));
	}

	@Override
	public void onResume() {
        // The result bundle is read through the controller's static field. When present, it must
        // hold both track lists under MXRArtistFragment's extra keys, because both are used
        // without a null check.
        MXRFragmentController.getFragmentController();
        if(MXRFragmentController.mFragmentResultBundle != null){
            ArrayList<MXRTrack> addedFanTracks = (ArrayList<MXRTrack>) MXRFragmentController.getFragmentController().
                    mFragmentResultBundle.getSerializable(MXRArtistFragment.EXTRA_FAN_TRACKS);
            ArrayList<MXRTrack> removedFanTracks = (ArrayList<MXRTrack>) MXRFragmentController.getFragmentController()
                    .mFragmentResultBundle.getSerializable(MXRArtistFragment.EXTRA_BAN_TRACKS);
            boolean shouldReloadTabs = false;
            // Adds each returned fan track that is not already listed, using MXRTrack equality.
            // For example, [A] with added [A, B] becomes [A, B] and marks the tabs for reload.
            if(addedFanTracks.size() > 0){
                for(MXRTrack track : addedFanTracks){
                    if(!mFanTracks.contains(track)){
                        mFanTracks.add(track);
                        shouldReloadTabs = true;
                    }
                }
            }
            // Removes each returned banned track that is listed. If nothing changed in either
            // loop, the tabs are left as they are.
            if(removedFanTracks.size() > 0){
                for(MXRTrack track : removedFanTracks){
                    if(mFanTracks.contains(track)){
                        mFanTracks.remove(track);
                        shouldReloadTabs = true;
                    }
                }
            }
            if(shouldReloadTabs){
                reloadTabs();
            }
            // Restarts the commit timer so its 10 s schedule starts again from this resume.
            initializeTasteUpdateTimer();
        }

		// Resume the player button if needed
		updatePlayerButtonCurrentState();

		super.onResume();

        // Asks for tastes only while none are held. Logged-in users get station and user tastes
        // together, others station tastes only; the answer arrives as an ItemTastesReadyEvent.
        if(mTastes == null || mFanTracks == null) {
            if (mParentActivity.isLoggedIn()) {
                MXRApiController.getInstance().getStationAndUserTastes(mStation.id);
            } else {
                MXRApiController.getInstance().getStationTastes(mStation.id);
            }
        }
    }

    @Override
    public boolean onBackPressed() {

        // Sends queued changes right away instead of waiting up to 10 s for the next timer tick.
        if(pendingTasteChanges) {
            commitLocalTasteChanges();
        }

        return super.onBackPressed();
    }

    @Override
    public void onStop() {

        super.onStop();

        MXRAdUserSettings.setString(MXRAdUserSettings.STATION_VISITING, null);
    }

    @Override
    public void onDestroy() {

        super.onDestroy();

        // Sends what the timer has not sent yet, then stops the timer with the fragment.
        if(pendingTasteChanges) {
            commitLocalTasteChanges();
        }
        // The timer is created in onViewCreated, so it can be null if the fragment is destroyed
        // before its view exists.
        if(mPersonalizationTimer != null) {
            mPersonalizationTimer.cancel();
        }
    }

    @Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		super.onCreateOptionsMenu(menu, inflater);

		// The station_options menu provides the station_favorite item that onPrepareOptionsMenu
		// and onOptionsItemSelected handle.
		inflater.inflate(R.menu.station_options, menu);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {

		super.onPrepareOptionsMenu(menu);

		// Shows the filled star_s only when a profile exists and marks this station as a favorite;
		// a logged-out user gets the plain star.
		MenuItem favorite = menu.findItem(R.id.station_favorite);

		if (mParentActivity != null && favorite != null) {

			MXRProfile profile = mParentActivity.getProfile();

			if (profile != null &&
				mStation != null &&
				profile.isFavoriteStation(mStation.id)) {
				favorite.setIcon(R.drawable.star_s);
			} else {
				favorite.setIcon(R.drawable.star);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		int itemId = item.getItemId();

		// Favorite toggle. With no profile it starts login. Otherwise it changes the local profile
		// first and then calls the API; if that call fails, onApiErrorEvent undoes the local
		// change for station-set-taste or station-clear-taste.
		if (itemId == R.id.station_favorite) {

			MXRProfile profile = mParentActivity.getProfile();

			if (profile == null) {
                mParentActivity.login();
            // User already favorited station
			} else if (profile.isFavoriteStation(mStation.id)) {
                profile.removeFavoriteStation(mStation.id);
				MXRApiController.getInstance().removeStationAsFavorite(mStation.id);

			// User did not already favorite station
            } else {
                profile.addFavoriteStation(mStation.id);
				MXRApiController.getInstance().setStationAsFavorite(mStation.id);
			}

			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Overridden to customize the activity's ActionBar title and colors
	 */
	@Override
	public void customizeActionBar(ActionBar actionBar) {

		// The title is set only when a station is held; the navy background is always applied.
		if (mStation != null) {
			actionBar.setTitle(mStation.name);
		}

		actionBar.setBackgroundDrawable(
			getResources().getDrawable(R.drawable.mxr_bg_navy_repeat));
	}

	/**
	 * Overridden, stations always have ads
	 */
	@Override
	public boolean hasAds() {

		return true;
	}

	/**
	 * Overridden to provide the appropriate ad site ID for stations
	 */
	@Override
	public String getAdSiteId() {

        return MXRAdMarvelConsts.ADMARVEL_SITE_ID_RD_STATION;
    }

	/**
	 * Builds four tabs in the same order as getTitles. The first two tabs show progress until
	 * tastes arrive, a login placeholder when logged out, an empty placeholder when both the local
	 * list and the tastes' fan ids are empty, and the list otherwise. For example, a logged-in
	 * user with 3 fan artist ids whose models are still loading gets an empty list, not the
	 * placeholder.
	 */
	@Override
	protected List<Fragment> getFragments() {

		List<Fragment> fragments = new Vector<Fragment>();

		if (mFanArtists != null && mTastes != null) {

			// User is not logged in
			if (!mParentActivity.isLoggedIn()) {
				fragments.add(MXRPlaceholderFragment.newInstance(R.drawable.search, R.string.placeholder_artists_login));

			// User doesn't have any fan artists to show yet
			} else if (mFanArtists.size() == 0 && mTastes.user_tastes.artist_ids.fan.size() == 0) {

				fragments.add(MXRPlaceholderFragment.newInstance(R.drawable.search, R.string.placeholder_artists));

			// User has at least one fan artist
			} else {
				fragments.add(
                        MXRPersonalizableListFragment.newInstance(mFanArtists, mStation, false));
			}

		} else {

			fragments.add(new MXRProgressFragment());
		}

		if (mFanTracks != null && mTastes != null) {

			// User is not logged in
			if (!mParentActivity.isLoggedIn()) {
				fragments.add(MXRPlaceholderFragment.newInstance(R.drawable.liked, R.string.placeholder_tracks_login));

			// User doesn't have any fan songs to show yet
			} else if (mFanTracks.size() == 0 && mTastes.user_tastes.track_ids.fan.size() == 0) {

				fragments.add(MXRPlaceholderFragment.newInstance(R.drawable.liked, R.string.placeholder_tracks));

			// User has at least one fan song
			} else {
				fragments.add(
                        MXRPersonalizableListFragment.newInstance(mFanTracks, mStation, true));
			}

		} else {

			fragments.add(new MXRProgressFragment());
		}

		// Progress only when the list is null; an empty list still produces the suggested-artists
		// tab, which also gets the fan artists.
		if (mStationArtists == null) {
			fragments.add(new MXRProgressFragment());
		} else {
			fragments.add(MXRSuggestedArtistListFragment.newInstance(mStation, mStationArtists,mFanArtists));
		}

		// Always the last tab, built from the station id alone.
		fragments.add(MXRRelatedStationsGridFragment.newInstance(mStation.id));

		return fragments;
	}

	@Override
	protected List<String> getTitles() {

		// Titles must stay in getFragments' order. The first two carry the current list sizes, and
		// a null list counts as 0: with 2 fan artists, the first title is fan_artists_tab_title
		// formatted with 2.
		ArrayList<String> titles = new ArrayList<>();

		titles.add(
			getString(
                    R.string.fan_artists_tab_title,
                    mFanArtists == null ? 0 : mFanArtists.size()));
		titles.add(
			getString(
                R.string.fan_songs_tab_title,
                mFanTracks == null ? 0 : mFanTracks.size()));
		titles.add(getString(R.string.suggested_artist_tab_title));
		titles.add(getString(R.string.related_stations_tab_title));

		return titles;
	}

	@Override
	public String getSearchHint() {
		return getString(R.string.search_hint_station);
	}

	@Override
	public String getAutocompleteHelpText() {
		// The station name fills the help text's format argument, so mStation must be set.
		return getString(R.string.autocomplete_help_station, mStation.name);
	}

	@Override
	public void performTypeaheadSearch(String searchTerm) {
		// Results come back as an ArtistsSuggestionsReadyEvent, and onArtistSuggestionsReady drops
		// any that no longer match the search field.
		MXRApiController.getInstance().getArtistSuggestions(searchTerm);
	}

	/**
	 * Submitting a search does nothing here; only picking an autocomplete suggestion changes the
	 * station.
	 */
	@Override
	public void performSearch(String searchTerm) {

	}

	@Override
	public void onSuggestionClicked(IMXRAutocompleteObject autocompleteObject) {

        // Suggestions are taken to be artists. A new one is sent to the API at once, not through
        // the pending lists, and is marked FAN, put first, pushed to the play-next cache and shown
        // on the first tab.
        MXRArtist newArtist = (MXRArtist)autocompleteObject;
        if(newArtist != null && !mFanArtists.contains(newArtist)) {
            MXRApiController.getInstance().invalidateStationTastesCache(mStation.id, true);
            MXRApiController.getInstance().fanArtist(mStation.id, newArtist.getId());
            newArtist.setStatus(MXRPersonalizableObject.Status.FAN);
            mFanArtists.add(0, newArtist);
            setViewPagerToIndex(0);
            PlayMeNextCache.getInstance().pushArtistIdForStation(newArtist.getId(), mStation.id);
            Toast.makeText(mParentActivity, "OK! We will play more " + newArtist.name.toUpperCase() + "!", Toast.LENGTH_LONG).show();
            reloadTabs();
        } else if(newArtist != null){
            // An artist that is already a fan swaps places with the first entry: picking Z in [X,
            // Y, Z] gives [Z, Y, X]. refreshTabs is used because the list size did not change.
            Collections.swap(mFanArtists, mFanArtists.indexOf(newArtist), 0);
            Toast.makeText(mParentActivity, "You already added " + newArtist.name, Toast.LENGTH_SHORT).show();
            refreshTabs();
        }
	}

	@Override
	public boolean searchRequiresLogin() {
		// Search needs a logged-in user, since every suggestion picked becomes a fan artist.
		return true;
	}

	public long getStationId() {
		// Returns 0 when no station is held.
		return mStation == null ? 0 : mStation.id;
	}

	/**
	 * Sync the current state of the header view with the station data
	 */
	private void updateViewWithStationData() {

		// Called from onViewCreated, onStationLoadedEvent and the login and logout handlers. The
		// description falls back to the name. When nothing is playing, the button goes to LOADING
		// and the activity is asked to play this station, so opening the screen starts playback on
		// an idle player.
		if (mStation != null) {

			customizeActionBar(mParentActivity.getSupportActionBar());

			mStationBadgeView.setImageUrl(mStation.image_url, MXRApplication.getImageLoader());

			if (!TextUtils.isEmpty(mStation.description)) {
				mStationDescriptionTextView.setText(mStation.description);
			} else if (!TextUtils.isEmpty(mStation.name)) {
				mStationDescriptionTextView.setText(mStation.name);
			}

			if (!MXRPlayerControllerService.isPlaying()) {

				mPlayButton.setState(MXRPlayButton.PlayerState.LOADING);
				mParentActivity.playStationIfNotPlaying(mStation);
			}
		}
	}

    /**
     * Rebuilds the three id lists from the tastes on each call but appends to mFanTracks without
     * clearing it. When tastes are null, as on the get-tastes error path, it only makes sure both
     * lists exist and rebuilds the tabs.
     */
    private void populateArtistAndTrackModels() {
        mStationArtistsIdsToDisplay = new ArrayList<>();
        mUserArtistIdsToDisplay = new ArrayList<>();
        mTrackIdsToDisplay = new ArrayList<>();
        if(mFanArtists == null){
            mFanArtists = new ArrayList<>();
        }
        if(mFanTracks == null){
            mFanTracks = new ArrayList<>();
        }
        if(mTastes != null){
            mStationArtistsIdsToDisplay.addAll(mTastes.station_tastes.artist_ids.add);
            mStationArtistsIdsToDisplay.addAll(mTastes.station_tastes.artist_ids.fan);
            if(mParentActivity.isLoggedIn()) {
                mUserArtistIdsToDisplay.addAll(mTastes.user_tastes.artist_ids.add);
                mUserArtistIdsToDisplay.addAll(mTastes.user_tastes.artist_ids.fan);
                mTrackIdsToDisplay.addAll(mTastes.user_tastes.track_ids.fan);
                // Track models come with the user tastes; those the tastes mark as banned are
                // skipped.
                for(MXRTrack currTrack : mTastes.user_tastes.tracks){
                    if(!mTastes.isBannedTrack(currTrack.id)){
                        mFanTracks.add(currTrack);
                    }
                }
            }
            // Prunes track artists that are also user artists when the list is empty. For example,
            // track_artists ids [1, 2, 3] with user ids [2] give suggested artists [1, 3].
            if(mTastes.station_tastes.track_artists.size() > 0) {
                if (mStationArtists == null || mStationArtists.isEmpty()) {
                    ArrayList<MXRArtist> prunedStationArtists = new ArrayList<>();
                    for(MXRArtist currArtist : mTastes.station_tastes.track_artists){
                        if(!mUserArtistIdsToDisplay.contains(currArtist.id)){
                            prunedStationArtists.add(currArtist);
                        }
                    }
                    mStationArtists = new ArrayList<>(prunedStationArtists);
                } else {
                    // When the list already holds artists, the station's artists are put in front
                    // without removing the user's fan artists.
                    mStationArtists.addAll(0,mTastes.station_tastes.track_artists);
                }
            }

            // A single request loads the station artists and, when logged in, the user artists;
            // onArtistsLoaded sorts the answers into the two lists by id.
            ArrayList<Long> artistsToLoad = new ArrayList<>();
            artistsToLoad.addAll(mStationArtistsIdsToDisplay);
            if(mParentActivity.isLoggedIn()) {
                artistsToLoad.addAll(mUserArtistIdsToDisplay);
            }
            MXRApiController.getInstance().getArtists(artistsToLoad);

            // Tracks beyond the first batch are requested separately
            if(mTrackIdsToDisplay.size() > MAX_PREFETCH_TRACK_LIMIT){
                ArrayList<Long> trackModelsAlreadyLoaded = new ArrayList<>(mTrackIdsToDisplay.subList(0,MAX_PREFETCH_TRACK_LIMIT));
                mTrackIdsToDisplay.removeAll(trackModelsAlreadyLoaded);
                // With a limit of 100: 250 ids leave 150 after the first 100 are removed, and 150
                // ≤ 200, so all 150 are requested and the list empties. With 350 ids, 250 remain,
                // so only 100 are requested and 150 stay in mTrackIdsToDisplay.
                int displayCount = mTrackIdsToDisplay.size() <= (MAX_PREFETCH_TRACK_LIMIT * 2) ? mTrackIdsToDisplay.size() : MAX_PREFETCH_TRACK_LIMIT;
                ArrayList<Long> subList = new ArrayList<>(mTrackIdsToDisplay.subList(0, displayCount));
                MXRApiController.getInstance().getTracksForStation(mStation.id, subList);
                mTrackIdsToDisplay.removeAll(subList);
            }
        }
        // Rebuilds the tabs with whatever the lists hold now; the artist and track answers rebuild
        // them again when they arrive.
        reloadTabs();
    }

	/**
	 * For this station: playing and not paused gives PLAYING, and paused gives STOPPED. If it is
	 * neither, as while loading, the state is left as is. Any other station, or none, gives IDLE.
	 */
	private void updatePlayerButtonCurrentState() {

		// The currently playing station is this station
		if (MXRPlayerControllerService.getCurrentStation() != null
			&& mStation != null
			&& MXRPlayerControllerService.getCurrentStation().id == mStation.id) {

			if (MXRPlayerControllerService.isPlaying() &&
				!MXRPlayerControllerService.isPaused()) {
				mPlayButton.setState(MXRPlayButton.PlayerState.PLAYING);

			} else if (MXRPlayerControllerService.isPaused()) {
				mPlayButton.setState(MXRPlayButton.PlayerState.STOPPED);
			}

		} else {

			mPlayButton.setState(MXRPlayButton.PlayerState.IDLE);
		}
	}

	private void navigateToArtistView(MXRArtist artist) {

		// Passes along only the fan tracks by this artist. The artist screen's fan and ban lists
		// come back through the result bundle read in onResume.
		ArrayList<MXRTrack> artistsTracksFavorited = new ArrayList<>();

		for (MXRTrack currTrack : mFanTracks) {

			if (currTrack.artist_id == artist.id) {
				artistsTracksFavorited.add(currTrack);
			}
		}

        MXRFragmentController.getFragmentController().navigateToArtistFragment(artist, mStation, artistsTracksFavorited);
	}

    private void showToastForPersonalization(final MXRPersonalizableStatusChangedEvent event){
        // A toast is made only when none is showing, so quick changes do not stack. For a track
        // "Song" set to FAN on station "Jazz", the text is "Song  ADDED to Jazz" with two spaces,
        // because actionType starts with one.
        if(mToast == null || !mToast.getView().isShown()) {
            String objectName = "";
            String actionType = "";
            if (event.object instanceof MXRTrack) {
                objectName = ((MXRTrack) event.object).title;
            } else if (event.object instanceof MXRArtist) {
                objectName = ((MXRArtist) event.object).name;
            }
            MXRPersonalizableObject.Status eventStatus = event.object.getStatus();
            if (eventStatus == MXRPersonalizableObject.Status.FAN) {
                actionType = " ADDED to ";
            } else if (eventStatus == MXRPersonalizableObject.Status.BAN) {
                actionType = " BANNED from ";
            } else if (eventStatus == MXRPersonalizableObject.Status.NONE) {
                actionType = " CLEARED from ";
            }
            if(mToast == null || !mToast.getView().isShown()){
                mToast = Toast.makeText(mParentActivity,objectName + " " + actionType + mStation.name,Toast.LENGTH_LONG);
                mToast.show();
            }
        }
    }

    /**
     * Set by synchronizeTasteChangeModels and cleared by commitLocalTasteChanges. It is read on
     * the main thread and on the timer's thread.
     */
    private boolean pendingTasteChanges = false;

    /**
     * Synchronized with commitLocalTasteChanges, so the timer thread never reads the lists while
     * the main thread changes them. For example, a track banned and then cleared before a tick
     * ends up only in the cleared list, and only a clear call is sent.
     */
    private synchronized void synchronizeTasteChangeModels(MXRPersonalizableStatusChangedEvent event){

        pendingTasteChanges = true;
        MXRPersonalizableObject.Status eventStatus = event.object.getStatus();

        if(eventStatus == MXRPersonalizableObject.Status.FAN){
            if(event.object instanceof MXRTrack){
                mNewTasteTracksAdded.add((MXRTrack) event.object);
                mNewTasteTracksBanned.remove(event.object);
                mNewTasteTracksCleared.remove(event.object);
            } else if (event.object instanceof MXRArtist){
                mNewTasteArtistsAdded.add((MXRArtist)event.object);
                mNewTasteArtistsBanned.remove(event.object);
                mNewTasteArtistsCleared.remove(event.object);
            }
        } else if(eventStatus == MXRPersonalizableObject.Status.BAN){
            if(event.object instanceof MXRTrack){
                mNewTasteTracksBanned.add((MXRTrack)event.object);
                mNewTasteTracksAdded.remove(event.object);
                mNewTasteTracksCleared.remove(event.object);
            } else if (event.object instanceof MXRArtist){
                mNewTasteArtistsBanned.add((MXRArtist)event.object);
                mNewTasteArtistsAdded.remove(event.object);
                mNewTasteArtistsCleared.remove(event.object);
            }
        } else if(eventStatus == MXRPersonalizableObject.Status.NONE){
            if(event.object instanceof MXRTrack){
                mNewTasteTracksCleared.add((MXRTrack)event.object);
                mNewTasteTracksAdded.remove(event.object);
                mNewTasteTracksBanned.remove(event.object);
            } else if (event.object instanceof MXRArtist){
                mNewTasteArtistsCleared.add((MXRArtist) event.object);
                mNewTasteArtistsAdded.remove(event.object);
                mNewTasteArtistsBanned.remove(event.object);
            }
        }
    }

    // Periodically commits pending taste changes to the API
    private void initializeTasteUpdateTimer(){

        // Cancels the old timer, so calls from onViewCreated and onResume never leave two timers
        // committing.
        if(mPersonalizationTimer != null){
            mPersonalizationTimer.cancel();
        }

        // run executes on the Timer's background thread, not the UI thread; it touches only the
        // flag and the synchronized commit.
        TimerTask tasteUpdateTask = new TimerTask() {
            @Override
            public void run() {
                if(pendingTasteChanges){
                    commitLocalTasteChanges();
                }
            }
        };

        mPersonalizationTimer = new Timer();
        // Fixed-rate scheduling: the first run comes after 10 s and then every 10 s while pending
        // changes are checked.
        mPersonalizationTimer.scheduleAtFixedRate(tasteUpdateTask, TASTE_UPDATE_TIMER_INTERVAL_MS, TASTE_UPDATE_TIMER_INTERVAL_MS);
    }

    private synchronized void commitLocalTasteChanges(){
        // The flag is cleared before the lists are read, so a status change that arrives during
        // the commit waits for it, sets the flag again and is picked up on the next tick.
        pendingTasteChanges = false;
        // The cached station tastes are dropped even when every list is empty, so a later fetch
        // does not reuse old tastes.
        MXRApiController.getInstance().invalidateStationTastesCache(mStation.id, true);
        ArrayList<Long> tempFanTrackIds = new ArrayList<>();
        ArrayList<Long> tempBanTrackIds = new ArrayList<>();
        ArrayList<Long> tempClearTrackIds = new ArrayList<>();
        ArrayList<Long> tempFanArtistIds = new ArrayList<>();
        ArrayList<Long> tempBanArtistIds = new ArrayList<>();
        ArrayList<Long> tempClearArtistIds = new ArrayList<>();
        for(MXRTrack track: mNewTasteTracksAdded){
            tempFanTrackIds.add(track.id);
        }
        for(MXRTrack track: mNewTasteTracksBanned){
            tempBanTrackIds.add(track.id);
        }
        for(MXRTrack track: mNewTasteTracksCleared){
            tempClearTrackIds.add(track.id);
        }
        for(MXRArtist artist: mNewTasteArtistsAdded){
            tempFanArtistIds.add(artist.id);
        }
        for(MXRArtist artist: mNewTasteArtistsBanned){
            tempBanArtistIds.add(artist.id);
        }
        for(MXRArtist artist: mNewTasteArtistsCleared){
            tempClearArtistIds.add(artist.id);
        }
        // Sent once: the lists start again empty for the changes after this commit.
        mNewTasteTracksAdded.clear();
        mNewTasteTracksBanned.clear();
        mNewTasteTracksCleared.clear();
        mNewTasteArtistsAdded.clear();
        mNewTasteArtistsBanned.clear();
        mNewTasteArtistsCleared.clear();

        // Fan and ban ids go in one batch call, sent only if one of the four lists has ids.
        // Cleared ids go in a separate call, so one fan track and one cleared artist lead to one
        // call of each kind.
        if(tempFanTrackIds.size()>0 || tempBanTrackIds.size()>0 || tempFanArtistIds.size()>0 || tempBanArtistIds.size()>0) {
            MXRApiController.getInstance().setBatchStationItemTastes(mStation.id, tempFanTrackIds, tempBanTrackIds, tempFanArtistIds, tempBanArtistIds);
        }
        if(tempClearTrackIds.size()>0 || tempClearArtistIds.size()>0) {
            MXRApiController.getInstance().setBatchClearStationItemTastes(mStation.id, tempClearTrackIds, tempClearArtistIds);
        }
    }

    @SuppressWarnings("unused")
	@Subscribe public void onStationLoadedEvent(StationLoadedEvent event) {

        // Only a station with this id replaces the held one and updates the header.
        if(event.station.id == mStation.id) {
			mStation = event.station;
			updateViewWithStationData();
		}
	}
    
    @SuppressWarnings("unused")
	@Subscribe public void onLogin(UserLoggedInEvent event) {

		// Login can change what the header shows, and it may start playback through
		// updateViewWithStationData.
		updateViewWithStationData();

        // Tastes are refetched after login only when both fan lists are still empty. The station
        // artists are listed again from the refetch.
        if(mFanTracks != null && mFanArtists != null && mFanTracks.size() == 0 && mFanArtists.size() == 0) {
            mStationArtists.clear();
            MXRApiController.getInstance().getStationAndUserTastes(mStation.id);
        }

		// Rebuilds the tabs so the logged-out placeholders give way to lists or empty
		// placeholders.
		reloadTabs();
	}

    @SuppressWarnings("unused")
    @Subscribe public void onLogout(UserLoggedOutEvent event) {

        updateViewWithStationData();

        // To re-render the edit text
        reloadTabs();
    }

    @SuppressWarnings("unused")
    @Subscribe public void onProfileUpdated(UserProfileUpdatedEvent event) {

        // Invalidating the menu makes onPrepareOptionsMenu pick the star icon again from the new
        // profile.
        mParentActivity.supportInvalidateOptionsMenu();
    }

    @SuppressWarnings("unused")
    @Subscribe public void onPlayButtonClicked(MXRPlayButtonClickedEvent event) {

    	// Toggle the player state
    	if (event.playableObject instanceof MXRStation &&
    		((MXRStation) event.playableObject).id == mStation.id) {

    		MXRPlayButton.PlayerState newState = MXRPlayButton.PlayerState.IDLE;

    		// IDLE starts playback, with tastes when logged in and tastes are known, and goes to
    		// LOADING. LOADING goes to PLAYING with no player call. PLAYING pauses and goes to
    		// STOPPED. STOPPED resumes only if the player is paused and goes to PLAYING.
    		switch (event.currentState) {

    			// The play button was previously idle and is now loading the station
                case IDLE:
    				if(mTastes != null && mParentActivity.isLoggedIn()) {
                        mParentActivity.playStationIfNotPlaying(mStation, mTastes);
                    } else {
                        mParentActivity.playStationIfNotPlaying(mStation);
                    }
    				newState = MXRPlayButton.PlayerState.LOADING;
    				break;

    			// The play button was previously loading and is now playing
                case LOADING:
    				newState = MXRPlayButton.PlayerState.PLAYING;
    				break;

    			// The station was playing and is now paused
                case PLAYING:
    				MXRPlayerControllerService.pausePlayback();
    				newState = MXRPlayButton.PlayerState.STOPPED;
    				break;

    			// The player was stopped and resumes playing
                case STOPPED:
    				if (MXRPlayerControllerService.isPaused()) {
    					MXRPlayerControllerService.startPlayback(null);
    				}
    				newState = MXRPlayButton.PlayerState.PLAYING;
    				break;
    		}

    		// Set the state of the play button
    		mPlayButton.setState(newState);
    	}
    }

    @SuppressWarnings("unused")
    @Subscribe public void onPersonalizationRowTapped(MXRPersonalizableRowClicked tapEvent){
        // Only artist rows open a screen; taps on other rows do nothing here.
        if(tapEvent.mApiObject instanceof MXRArtist){
            navigateToArtistView((MXRArtist)tapEvent.mApiObject);
        }
    }

    @SuppressWarnings("unused")
    @Subscribe public void onPersonalizationObjectStatusChanged(MXRPersonalizableStatusChangedEvent event){

        // A logged-out user is sent to login and the row is reset to undo its change; nothing is
        // queued or sent.
        if(!mParentActivity.isLoggedIn()){
            mParentActivity.login();
            event.row.resetState();
        } else {
            MXRPersonalizableObject.Status eventStatus = event.object.getStatus();
            boolean tabsNeedReload = false;

            // From suggestions, an artist set to FAN goes to the front of the fan list. The tabs
            // are rebuilt only if the list was empty before, so getFragments can choose again
            // between placeholder and list.
            if(event.eventType == MXRPersonalizableStatusChangedEvent.EventType.PERSONALIZATION_EVENT_FROM_SUGGESTIONS) {
                if (event.object instanceof MXRArtist) {
                    if(eventStatus == MXRPersonalizableObject.Status.FAN){
                        tabsNeedReload = (mFanArtists.size() == 0) ? true : false;
                        if(!mFanArtists.contains(event.object) && event.object.getStatus() == MXRPersonalizableObject.Status.FAN) {
                            mFanArtists.add(0, (MXRArtist) event.object);
                        }
                    }
                }
            } else if (event.eventType == MXRPersonalizableStatusChangedEvent.EventType.PERSONALIZATION_EVENT_FROM_SLIDE_UP_PLAYER){
                if (event.object instanceof MXRTrack) {
                    if(eventStatus == MXRPersonalizableObject.Status.FAN){
                        tabsNeedReload = (mFanTracks.size() == 0) ? true : false;
                        if(!mFanTracks.contains(event.object) && event.object.getStatus() == MXRPersonalizableObject.Status.FAN) {
                            mFanTracks.add(0, (MXRTrack) event.object);
                        }
                    } else {
                        //in case the track was added as fan and now is being removed
                        if(mFanTracks.contains(event.object)){
                            mFanTracks.remove(event.object);
                        }
                        tabsNeedReload = (mFanTracks.size() == 0) ? true : false;
                    }
                }
            }

            if(tabsNeedReload) {
                reloadTabs();
            } else {
                refreshTabs();
            }
            // Every logged-in change is queued for the next commit, whatever its source.
            synchronizeTasteChangeModels(event);

            showToastForPersonalization(event);

            if(eventStatus == MXRPersonalizableObject.Status.FAN && event.object instanceof MXRArtist){
                // Fan artists are pushed to the play-next cache for this station, as
                // onSuggestionClicked also does.
                PlayMeNextCache.getInstance().pushArtistIdForStation(((MXRArtist)event.object).getId(), mStation.id);
            }

            if(event.object instanceof MXRTrack){
                MXRTrack track = (MXRTrack)event.object;
                // Every track status change goes to the player service with the station id,
                // whatever the new status.
                MXRPlayerControllerService.updateFanTrackList(mStation.id, track);
            }
        }
    }

	@SuppressWarnings("unused")
	@Subscribe public void onArtistSuggestionsReady(ArtistsSuggestionsReadyEvent event) {

		// Answers for a term other than the current search field are dropped, so a slow reply
		// cannot replace newer suggestions.
		if (event.term.equals(getCurrentSearchTerm())) {
			setAutocompleteAdapter(
					new MXRAutocompleteArrayAdapter<>(
						mParentActivity,
						R.layout.list_item_autocomplete_navy,
						event.artists));
		}
	}

    @SuppressWarnings("unused")
    @Subscribe public void onItemTastesReady(ItemTastesReadyEvent event) {

        // Only this station's tastes are kept; each matching event runs
        // populateArtistAndTrackModels again.
        if (event.stationId == mStation.id) {
            mTastes = event.result;
            populateArtistAndTrackModels();
        }
    }

    @SuppressWarnings("unused")
    @Subscribe public void onArtistsLoaded(ArtistsLoadedEvent event){
        // Both lists are created if needed, so the tabs can still be rebuilt when the event comes
        // before any tastes.
        if(mStationArtists == null){
            mStationArtists = new ArrayList<>();
        }
        if(mFanArtists == null){
            mFanArtists = new ArrayList<>();
        }
        // Until populateArtistAndTrackModels has run, the id lists are null and the artists are
        // ignored. For example, with station ids [1, 2] and user ids [2], artist 1 goes to the
        // suggested list and artist 2 only to the fan list, marked FAN.
        if(mStationArtistsIdsToDisplay != null){
            for(MXRArtist artist : event.artists){
                if(mStationArtistsIdsToDisplay.contains(artist.id)){
                    if(!mUserArtistIdsToDisplay.contains(artist.id)){
                        mStationArtists.add(artist);
                    }
                    mStationArtistsIdsToDisplay.remove(Long.valueOf(artist.id));
                }
                if(mUserArtistIdsToDisplay.contains(artist.id)) {
                    artist.setStatus(MXRPersonalizableObject.Status.FAN);
                    mFanArtists.add(0, artist);
                    mUserArtistIdsToDisplay.remove(Long.valueOf(artist.id));
                }
            }
        }
        reloadTabs();
    }

    @SuppressWarnings("unused")
    @Subscribe public void onTracksLoaded(StationTracksLoadedEvent event){
        // Tracks from getTracksForStation are appended only for this station, then the tabs are
        // rebuilt.
        if(mStation != null) {
            if (mStation.id == event.stationId) {
                if(mFanTracks == null){
                    mFanTracks = new ArrayList<>();
                }
                mFanTracks.addAll(event.tracks);
                reloadTabs();
            }
        }
    }

    @SuppressWarnings("unused")
	@Subscribe public void onApiErrorEvent(APIErrorEvent event) {

		// Errors are told apart by endpoint name. Failed favorite changes undo the profile change
		// made in onOptionsItemSelected and show a dialog. A nextsongready failure resets the
		// button. A get-tastes failure still runs populateArtistAndTrackModels so that both lists
		// exist and the tabs are rebuilt.
		if (event.endpoint.equals("station")) {
            Toast.makeText(mParentActivity, "An unknown error occurred loading the station.", Toast.LENGTH_LONG).show();

		} else if (event.endpoint.equals("station-set-taste")) {

            mParentActivity.getProfile().removeFavoriteStation(mStation.id);

			MXRDialog.showAlertDialog(
				mParentActivity,
				R.string.error,
				R.string.favorite_failed);

		} else if (event.endpoint.equals("station-clear-taste")) {

            mParentActivity.getProfile().addFavoriteStation(mStation.id);
			MXRDialog.showAlertDialog(
				mParentActivity,
				R.string.error,
				R.string.unfavorite_failed);

		} else if (event.endpoint.equals("nextsongready")) {

			mPlayButton.setState(MXRPlayButton.PlayerState.IDLE);
		}
        else if(event.endpoint.equals("set-tastes")){
            Toast.makeText(mParentActivity, "Error setting station taste.", Toast.LENGTH_LONG).show();
        }
        else if(event.endpoint.equals("artists-suggest")){
            hideProgressIndicator();
        }
        else if(event.endpoint.equals("get-tastes")){
            populateArtistAndTrackModels();
            MXRDialog.showAlertDialog(mParentActivity, R.string.error, R.string.artists_error);
        }
        else if(event.endpoint.equals("tracks")){
            Toast.makeText(mParentActivity, "Error loading tracks. Some of your tracks may not have loaded in the UI.", Toast.LENGTH_LONG).show();
        }
    }

	@SuppressWarnings("unused")
	@Subscribe public void onSongStatusEvent(SongPlaybackStatusEvent event) {

		// Update the play button and station status
		if (event.eventId == SongPlaybackStatusEvent.EVENT_SONG_STARTED_PLAYING ||
			event.eventId == SongPlaybackStatusEvent.EVENT_SONG_LOADED ||
			event.eventId == SongPlaybackStatusEvent.EVENT_SONG_BUFFERING) {

			// Start, load and buffering events match the button to the player's current state.
			updatePlayerButtonCurrentState();

		} else if (event.eventId == SongPlaybackStatusEvent.EVENT_PLAYER_STATE_UPDATED ||
				   event.eventId == SongPlaybackStatusEvent.EVENT_ON_TRANSITION) {

			// Update the state of the player button
			if (MXRPlayerControllerService.getCurrentPlaybackDuration() > 0) {
				// State updates and transitions change the button only once playback has a
				// positive duration.
				updatePlayerButtonCurrentState();
			}

		} else if (event.eventId == SongPlaybackStatusEvent.EVENT_SONG_LOADING ||
				   event.eventId == SongPlaybackStatusEvent.EVENT_SONG_SKIP_LIMIT_REACHED_ERROR ||
				   event.eventId == SongPlaybackStatusEvent.EVENT_ERROR_CONNECTION_INADEQUATE ||
			event.eventId == SongPlaybackStatusEvent.EVENT_PLAYER_PAUSED ||
				   event.eventId == SongPlaybackStatusEvent.EVENT_PLAYER_RESUMED) {

			// Do nothing

		} else if (event.eventId == SongPlaybackStatusEvent.EVENT_SONG_PLAYBACK_ERROR ||
				   event.eventId == SongPlaybackStatusEvent.EVENT_PLAYER_STOPPED ||
				   event.eventId == SongPlaybackStatusEvent.EVENT_FATAL_ERROR) {

			// On errors or a stop with zero duration, the button goes to IDLE and holds no
			// station; with a positive duration it is left as is.
			if (MXRPlayerControllerService.getCurrentPlaybackDuration() == 0) {
				mPlayButton.setState(MXRPlayButton.PlayerState.IDLE);
				mPlayButton.setPlayableObject(null);
			}
		}
	}

}
