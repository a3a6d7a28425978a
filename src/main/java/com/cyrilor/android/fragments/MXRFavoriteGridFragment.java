/*
 * Lists the current profile's favorite stations using the parent station grid. After the parent
 * builds the view, it takes the station ids from the profile and, unless created as a subfragment,
 * sets a title built from the profile's possessive name. Its bus handlers pass each event to the
 * parent's Impl methods.
 */
package com.cyrilor.android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyrilor.android.R;
import com.cyrilor.android.api.models.MXRProfile;
import com.cyrilor.android.events.APIErrorEvent;
import com.cyrilor.android.events.StationLoadedEvent;
import com.cyrilor.android.events.StationsLoadedEvent;
import com.squareup.otto.Subscribe;

public class MXRFavoriteGridFragment extends MXRStationGridFragment {
    private static final String ARG_SUBFRAGMENT = "subfragment";

    /**
     * Marks the instance as a subfragment so onCreateView leaves the title alone.
     */
    public static MXRFavoriteGridFragment newSubfragmentInstance() {
        MXRFavoriteGridFragment frag = new MXRFavoriteGridFragment();
        final Bundle args = new Bundle();
        args.putBoolean(ARG_SUBFRAGMENT, true);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        View returnView = super.onCreateView(inflater, container, savedInstanceState);

        final MXRProfile profile = mParentActivity.getProfile();
        // The parent's id list comes from the profile each time the view is built, so it reflects
        // the current favorites.
        mStationIds = profile.getFanStationIds();

        // A title is set only when arguments exist and the flag is false. newSubfragmentInstance
        // stores true and so gets no title, and a fragment created without arguments gets none
        // either.
        if (getArguments() != null && !getArguments().getBoolean(ARG_SUBFRAGMENT, false)) {
            mTitle = profile.getNamePossessive() + " " + getString(R.string.favorite_stations);
        }

        return returnView;
    }

    @Override
    public void onResume() {
        // Cached stations are dropped before super.onResume() runs, so the parent's resume logic
        // sees no stations held over from before.
        mStations = null;
        super.onResume();
    }

    @Subscribe
    @Override
    public void onStationReceived(StationLoadedEvent event) {
        onStationReceivedImpl(event);
    }

    @Subscribe
    @Override
    public void onStationsReceived(StationsLoadedEvent event) {
        onStationsReceivedImpl(event);
    }

    @Subscribe
    @Override
    public void onApiError(APIErrorEvent event) {
        onApiErrorImpl(event);
    }
}
