/*
 * Station-grid tab listing the stations related to one station id. The id comes from the
 * arguments. On the first resume the stations are requested through MXRApiController, and the
 * answers come back as bus events that are handed to the superclass's handling methods. Later
 * resumes rebuild the grid from the cached mStations instead of requesting again.
 */
package com.cyrilor.android.fragments.tabhosted;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.cyrilor.android.api.MXRApiController;
import com.cyrilor.android.events.APIErrorEvent;
import com.cyrilor.android.events.StationLoadedEvent;
import com.cyrilor.android.events.StationsLoadedEvent;
import com.cyrilor.android.fragments.MXRStationGridFragment;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

public class MXRRelatedStationsGridFragment extends MXRStationGridFragment {

    public static MXRRelatedStationsGridFragment newInstance(long stationId) {
        MXRRelatedStationsGridFragment frag = new MXRRelatedStationsGridFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_STATION_ID, stationId);
        frag.setArguments(args);
        return frag;
    }

    private static final String ARG_STATION_ID = "stationId";
    private long mStationId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View returnView = super.onCreateView(inflater, container, savedInstanceState);
        if (getArguments() != null) {
            // Read while the view is built, which comes before onResume, where the id is used for
            // the request.
            mStationId = getArguments().getLong(ARG_STATION_ID);
        }

        return returnView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Putting in an empty list marks the request as sent; a resume before the answer arrives
        // re-inits the grid with that empty list instead of asking again.
        if (mStations == null) {
            mStations = new ArrayList<>();
            MXRApiController.getInstance().getRelatedStations(mStationId);
        } else {
            mMXRStationGrid.init(mStations);
        }
    }

    /**
     * Otto looks for handlers only on the registered object's own class, so each handler is
     * overridden here and annotated to be found.
     */
    @Override
    @Subscribe
    public void onStationReceived(StationLoadedEvent event) {
        onStationReceivedImpl(event);
    }

    @Override
    @Subscribe
    public void onStationsReceived(StationsLoadedEvent event) {
        onStationsReceivedImpl(event);
    }

    @Override
    @Subscribe
    public void onApiError(APIErrorEvent event) {
        onApiErrorImpl(event);
    }

    @Override
    protected boolean isTabHosted() {
        return true;
    }
}
