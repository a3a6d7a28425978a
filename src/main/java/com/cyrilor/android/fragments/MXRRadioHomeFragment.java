/*
 * Shows the radio home screen: a list of station groups fetched from the API, with the logged-in
 * user's favorites group pinned at position 0. onResume asks for 50 recommended stations, and the
 * reply arrives as a bus event in onStationListReady, which prepends the favorites slot and swaps
 * the adapter. Text searches, artist suggestions and genre tags each open a progress dialog and
 * start an API call. Their result and error handlers act only while that dialog is still showing.
 * Login, logout and login-error events rebuild the favorites slot through updateFavorites and
 * setFavorites, which edit mSlots in place.
 */
package com.cyrilor.android.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.android.myxer.core.utils.L;
import com.android.volley.NoConnectionError;
import com.cyrilor.android.MXRFragmentController;
import com.cyrilor.android.R;
import com.cyrilor.android.adapters.MXRAutocompleteArrayAdapter;
import com.cyrilor.android.api.MXRApiController;
import com.cyrilor.android.api.interfaces.IMXRAutocompleteObject;
import com.cyrilor.android.api.models.MXRAppConfig;
import com.cyrilor.android.api.models.MXRProfile;
import com.cyrilor.android.api.models.MXRStationSlot;
import com.cyrilor.android.auth.MXRLoginSessionManager;
import com.cyrilor.android.events.APIErrorEvent;
import com.cyrilor.android.events.ArtistsSuggestionsReadyEvent;
import com.cyrilor.android.events.RecommendedStationListReadyEvent;
import com.cyrilor.android.events.SearchTagSelectedEvent;
import com.cyrilor.android.events.StationSearchByArtistIdResultsReadyEvent;
import com.cyrilor.android.events.StationsLoadedEvent;
import com.cyrilor.android.events.UserLoggedInEvent;
import com.cyrilor.android.events.UserLoggedOutEvent;
import com.cyrilor.android.interfaces.IMXRSearchableFragment;
import com.cyrilor.android.support.MXRAdMarvelConsts;
import com.cyrilor.android.support.MXRAdUserSettings;
import com.cyrilor.android.utils.MXRDialog;
import com.cyrilor.android.widgets.MXRListView;
import com.cyrilor.android.widgets.MXRProgressDialog;
import com.cyrilor.android.widgets.MXRSearchTagPopup;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

public class MXRRadioHomeFragment extends MXRBaseFragment implements AdapterView.OnItemClickListener, View.OnClickListener,
		IMXRSearchableFragment {

	/**
	 * Static, so the interstitial is requested once per process rather than once per fragment
	 * instance or per resume.
	 */
	private static boolean didRequestInterstital;

	private ArrayList<MXRStationSlot> mSlots;
	private MXRStationSlot mFavoriteSlot;
	private View mReloadButtonContainer;
	private StationSlotAdapter mStationsAdapter;
	private MXRListView mStationSlotList;
	private MXRProgressDialog mSearchingDialog;
	/**
	 * Starts empty so the not-found text ends in "." when no term was stored; suggestion searches
	 * never set it and title their results with the artist name instead.
	 */
	private String mSearchTerm = "";
	/**
	 * Built lazily on the first genres click and dropped in onStop, so a later click builds a new
	 * popup.
	 */
	MXRSearchTagPopup mSearchTagPopup;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(R.layout.fragment_radiohome, null);
		if (root != null) {
			mStationSlotList = (MXRListView) root.findViewById(R.id.stationsList);
			mStationSlotList.setOnItemClickListener(this);
			mReloadButtonContainer = root.findViewById(R.id.reload_button_container);
			// Reload reverses the NoConnectionError branch of onApiError: it requests the list
			// again and shows the list in place of the reload button.
			root.findViewById(R.id.reload_button).setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MXRApiController.getInstance().getRecommendedStationList(50);
					mReloadButtonContainer.setVisibility(View.GONE);
					mStationSlotList.setVisibility(View.VISIBLE);
				}
			});
			root.findViewById(R.id.genres_button).setOnClickListener(this);
			root.findViewById(R.id.search_button).setOnClickListener(this);
			root.findViewById(R.id.tones_button).setOnClickListener(this);
		}
		// Runs before any list arrives, so with mSlots still null setFavorites only stores the
		// slot and onStationListReady prepends it later.
		updateFavorites();
		MXRAdUserSettings.setString(MXRAdUserSettings.RINGTONE_CATEGORY_VISITING, null);
		return root;
	}

	@Override
	public void onResume() {
		super.onResume();
		// A null mSlots means no list has loaded yet; otherwise, if the view was rebuilt and the
		// list has no adapter, the existing adapter is reattached without fetching again.
		if (mSlots == null) {
			MXRApiController.getInstance().getRecommendedStationList(50);
		}
		else if (mStationsAdapter != null && mStationSlotList != null && mStationSlotList.getAdapter() == null) {
			mStationSlotList.setAdapter(mStationsAdapter);
		}
		if (!didRequestInterstital) {
			mParentActivity.showInterstitialAd(MXRAdMarvelConsts.ADMARVEL_SITE_ID_RADIO_HOME_INTERSTITIAL);
			didRequestInterstital = true;
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		if (mSearchTagPopup != null) {
			mSearchTagPopup.dismiss();
			mSearchTagPopup = null;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.search_button:
			focusSearchView();
			break;
		case R.id.genres_button:
			// The popup takes the fragment's full width and half its height, for example 1080x800
			// for a 1080x1600 view.
			if (mSearchTagPopup == null) {
				mSearchTagPopup = new MXRSearchTagPopup(v);
				View parentView = getView();
				mSearchTagPopup.setWidth(parentView.getWidth());
				mSearchTagPopup.setHeight(parentView.getHeight() / 2);
			}
			ArrayList<String> searchTags = MXRAppConfig.getInstance().station_tags;
			// A null or empty tag list means app config hasn't loaded yet, so a toast appears
			// instead of an empty popup.
			if (searchTags != null && searchTags.size() != 0) {
				mSearchTagPopup.openPopup(R.id.left, searchTags);
			}
			else {
				Toast.makeText(mParentActivity, "Just a sec, Cyrilor is loading...", Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.tones_button:
			MXRFragmentController.getFragmentController().navigateToTonesHome();
			break;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Position indexes mSlots directly because the adapter wraps the same list instance.
		MXRStationSlot selectedSlot = mSlots.get(position);
		// Position 0 with no station ids goes to the no-favorites screen, position 0 while logged
		// in goes to the favorites grid, and every other row opens the station grid for that slot.
		if (position == 0 && selectedSlot.name.contains(getString(R.string.favorite_stations)) && selectedSlot.station_ids.size() == 0) {
			MXRFragmentController.getFragmentController().navigateToNoFavoriteStationsFragment();
		}
		else
			if (position == 0 && mParentActivity.isLoggedIn()) {
				MXRFragmentController.getFragmentController().navigateToFavoritesGridFragment();
			}
			else {
				MXRFragmentController.getFragmentController().navigateToStationGridFragment(selectedSlot);
			}
	}

	@Override
	public String getSearchHint() {
		return getString(R.string.search_hint_radio_home);
	}

	@Override
	public String getAutocompleteHelpText() {
		return getString(R.string.autocomplete_help_radio_home);
	}

	@Override
	public void performTypeaheadSearch(String text) {
		MXRApiController.getInstance().getArtistSuggestions(text);
	}

	@Override
	public void performSearch(String text) {
		// Remembered for the results title and the not-found message in onStationsReady.
		mSearchTerm = text;
		mSearchingDialog = MXRDialog.createProgressDialog(mParentActivity, getString(R.string.searching_for, text));
		MXRApiController.getInstance().searchStations(text);
	}

	@Override
	public void onSuggestionClicked(IMXRAutocompleteObject clickedSuggestion) {
		mSearchingDialog = MXRDialog.createProgressDialog(mParentActivity, getString(R.string.searching_for, clickedSuggestion.getDisplayText()));
		MXRApiController.getInstance().searchStationsByArtistId(clickedSuggestion.getId(), clickedSuggestion.getDisplayText());
	}

	@Override
	public boolean searchRequiresLogin() {
		return false;
	}

	@Override
	public boolean hasAds() {
		return true;
	}

	@Override
	public String getAdSiteId() {
		return MXRAdMarvelConsts.ADMARVEL_SITE_ID_RD_HOME;
	}

	@Subscribe
	public void onStationListReady(RecommendedStationListReadyEvent event) {
		// The favorites slot is added to the event's own list before comparing, so the equality
		// check covers the full displayed list, and the adapter is rebuilt only when the contents
		// differ.
		ArrayList<MXRStationSlot> stationSlots = event.slots;
		if (mFavoriteSlot != null) {
			stationSlots.add(0, mFavoriteSlot);
		}
		if (mSlots == null || !mSlots.equals(stationSlots)) {
			mSlots = stationSlots;
			mStationsAdapter = new StationSlotAdapter(getActivity(), mSlots);
			mStationSlotList.setAdapter(mStationsAdapter);
		}
	}

	@Subscribe
	public void onArtistSuggestionsReady(ArtistsSuggestionsReadyEvent event) {
		// Suggestions for a term the user has already typed past are dropped.
		if (event.term.equals(getCurrentSearchTerm())) {
			setAutocompleteAdapter(new MXRAutocompleteArrayAdapter<>(mParentActivity,
					R.layout.list_item_autocomplete_navy, event.artists));
		}
	}

	@Subscribe
	public void onStationsReady(StationsLoadedEvent event) {
		// A showing dialog marks a search as pending; if the user dismissed it, late results are
		// ignored.
		if (mSearchingDialog != null && mSearchingDialog.isShowing()) {
			mSearchingDialog.dismiss();
			if (event.stations != null && event.stations.size() > 0) {
				MXRFragmentController.getFragmentController().navigateToStationGridFragment(getString(R.string.search_results, mSearchTerm),
						event.stations);
			}
			else {
				String errText = "No stations found for search";
				// For the term "jazz" this reads "No stations found for search: jazz"; for an
				// empty term, "No stations found for search."
				errText += (mSearchTerm.length() > 0) ? ": " + mSearchTerm : ".";
				MXRDialog.showAlertDialog(mParentActivity, "Not found.", errText);
			}
		}
	}

	@Subscribe
	public void onStationsByArtistIdReady(StationSearchByArtistIdResultsReadyEvent event) {
		if (mSearchingDialog != null && mSearchingDialog.isShowing()) {
			mSearchingDialog.dismiss();
			MXRFragmentController.getFragmentController().navigateToStationGridFragment(getString(R.string.search_results, event.artistName), event.stations);
		}
	}

	@Subscribe
	public void onLogin(UserLoggedInEvent event) {
		updateFavorites();
	}

	@Subscribe
	public void onLogout(UserLoggedOutEvent event) {
		updateFavorites();
	}

	@Subscribe
	public void onStationTagSelected(SearchTagSelectedEvent event) {
		L.d("Selected search tag: " + event.tag);
		// Only dismissed, not cleared, so the same popup is reused on the next genres click.
		if (mSearchTagPopup != null) {
			mSearchTagPopup.dismiss();
		}
		// Stored so the title and not-found text built from mSearchTerm name the tag.
		mSearchTerm = event.tag;
		mSearchingDialog = MXRDialog.createProgressDialog(mParentActivity, getString(R.string.searching_for, event.tag));
		MXRApiController.getInstance().searchStationsByTag(event.tag);
	}

	@Subscribe
	public void onApiError(APIErrorEvent event) {
		// Errors are routed by endpoint name; for the recommended list only a NoConnectionError
		// swaps in the reload button, and other errors leave the list as it is.
		if (event.endpoint.equals("recommended-stations")) {
			if (event.error instanceof NoConnectionError) {
				mReloadButtonContainer.setVisibility(View.VISIBLE);
				mStationSlotList.setVisibility(View.GONE);
			}
		}
		else
			if (event.endpoint.equals("login")) {
				updateFavorites();
			}
			else
				if (event.endpoint.equals("search-station") || event.endpoint.equals("search-station-by-artist-id")
						|| event.endpoint.equals("search-station-by-tag")) {
					// The same pending-dialog check as the result handlers, so an error after the
					// user dismissed the search shows nothing.
					if (mSearchingDialog != null && mSearchingDialog.isShowing()) {
						mSearchingDialog.dismiss();
						String error = "An error occurred searching, please try again.";
						Toast.makeText(mParentActivity, error, Toast.LENGTH_LONG).show();
					}
				}
				else if (event.endpoint.equals("artists-suggest")) {
					hideProgressIndicator();
				}
	}

	/**
	 * Holds the same list object as mSlots, so setFavorites' in-place edits appear after
	 * notifyDataSetChanged.
	 */
	class StationSlotAdapter extends BaseAdapter {
		private ArrayList<MXRStationSlot> stationSlots;
		private final Context context;

		StationSlotAdapter(Context context, ArrayList<MXRStationSlot> slots) {
			this.context = context;
			stationSlots = slots;
		}

		@Override
		public int getCount() {
			return stationSlots == null ? 0 : stationSlots.size();
		}

		@Override
		public Object getItem(int position) {
			return stationSlots == null ? null : stationSlots.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Ids come from the slot name's hash, so two slots with equal names share an id.
			return stationSlots == null ? 0 : stationSlots.get(position).name.hashCode();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			MXRStationSlot slot = stationSlots.get(position);

			if (convertView == null) {
				// The inflated row root is cast to TextView below, so that layout's root must be a
				// TextView.
				convertView = LayoutInflater.from(context).inflate(R.layout.list_item_station_group, null);
			}

			if (convertView != null) {
				((TextView) convertView).setText(slot.name);
				// The star marks only a favorites slot in row 0; other rows clear the drawable
				// because a recycled view may still carry it.
				if (position == 0 && slot.name.contains(getResources().getString(R.string.favorite_stations))) {
					((TextView) convertView).setCompoundDrawablesWithIntrinsicBounds(R.drawable.star_s, 0, 0, 0);
				}
				else {
					((TextView) convertView).setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
				}
				// Even rows get the dark background and odd rows the lighter one, giving
				// alternating stripes.
				if (position % 2 == 0) {
					convertView.setBackgroundResource(R.drawable.mxr_dk_brown_tileable);
				}
				else {
					convertView.setBackgroundResource(R.drawable.mxr_brown_tileable);
				}
			}
			return convertView;
		}

	}

	/**
	 * Removes the old favorites slot, stores the new one and inserts it at index 0; passing null
	 * just removes it. remove and contains use the slot's equals.
	 */
	private void setFavorites(MXRStationSlot favorites) {
		if (mFavoriteSlot != null && mSlots != null) {
			mSlots.remove(mFavoriteSlot);
		}
		mFavoriteSlot = favorites;
		if (mFavoriteSlot != null && mSlots != null && !mSlots.contains(mFavoriteSlot)) {
			mSlots.add(0, favorites);
		}
		if (mStationsAdapter != null) {
			mStationsAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void customizeActionBar(ActionBar actionBar) {
		actionBar.setTitle(R.string.radiohome_title);
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.mxr_bg_navy_repeat));
	}
	
	/**
	 * The slot name ends with the favorite_stations string, which is what onItemClick and getView
	 * look for to recognise it.
	 */
	private void updateFavorites() {
		MXRProfile user = MXRLoginSessionManager.getInstance(getActivity()).getProfile();
		if (user == null) {
			setFavorites(null);
		}
		else {
			setFavorites(new MXRStationSlot(user.getNamePossessive() + " " + getString(R.string.favorite_stations), user.getFanStationIds()));
		}
	}

}
