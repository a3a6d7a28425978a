/*
 * Shows a grid of stations under an optional action-bar title and opens the station the user taps.
 * Arguments carry either a slot's station ids or a ready list of stations. onCreateView copies
 * them into fields, and onResume either fills the grid at once or asks the API controller for the
 * stations by id. Results arrive as bus events: single-station events are collected until every
 * requested id is present, and a batch event fills a still-empty list in one step. An error on the
 * "stations" endpoint shows a dialog and hides the grid's progress bar.
 */
package com.cyrilor.android.fragments;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.android.myxer.core.utils.L;
import com.android.volley.NoConnectionError;
import com.android.volley.TimeoutError;
import com.cyrilor.android.MXRFragmentController;
import com.cyrilor.android.R;
import com.cyrilor.android.api.MXRApiController;
import com.cyrilor.android.api.models.MXRStation;
import com.cyrilor.android.api.models.MXRStationSlot;
import com.cyrilor.android.events.APIErrorEvent;
import com.cyrilor.android.events.StationLoadedEvent;
import com.cyrilor.android.events.StationsLoadedEvent;
import com.cyrilor.android.support.MXRAdMarvelConsts;
import com.cyrilor.android.utils.MXRDialog;
import com.cyrilor.android.widgets.MXRStationGrid;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

public class MXRStationGridFragment extends MXRBaseFragment implements AdapterView.OnItemClickListener
{
    /**
     * Bundle keys for the two factory forms: ARG_IDS is set only by the slot form, ARG_STATIONS
     * only by the list form, and ARG_TITLE by both.
     */
    private static final String ARG_IDS = "ids";

    private static final String ARG_TITLE = "title";

    private static final String ARG_STATIONS = "stations";

    /**
     * Ids requested by the slot form. Non-null marks an id-based load, and its size is the count
     * at which the grid gets filled.
     */
    protected ArrayList<Long> mStationIds;

    /**
     * Stations shown in the grid, indexed by click position. In an id-based load, onResume creates
     * it empty and events make it grow; null means no load has started.
     */
    protected ArrayList<MXRStation> mStations;

    protected String mTitle;

    protected MXRStationGrid mMXRStationGrid;

    public MXRStationGridFragment()
    {
        // Empty constructor required for fragment subclasses.
    }

    /**
     * Slot form: stores the slot's ids and name but no stations, so onResume fetches the stations
     * by id.
     */
    public static MXRStationGridFragment newInstance(MXRStationSlot slot)
    {
        MXRStationGridFragment frag = new MXRStationGridFragment();
        Bundle args = new Bundle();

        args.putSerializable(ARG_IDS, slot.station_ids);
        args.putString(ARG_TITLE, slot.name);

        frag.setArguments(args);

        return frag;
    }

    /**
     * List form: stores stations already in hand and no ids, so onResume shows them without an API
     * call.
     */
    public static MXRStationGridFragment newInstance(String title, ArrayList<MXRStation> stations)
    {
        MXRStationGridFragment frag = new MXRStationGridFragment();
        Bundle args = new Bundle();

        args.putSerializable(ARG_STATIONS, stations);
        args.putString(ARG_TITLE, title);

        frag.setArguments(args);

        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated with no parent, so the layout's root, an MXRStationGrid, is itself the
        // fragment's view.
        mMXRStationGrid = (MXRStationGrid)inflater.inflate(R.layout.fragment_station_grid, null);

        if (null != mMXRStationGrid)
        {
            mMXRStationGrid.setOnItemClickListener(this);
        }

        // Each key is read only if present, so a field the current form does not set keeps its
        // value across view re-creation.
        if (getArguments() != null)
        {
            if (getArguments().containsKey(ARG_IDS))
            {
                mStationIds = (ArrayList<Long>) getArguments().getSerializable(ARG_IDS);
            }

            if (getArguments().containsKey(ARG_TITLE))
            {
                mTitle = getArguments().getString(ARG_TITLE);
            }

            if (getArguments().containsKey(ARG_STATIONS))
            {
                mStations = (ArrayList<MXRStation>) getArguments().getSerializable(ARG_STATIONS);
            }
        }
        return mMXRStationGrid;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {
        // The click position indexes mStations directly, which matches the grid because the grid
        // is initialised from that same list.
        MXRFragmentController.getFragmentController().navigateToStation(mStations.get(position));
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // With ids but no stations, a fetch starts into a fresh list and the events fill the grid
        // later. With ids and a list already held, the grid is refilled from what has been
        // collected. With only stations (list form), they are shown directly. With neither,
        // nothing happens.
        if (mStations == null && mStationIds != null)
        {
            // The empty list marks the load as started. It also lets onStationsReceivedImpl accept
            // a batch, since that method only fills a list of size zero.
            mStations = new ArrayList<MXRStation>();
            MXRApiController.getInstance().getStations(mStationIds);
        }
        else if (mStationIds != null)
        {
            mMXRStationGrid.init(mStations);
        }
        else if (mStations != null)
        {
            mMXRStationGrid.init(mStations);
        }
    }

    @Override
    public void customizeActionBar(ActionBar actionBar)
    {
        // With an empty or null title, the action bar keeps its current title and only the
        // background changes.
        if (!TextUtils.isEmpty(mTitle))
        {
            actionBar.setTitle(mTitle);
        }

        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.mxr_bg_navy_repeat));
    }

    @Override
    public boolean hasAds()
    {
        return true;
    }

    @Override
    public String getAdSiteId()
    {
        return MXRAdMarvelConsts.ADMARVEL_SITE_ID_STATION_GRID;
    }

    /**
     * Example: with ids [5, 9], the event for 5 raises the size to 1 and nothing is shown. The
     * event for 9 raises it to 2, equal to the id count, and the grid is initialised. A station
     * already held, by equals, is skipped, so a repeated event cannot reach the count early.
     */
    protected void onStationReceivedImpl(StationLoadedEvent event)
    {
        // Single-station events are ignored unless an id-based load was started. Only a requested
        // station not yet received counts toward the total.
        if (mStations != null && mStationIds != null && mStationIds.contains(event.station.id)
                && !mStations.contains(event.station))
        {
            mStations.add(event.station);
            // Once every requested station has arrived, fill the grid
            if (mStations.size() == mStationIds.size())
            {
                mMXRStationGrid.init(mStations);
            }
        }
    }

    /**
     * A batch is accepted only into an existing, still-empty list; it is ignored if no load has
     * started (null) or stations are already held. Every station in the event is appended without
     * being checked against mStationIds, and the grid is filled once.
     */
    protected void onStationsReceivedImpl(StationsLoadedEvent event)
    {
        if (mStations != null && mStations.size() == 0)
        {
            for (MXRStation station : event.stations)
            {
                mStations.add(station);
            }
            mMXRStationGrid.init(mStations);
        }
    }

    /**
     * Errors from other endpoints pass through untouched.
     */
    protected void onApiErrorImpl(APIErrorEvent event)
    {
        if (event.endpoint.equals("stations"))
        {
            L.e("API Error event: " + event.error.getLocalizedMessage());

            // No-connection and timeout errors share a fixed network message. Otherwise the
            // error's own message is shown if it is non-empty, else a generic one.
            if ((event.error instanceof NoConnectionError) || (event.error instanceof TimeoutError))
            {
                MXRDialog.showAlertDialog(getActivity(),
                        "Error Loading Stations",
                        "Network is unavailable, please try again later.");
            }
            else if (!TextUtils.isEmpty(event.error.getLocalizedMessage()))
            {
                MXRDialog.showAlertDialog(getActivity(),
                        "Error Loading Stations",
                        event.error.getLocalizedMessage());
            }
            else
            {
                MXRDialog.showAlertDialog(mParentActivity,
                        "Error Loading Stations",
                        "An unknown error occurred loading stations, please try again later.");
            }

            // The progress bar is hidden in all three branches, so the grid stops showing progress
            // after a failed load.
            mMXRStationGrid.hideProgressBar();
        }
    }

    @Subscribe
    public void onStationReceived(StationLoadedEvent event)
    {
        onStationReceivedImpl(event);
    }

    @Subscribe
    public void onStationsReceived(StationsLoadedEvent event)
    {
        onStationsReceivedImpl(event);
    }

    @Subscribe
    public void onApiError(APIErrorEvent event)
    {
        onApiErrorImpl(event);
    }
}
