/*
 * A tabbed screen where a logged-in user edits which of one artist's tracks are fans in one
 * station. onResume asks for the artist's suggested tracks and, when no fan list came in the
 * arguments, for the station's user tastes. Those answers arrive as Otto bus events that fill
 * mFanTracks and mArtistTracksFiltered and rebuild the two tabs (fan songs, then suggestions).
 * Fan, ban and clear changes are gathered in three lists and sent in batches by a ten-second
 * timer, on back press and on destroy, whenever pendingTasteChanges is set. Back press also hands
 * the added and banned lists to the fragment controller's result bundle.
 */
package com.cyrilor.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.android.myxer.core.utils.L;
import com.cyrilor.android.MXRApplication;
import com.cyrilor.android.MXRFragmentController;
import com.cyrilor.android.R;
import com.cyrilor.android.adapters.MXRAutocompleteArrayAdapter;
import com.cyrilor.android.api.MXRApiController;
import com.cyrilor.android.api.interfaces.IMXRAutocompleteObject;
import com.cyrilor.android.api.interfaces.MXRPersonalizableObject;
import com.cyrilor.android.api.models.MXRArtist;
import com.cyrilor.android.api.models.MXRStation;
import com.cyrilor.android.api.models.MXRTrack;
import com.cyrilor.android.events.APIErrorEvent;
import com.cyrilor.android.events.ArtistTracksLoadedEvent;
import com.cyrilor.android.events.ItemTastesReadyEvent;
import com.cyrilor.android.events.MXRPersonalizableStatusChangedEvent;
import com.cyrilor.android.events.TrackSuggestionsLoadedEvent;
import com.cyrilor.android.events.UserLoggedInEvent;
import com.cyrilor.android.events.UserLoggedOutEvent;
import com.cyrilor.android.fragments.tabhosted.MXRPersonalizableListFragment;
import com.cyrilor.android.fragments.tabhosted.MXRPlaceholderFragment;
import com.cyrilor.android.fragments.tabhosted.MXRProgressFragment;
import com.cyrilor.android.interfaces.IMXRSearchableFragment;
import com.cyrilor.android.services.MXRPlayerControllerService;
import com.cyrilor.android.utils.MXRDialog;
import com.cyrilor.android.volley.MXRNetworkImageView;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

public class MXRArtistFragment extends MXRTabbedFragment implements IMXRSearchableFragment {

	/**
	 * Keys of the result bundle that onBackPressed hands to MXRFragmentController; the ban key
	 * carries only mNewTasteTracksBanned, not the cleared list.
	 */
	public static final String EXTRA_FAN_TRACKS = "fantracks";
	public static final String EXTRA_BAN_TRACKS = "ban_or_clear_tracks";

	/**
	 * Argument keys written by newInstance and read back in onCreate.
	 */
	private static final String KEY_ARTIST = "artist";
	private static final String KEY_STATION = "station";
	private static final String KEY_FAV_TRACKS = "fav_tracks";

	private MXRArtist mArtist;
	private MXRStation mStation;
	/**
	 * Suggested tracks for the second tab. Null means not loaded yet, which shows a progress tab
	 * and makes onResume request them; once loaded it may be a pruned copy of mArtistTracks with
	 * fan tracks removed.
	 */
	private ArrayList<MXRTrack> mArtistTracksFiltered;
	/**
	 * Fan tracks for the first tab; null means unknown (progress tab), empty means none
	 * (placeholder tab).
	 */
	private ArrayList<MXRTrack> mFanTracks;
	
	/**
	 * Full suggestion list from the last unfiltered TrackSuggestionsLoadedEvent; pruneArtistTracks
	 * copies from it and also locks on it.
	 */
	private ArrayList<MXRTrack> mArtistTracks;
	
	/**
	 * Local taste changes, one list per new status; a track moved into one list is removed from
	 * the other two. The lists live as long as the fragment and are read both by
	 * commitLocalTasteChanges and by onBackPressed.
	 */
	private ArrayList<MXRTrack> mNewTasteTracksAdded = new ArrayList<MXRTrack>();
	private ArrayList<MXRTrack> mNewTasteTracksBanned = new ArrayList<MXRTrack>();
	private ArrayList<MXRTrack> mNewTasteTracksCleared = new ArrayList<MXRTrack>();
	
	private MXRNetworkImageView mArtistImageView;
	private TextView mArtistNameTextView;
	
    /**
     * 1000 ms * 10 = 10000 ms, used as both initial delay and period, so the first batch can go
     * out ten seconds after the timer starts.
     */
    private static final long TASTE_UPDATE_TIMER_INTERVAL_MS = 1000 * 10;
	private Timer mArtistTasteTimer;
	
	/**
	 * Set by each recorded status change and cleared by each commit; a timer tick only commits
	 * while it is true, so idle ticks send nothing.
	 */
	private boolean pendingTasteChanges = false;
	
	/**
	 * Last personalization toast, kept so a new one is not shown while this one is still on
	 * screen.
	 */
	private Toast mToast;
	
	/**
	 * All three values go into the argument bundle as Serializable; favoriteTracks may be null,
	 * which leaves the fan list to be set up in onResume.
	 */
	public static MXRArtistFragment newInstance(MXRArtist artist, MXRStation station,
	        ArrayList<MXRTrack> favoriteTracks) {
		MXRArtistFragment frag = new MXRArtistFragment();
		Bundle args = new Bundle();
		args.putSerializable(KEY_ARTIST, artist);
		args.putSerializable(KEY_STATION, station);
		args.putSerializable(KEY_FAV_TRACKS, favoriteTracks);
		frag.setArguments(args);
		return frag;
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mArtist = (MXRArtist) getArguments().getSerializable(KEY_ARTIST);
		mStation = (MXRStation) getArguments().getSerializable(KEY_STATION);
		// Unchecked cast; a null favorite list stays null and marks the fan tab as not loaded.
		mFanTracks = (ArrayList<MXRTrack>) getArguments().getSerializable(KEY_FAV_TRACKS);

		setHasOptionsMenu(true);
		
	}
	
	@Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
	    super.onViewCreated(view, savedInstanceState);
	    mArtistImageView = (MXRNetworkImageView) findViewById(R.id.arist_badge);
	    mArtistNameTextView = (TextView) findViewById(R.id.artist_description);
	    updateViewWithArtistData();
	    // onResume also starts the timer, but initializeTasteUpdateTimer cancels any previous
	    // timer first, so calling it twice still leaves one timer running.
	    initializeTasteUpdateTimer();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Suggestions are requested only while none have arrived: up to 100 tracks from offset 0.
		// onTrackSuggestionsLoaded treats an event with a null filter as this full list.
		if (mArtistTracksFiltered == null) {
			MXRApiController.getInstance().getTrackSuggestionsByArtistId(mArtist.id, 100, 0);
		}
		// With no fan list from the arguments, an empty list is set at once so the tab shows a
		// placeholder instead of a spinner. For a logged-in user the station tastes are requested;
		// onItemTastesReady then asks for the fan tracks, and onTracksLoaded puts them in place.
		if (mFanTracks == null && mStation != null) {
			mFanTracks = new ArrayList<MXRTrack>();
			if (mParentActivity.isLoggedIn()) {
				MXRApiController.getInstance().getStationAndUserTastes(mStation.id);
			}
		}
		initializeTasteUpdateTimer();
	}

	@Override
    public String getSearchHint() {
		return getString(R.string.search_hint_artist);
    }

	@Override
    public String getAutocompleteHelpText() {
		// Blank while there is no artist; otherwise the text names both the artist and the
		// station, so mStation must be set as well.
		return mArtist == null ? "" : getString(R.string.autocomplete_help_artist, mArtist.name,
		        mStation.name);
    }

	@Override
    public void performSearch(String searchText) {
		// No full search here; typing goes through performTypeaheadSearch and picking a result
		// goes through onSuggestionClicked.
		return;
    }

	@Override
    public void performTypeaheadSearch(String searchText) {
		// Only terms of two or more characters are sent: "a" is skipped, while "ab" filters this
		// artist's suggestions. The answer is later matched against the current search term in
		// onTrackSuggestionsLoaded.
		if (!TextUtils.isEmpty(searchText) && searchText.length() > 1) {
			MXRApiController.getInstance().filterTrackSuggestionsByArtistId(mArtist.id, searchText);
		}
    }

	/**
	 * Fans a picked autocomplete track at once instead of waiting for the timer. It invalidates
	 * the station taste cache, sends the fan call, puts the track first in the fan list, switches
	 * to the fan tab and records the track in the added list.
	 */
	@Override
    public synchronized void onSuggestionClicked(IMXRAutocompleteObject clickedSuggestion) {
		MXRTrack newTrack = (MXRTrack) clickedSuggestion;
		if (mFanTracks == null) {
			mFanTracks = new ArrayList<MXRTrack>();
		}
		
		// An empty fan list means the first tab is a placeholder (see getFragments), so reloadTabs
		// is needed to get a list fragment there; otherwise refreshTabs is used.
		final boolean shouldReloadTabs = mFanTracks.size() == 0 ? true : false;
		
		if (newTrack != null) {
			MXRApiController.getInstance().invalidateStationTastesCache(mStation.id, true);
			MXRApiController.getInstance().fanTrack(mStation.id, newTrack.getId());
			newTrack.setStatus(MXRPersonalizableObject.Status.FAN);
			mFanTracks.add(0, newTrack);
			setViewPagerToIndex(0);
			// Recorded for onBackPressed. pendingTasteChanges is not set here, so the timer
			// resends this track only if another change arrives.
			mNewTasteTracksAdded.add(newTrack);
			mNewTasteTracksBanned.remove(newTrack);
			mNewTasteTracksCleared.remove(newTrack);

			MXRPlayerControllerService.updateFanTrackList(mStation.id, newTrack);
			
	        Toast.makeText(mParentActivity, newTrack.title + " added to " + mStation.name,
	                Toast.LENGTH_LONG).show();
	        
	        if (shouldReloadTabs) {
	        	reloadTabs();
	        } else {
	        	refreshTabs();
	        }
		}
    }
	
	@Override
	public boolean searchRequiresLogin() {
		return true;
	}

	@Override
	protected View getHeaderView(final LayoutInflater inflater, final ViewGroup root) {
		return inflater.inflate(R.layout.fragmentheader_artist, root, false);
	}

	@Override
	public void customizeActionBar(ActionBar actionBar) {
		if (mArtist != null) {
			actionBar.setTitle(mArtist.name);
		}
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.mxr_bg_navy_repeat));
	}

	@Override
	protected List<Fragment> getFragments() {
		final List<Fragment> fragments = new Vector<Fragment>();
		if (mFanTracks == null) {
			fragments.add(new MXRProgressFragment());
		} else if (mParentActivity.isLoggedIn()) {
			if (mFanTracks.size() == 0) {
				fragments.add(MXRPlaceholderFragment.newInstance(R.drawable.liked,
				        R.string.placeholder_tracks));
			} else {
				fragments.add(MXRPersonalizableListFragment.newInstance(mFanTracks, mStation, true));
			}
		} else {
			fragments.add(MXRPlaceholderFragment.newInstance(R.drawable.liked,
			        R.string.placeholder_tracks_login));
		}
		if (mArtistTracksFiltered == null) {
			fragments.add(new MXRProgressFragment());
		} else {
			if (mArtistTracksFiltered.size() == 0) {
				fragments.add(MXRPlaceholderFragment.newInstance(R.drawable.liked,
				        R.string.placeholder_tracks));
			} else {
				fragments.add(MXRPersonalizableListFragment.newInstance(mArtistTracksFiltered,
				        mStation, false));
			}
		}
		return fragments;
	}

	@Override
	protected List<String> getTitles() {
		final ArrayList<String> titles = new ArrayList<String>();
		// The fan count is formatted into the resource string, 0 while unknown. The suggestion
		// title gets a count only when it has tracks, e.g. 12 tracks append " (12)".
		titles.add(getString(R.string.fan_songs_tab_title, mFanTracks == null ? 0 : mFanTracks.size()));
		final String suggestedTracksTitle = getString(R.string.suggested_track_tab_title);
		if (mArtistTracksFiltered != null && mArtistTracksFiltered.size() > 0) {
			titles.add(suggestedTracksTitle + " (" + Integer.toString(mArtistTracksFiltered.size())
			        + ")");
		} else {
			titles.add(suggestedTracksTitle);
		}
		return titles;
	}

	private void updateViewWithArtistData() {
		if (mArtist != null) {
			customizeActionBar(mParentActivity.getSupportActionBar());
			mArtistImageView.setImageUrl(mArtist.image_url, MXRApplication.getImageLoader());
			// Both names are uppercased, so mStation must be non-null whenever mArtist is.
			String stationDescr = "You are editing the artist " + mArtist.name.toUpperCase() 
                    + " in " + mStation.name.toUpperCase();			
			mArtistNameTextView.setText(stationDescr);
		}
	}
	
	/**
	 * Rebuilds the suggestion list from the full mArtistTracks minus every fan track, matched by
	 * equals; e.g. 5 suggestions of which 2 are fans leaves 3. It does nothing when either list is
	 * missing or empty, so the suggestions stay as loaded.
	 */
	private void pruneArtistTracks() {
		if (mArtistTracksFiltered == null || mArtistTracksFiltered.size() == 0
		        || mFanTracks == null || mFanTracks.size() == 0)
			return;

		synchronized (mArtistTracks) {
			mArtistTracksFiltered = new ArrayList<MXRTrack>(mArtistTracks);
			for (final MXRTrack currTrack : mFanTracks) {
				if (mArtistTracksFiltered.contains(currTrack)) {
					mArtistTracksFiltered.remove(currTrack);
				}
			}
		}
	}
	
	/**
	 * Records one status change and keeps the three lists disjoint for that object; e.g. a track
	 * fanned and then banned ends up only in the banned list. It is synchronized with
	 * commitLocalTasteChanges, which runs on the timer thread.
	 */
	private synchronized void synchronizeTasteChangeModels(MXRPersonalizableStatusChangedEvent event) {
		pendingTasteChanges = true;	
		
		MXRPersonalizableObject.Status eventStatus = event.object.getStatus();
		
		if (eventStatus == MXRPersonalizableObject.Status.FAN) {
			mNewTasteTracksAdded.add((MXRTrack)event.object);
			mNewTasteTracksBanned.remove(event.object);
			mNewTasteTracksCleared.remove(event.object);
		} else if (eventStatus == MXRPersonalizableObject.Status.BAN) {
			mNewTasteTracksBanned.add((MXRTrack)event.object);
			mNewTasteTracksAdded.remove(event.object);
			mNewTasteTracksCleared.remove(event.object);
		} else if (eventStatus == MXRPersonalizableObject.Status.NONE) {
			mNewTasteTracksCleared.add((MXRTrack)event.object);
			mNewTasteTracksAdded.remove(event.object);
			mNewTasteTracksBanned.remove(event.object);
		}
	}
	
	/**
	 * Shows at most one toast at a time: while the previous toast's view is still shown it returns
	 * early, so rapid changes produce one message.
	 */
	private void showToastForPersonalization(MXRPersonalizableStatusChangedEvent event) {
		if (mToast != null && mToast.getView().isShown()) {
			return;
		}
		
		String objectName = "";
		String actionType = "";
		
		if (event.object instanceof MXRTrack) {
			objectName = ((MXRTrack)event.object).title;
		} else if (event.object instanceof MXRArtist) {
			objectName = ((MXRArtist)event.object).name;
		}
		
		MXRPersonalizableObject.Status eventStatus = event.object.getStatus();
		
		// An unknown status leaves actionType empty; objectName stays empty for objects that are
		// neither track nor artist.
		if (eventStatus == MXRPersonalizableObject.Status.FAN) {
			actionType = " ADDED to ";
		} else if (eventStatus == MXRPersonalizableObject.Status.BAN) {
			actionType = " BANNED from ";
		} else if (eventStatus == MXRPersonalizableObject.Status.NONE) {
			actionType = " CLEARED from ";
		}

		if (mToast == null || !mToast.getView().isShown()) {
	        mToast = Toast.makeText(mParentActivity, objectName + " " + actionType + mStation.name,
	                Toast.LENGTH_LONG);
	        mToast.show();			
		}
	}
	
    /**
     * Replaces any running timer. The task runs on the Timer's own thread and only commits when
     * changes are pending.
     */
    private void initializeTasteUpdateTimer() {
        if (mArtistTasteTimer != null) {
            mArtistTasteTimer.cancel();
        }

        TimerTask tasteUpdateTask = new TimerTask() {
            @Override
            public void run() {
            	if (pendingTasteChanges) {
            		commitLocalTasteChanges();
            	}
            }
        };
        mArtistTasteTimer = new Timer();
        mArtistTasteTimer.scheduleAtFixedRate(tasteUpdateTask, TASTE_UPDATE_TIMER_INTERVAL_MS,
                TASTE_UPDATE_TIMER_INTERVAL_MS);
    }
    
    private synchronized void commitLocalTasteChanges() {
    	// Cleared before the lists are read, so a change that arrives during this commit waits for
    	// it and sets the flag again for the next tick.
    	pendingTasteChanges = false;
    	
    	MXRApiController.getInstance().invalidateStationTastesCache(mStation.id, true);
    	
        // Ids are sent in two calls: fan and ban ids in one batch, cleared ids in a separate clear
        // call, with empty lists filling the other slots.
        ArrayList<Long> tempFanTrackIds = new ArrayList<Long>();
        ArrayList<Long> tempBanTrackIds = new ArrayList<Long>();
        ArrayList<Long> tempClearTrackIds = new ArrayList<Long>();
       
        for (MXRTrack t : mNewTasteTracksAdded) {
        	tempFanTrackIds.add(t.id);
        }
        for (MXRTrack t : mNewTasteTracksBanned) {
        	tempBanTrackIds.add(t.id);
        }
        for (MXRTrack t : mNewTasteTracksCleared) {
        	tempClearTrackIds.add(t.id);
        }

        MXRApiController.getInstance().setBatchStationItemTastes(mStation.id, tempFanTrackIds,
        		tempBanTrackIds, 
                new ArrayList<Long>(),
                new ArrayList<Long>());
    	MXRApiController.getInstance().setBatchClearStationItemTastes(mStation.id, 
    			tempClearTrackIds,
    			new ArrayList<Long>());
    }

	/**
	 * Login state decides the fan tab's content in getFragments, so both login and logout rebuild
	 * the tabs.
	 */
	@Subscribe
	public void onLogin(UserLoggedInEvent event) {
		reloadTabs();
	}

	@Subscribe
	public void onLogout(UserLoggedOutEvent event) {
		reloadTabs();
	}

	/**
	 * A logged-out user is sent to login and the row that raised the event is reset, so the change
	 * is neither recorded nor sent.
	 */
	@Subscribe
	public void onPersonalizationObjectStatusChanged(MXRPersonalizableStatusChangedEvent event) {
		if (!mParentActivity.isLoggedIn()) {
			mParentActivity.login();
			event.row.resetState();
		} else
			this.personalizeFavorites(event);
	}

	/*
	 * We override back press for this fragment, so that the results of favoriting and
	 * banning tracks in this fragment can be pushed back up to the parent fragment
	 */
	@Override
	public boolean onBackPressed() {
		// The bundle is stored in a static field on MXRFragmentController, which is where the
		// parent picks it up.
		Bundle bundle = new Bundle();
		bundle.putSerializable(EXTRA_FAN_TRACKS, mNewTasteTracksAdded);
		bundle.putSerializable(EXTRA_BAN_TRACKS, mNewTasteTracksBanned);
		MXRFragmentController.getFragmentController();
		MXRFragmentController.mFragmentResultBundle = bundle;
		
		// Sends unsent changes now instead of waiting for the next timer tick.
		if (pendingTasteChanges) {
			pendingTasteChanges = false;
			commitLocalTasteChanges();
		}
		return super.onBackPressed();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Sends what the timer has not sent yet, then stops the timer with the fragment.
		if (pendingTasteChanges) {
			commitLocalTasteChanges();
		}
		if (mArtistTasteTimer != null) {
			mArtistTasteTimer.cancel();
		}
	}

	/**
	 * First records the change and shows a toast. Only events from the suggestions list change
	 * mFanTracks here: a fan puts the track first if it is absent, and a ban or clear removes it.
	 * Then the player service gets the updated track and the tabs are brought up to date.
	 */
	private void personalizeFavorites(MXRPersonalizableStatusChangedEvent event) {
		final MXRPersonalizableListFragment songFrag;
		
		synchronizeTasteChangeModels(event);
		showToastForPersonalization(event);
		
		if (event.object instanceof MXRTrack) {
			switch (event.object.getStatus()) {
				case FAN:
					if (!mFanTracks.contains(event.object)) {
						if (event.eventType == MXRPersonalizableStatusChangedEvent.EventType.PERSONALIZATION_EVENT_FROM_SUGGESTIONS) {
							mFanTracks.add(0, (MXRTrack)event.object);
						}
					}
					
					break;
				case BAN:
					if (mFanTracks.contains(event.object)) {
						if (event.eventType == MXRPersonalizableStatusChangedEvent.EventType.PERSONALIZATION_EVENT_FROM_SUGGESTIONS) {
							mFanTracks.remove(event.object);
						}
					}
					break;
				case NONE:
					if (mFanTracks.contains(event.object)) {
						if (event.eventType == MXRPersonalizableStatusChangedEvent.EventType.PERSONALIZATION_EVENT_FROM_SUGGESTIONS) {
							mFanTracks.remove(event.object);
						}
					}
					break;
			}
			
 			MXRTrack track = (MXRTrack)event.object;
			MXRPlayerControllerService.updateFanTrackList(mStation.id, track);
		}
		
		// tab positions: fan songs first, suggestions second
		final int indexSuggestedSongs = 1;
		final int indexMySongs = 0;
		
		// Nothing to update while the tab adapter or the suggestions tab is missing.
		if (getTabAdapter() == null || getTabAdapter().getItem(indexSuggestedSongs) == null) {
			return;
		}

		if (getTabAdapter().getItem(indexMySongs) instanceof MXRPersonalizableListFragment) {
			songFrag = (MXRPersonalizableListFragment) getTabAdapter().getItem(indexMySongs);
		} else {
			songFrag = null;
		}

		// If the fan tab is not a list (placeholder or progress), reloadTabs lets getFragments
		// replace it. Otherwise both lists get the current data and the tabs are refreshed.
		if (songFrag == null) {
			reloadTabs();
		} else if (getTabAdapter().getItem(indexSuggestedSongs) instanceof MXRPersonalizableListFragment) {
			final MXRPersonalizableListFragment suggestFrag = (MXRPersonalizableListFragment) getTabAdapter()
			        .getItem(indexSuggestedSongs);

			if (event.eventType == MXRPersonalizableStatusChangedEvent.EventType.PERSONALIZATION_EVENT_FROM_FAVORITES) {
				suggestFrag.updateObjects(mArtistTracksFiltered);
				if (songFrag != null) {
					songFrag.updateObjects(mFanTracks);
				}
			} else if (event.eventType == MXRPersonalizableStatusChangedEvent.EventType.PERSONALIZATION_EVENT_FROM_SUGGESTIONS) {
				suggestFrag.updateObjects(mArtistTracksFiltered);
				if (songFrag != null) {
					songFrag.updateObjects(mFanTracks);
				}
			} else {
				// Any other event type is logged and the tab refresh is skipped.
				L.e("Invalid personalization event type");
				return;
			}

			refreshTabs();
		}
	}

	@Subscribe
	public void onTrackSuggestionsLoaded(TrackSuggestionsLoadedEvent event) {
		// A null filter marks the full suggestion list: both fields point to it, then pruning may
		// swap mArtistTracksFiltered for a copy without fan tracks. A filtered result only feeds
		// the autocomplete dropdown, and only if it still matches the current search term, so
		// answers to older keystrokes are dropped.
		if (event.filter == null) {
			mArtistTracks = mArtistTracksFiltered = event.tracks;
			pruneArtistTracks();
			reloadTabs();
		} else if (event.filter.equals(getCurrentSearchTerm())) {
			final MXRAutocompleteArrayAdapter<MXRTrack> adapter = new MXRAutocompleteArrayAdapter<MXRTrack>(
			        mParentActivity, R.layout.list_item_autocomplete_navy, event.tracks);
			setAutocompleteAdapter(adapter);
		}
	}
	
	@Subscribe
	public void onTracksLoaded(ArtistTracksLoadedEvent event) {
		// Only tracks for this artist are used; they replace the fan list, and the suggestions are
		// pruned against them.
		if (mArtist != null && mArtist.id == event.artistId) {
			mFanTracks = event.tracks;
			pruneArtistTracks();
			reloadTabs();
		}
	}
	
	@Subscribe
    public void onItemTastesReady(ItemTastesReadyEvent event) {
		// Only this station's tastes trigger a fetch, and only when the user has fan track ids;
		// the fetch asks for this artist's tracks among those ids.
		if (event.stationId == mStation.id) {
			if (event.result.user_tastes != null && event.result.user_tastes.track_ids != null) {
				if (event.result.user_tastes.track_ids.fan != null && event.result.user_tastes.track_ids.fan.size() > 0) {
					MXRApiController.getInstance().getTracksForArtist(mArtist.id, event.result.user_tastes.track_ids.fan);
				}
			}
		}
	}

	@Subscribe
	public void onApiErrorEvent(APIErrorEvent event) {
		// Errors from "tracks" reload the tabs and show an alert, errors from "set-tastes" show a
		// toast, and other endpoints are ignored.
		if (event.endpoint.equals("tracks")) {
			reloadTabs();
			MXRDialog.showAlertDialog(mParentActivity, "Error", "An error occurred reading songs. Please try again.");
		} else if (event.endpoint.equals("set-tastes")) {
			Toast.makeText(mParentActivity, "Error setting song.", Toast.LENGTH_LONG).show();
		}
	}
}
