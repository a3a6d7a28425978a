/*
 * Shows the profile screen: a header plus three tabs (favorite stations, created tones, settings)
 * supplied to the tabbed base class. With a profile, the header shows the name, picture and
 * counts; without one, it shows a banner whose click starts login. Bus events for login, logout
 * and a failed login call rebuild the pager, menu and header together, while tone-count events
 * only rewrite the tones text. The logout menu appears only when logged in and the drawer is
 * closed.
 */
package com.cyrilor.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrilor.android.MXRApplication;
import com.cyrilor.android.R;
import com.cyrilor.android.api.models.MXRProfile;
import com.cyrilor.android.events.APIErrorEvent;
import com.cyrilor.android.events.RingtoneListCountUpdatedEvent;
import com.cyrilor.android.events.UserLoggedInEvent;
import com.cyrilor.android.events.UserLoggedOutEvent;
import com.cyrilor.android.fragments.tabhosted.MXRPlaceholderFragment;
import com.cyrilor.android.support.MXRAdMarvelConsts;
import com.cyrilor.android.utils.MXRDialog;
import com.cyrilor.android.volley.MXRNetworkImageView;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class MXRProfileFragment extends MXRTabbedFragment implements View.OnClickListener {

	private static final String TAB_TITLE_CREATED_TONES = "CREATED TONES";
	private static final String TAB_TITLE_FAVORITE_STATIONS = "FAVORITE STATIONS";
	private static final String TAB_TITLE_SETTINGS = "SETTINGS";

	/**
	 * Array order sets tab positions; getFragments and getTitles both walk this array, so fragment
	 * i always matches title i, and getIndexForTab depends on the same order.
	 */
	private static final String[] TAB_TITLES_ARRAY = {TAB_TITLE_FAVORITE_STATIONS, 
													  TAB_TITLE_CREATED_TONES, 
													  TAB_TITLE_SETTINGS};

	private MXRNetworkImageView mProfilePic;

	private TextView mUserNameTextView;
	private TextView mFavoriteStationCountTextView;
	private TextView mCreatedTonesTextView;

	private View mNotLoggedInHeader;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
	}

	@Override
	protected View getHeaderView(LayoutInflater inflater, ViewGroup root) {
		return inflater.inflate(R.layout.fragmentheader_profile, root, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		findViewById(R.id.not_logged_in_header_view).setOnClickListener(this);

		mUserNameTextView = (TextView) findViewById(R.id.profile_username_text);
		mFavoriteStationCountTextView = (TextView) findViewById(R.id.number_of_favorited_stations);
		mCreatedTonesTextView = (TextView) findViewById(R.id.number_of_created_tones);

		mProfilePic = (MXRNetworkImageView) findViewById(R.id.profilePicture);
		mNotLoggedInHeader = findViewById(R.id.not_logged_in_header_view);

		// The default image is set before refreshHeader so it is in place before any URL is
		// applied.
		mProfilePic.setDefaultImageResId(R.drawable.no_user);

        refreshHeader();
    }


	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Leaves the menu empty when logged out or with the drawer open; updateUiAfterLoginLogout
		// invalidates the menu so this runs again after a login change.
		if (mParentActivity.isLoggedIn() && !mParentActivity.isDrawerOpen()) {
			inflater.inflate(R.menu.profile_menu_options, menu);
		}
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
		case R.id.action_logout:
			// The item counts as handled in both branches, so a logged-out tap only shows the
			// alert.
			if (!mParentActivity.isLoggedIn()) {
				MXRDialog.showAlertDialog(getActivity(), "Already Logged Out.", "You have already logged out of Soundvale.");
			} else {
			   mParentActivity.logout();
			}
			handled = true;
			break;
		}
		return handled;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.not_logged_in_header_view) {
			mParentActivity.login();
		}
	}


	@Override
	public void customizeActionBar(ActionBar actionBar) {
		actionBar.setTitle("PROFILE");
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.mxr_bg_navy_repeat));
	}


	@Override
	protected List<Fragment> getFragments() {
		List<Fragment> fragments = new ArrayList<Fragment>();
		for (String title : TAB_TITLES_ARRAY) {
			if (title.equals(TAB_TITLE_FAVORITE_STATIONS)) {
				MXRProfile profile = mParentActivity.getProfile();
				// The favorites tab is a grid only when the profile has at least one fan station;
				// with 0 stations or no profile it shows a placeholder.
				if (profile != null && profile.getNumberFanStations() > 0) {
					fragments.add(MXRFavoriteGridFragment.newSubfragmentInstance());
				} else {
					fragments.add(MXRPlaceholderFragment.newInstance(R.drawable.star_s, R.string.no_favorites));
				}
			} else if (title.equals(TAB_TITLE_CREATED_TONES)) {
				fragments.add(MXRRingdroidSelectFragment.newInstance(true));
			} else if (title.equals(TAB_TITLE_SETTINGS)) {
				fragments.add(new MXRSettingsFragment());
			}
		}
		return fragments;
	}


	@Override
	protected List<String> getTitles() {
		// A fixed-size list view of the array, in the same order as getFragments.
		return Arrays.asList(TAB_TITLES_ARRAY);
	}

	@Override
	public boolean hasAds() {
		return true;
	}

	@Override
	public String getAdSiteId() {
		return MXRAdMarvelConsts.ADMARVEL_SITE_ID_PROFILE;
	}


	private void refreshHeader() {

		MXRProfile profile = mParentActivity.getProfile();
		if (profile != null) {
			int createdTones = 0;
			// CREATED TONES sits at index 1, and getFragments always puts an
			// MXRRingdroidSelectFragment there, so the cast matches; the count stays 0 if the
			// adapter returns null.
			MXRRingdroidSelectFragment rdsf = (MXRRingdroidSelectFragment) getTabAdapter().getItem(getIndexForTab(TAB_TITLE_CREATED_TONES));
			if (rdsf != null) {
				createdTones = rdsf.getRingtoneListCount();
			}

			mUserNameTextView.setText(profile.getName());
    		mFavoriteStationCountTextView.setText(
    				String.format(getResources().getString(R.string.number_of_stations_favorited_profile),
    						profile.getNumberFanStations()));
    		mCreatedTonesTextView.setText(String.format(getResources().getString(R.string.number_of_created_tones), createdTones));

			mNotLoggedInHeader.setVisibility(View.GONE);
			mUserNameTextView.setVisibility(View.VISIBLE);
			mFavoriteStationCountTextView.setVisibility(View.VISIBLE);
			mCreatedTonesTextView.setVisibility(View.VISIBLE);
			mProfilePic.setImageUrl(profile.image_url, MXRApplication.getImageLoader());

		} else {
			// Logged-out state hides the name and both counts and shows the login banner instead.
			mNotLoggedInHeader.setVisibility(View.VISIBLE);
			mUserNameTextView.setVisibility(View.GONE);
			mFavoriteStationCountTextView.setVisibility(View.GONE);
			mCreatedTonesTextView.setVisibility(View.GONE);
			mProfilePic.setImageUrl("", MXRApplication.getImageLoader());
		}
	}

	/**
	 * This method looks for an input title in the TAB_TITLES_ARRAY.
	 * @param title The tab title you wish to find the index for.
	 * @return The index of the input title that matches a title in the TAB_TITLES_ARRAY,
	 * or -1 if not found.
	 */
	private int getIndexForTab(String title) {
		// Returns -1 when no title matches; for example "SETTINGS" gives 2.
		int index = -1;
		int i = 0;
		for (String tabTitle : TAB_TITLES_ARRAY) {
			if (tabTitle.equals(title)) {
				index = i;
				break;
			}
			i++;
		}
		return index;
	}


	private void updateUiAfterLoginLogout() {
		// The pager is rebuilt first so getFragments re-checks the profile and the favorites tab.
		// The menu and header are refreshed afterwards against the new login state.
		initializeViewPager();
		getTabAdapter().notifyDataSetChanged();
		getActivity().supportInvalidateOptionsMenu();
		refreshHeader();
	}


	@Subscribe
	public void onLogin(UserLoggedInEvent event) {
		updateUiAfterLoginLogout();
	}


	@Subscribe
	public void onLogout(UserLoggedOutEvent event) {
		updateUiAfterLoginLogout();
	}


	@Subscribe
	public void onToneCountRefresh(RingtoneListCountUpdatedEvent event) {
		// Only the text changes; visibility is left to refreshHeader, so the view stays hidden
		// while logged out.
		mCreatedTonesTextView.setText(String.format(getResources().getString(R.string.number_of_created_tones), event.newCount));
	}


	@Subscribe
	public void onApiError(APIErrorEvent event) {
		// Only failures from the "login" endpoint trigger the rebuild; errors from other endpoints
		// are ignored here.
		if (event.endpoint.equals("login")) {
			updateUiAfterLoginLogout();
		}
	}
}
