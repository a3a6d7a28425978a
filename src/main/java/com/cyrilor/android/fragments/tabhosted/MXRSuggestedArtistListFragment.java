/*
 * Tab listing a station's artists and, below them, recommended artists to personalize. The station
 * and the station and fan artist lists come through the arguments. Recommendations are requested
 * on resume while none are held, and they arrive through onArtistsReady. There, artists already
 * known are dropped and the rest are appended before the adapter refreshes. The adapter lays out
 * two header rows with the two artist sections after them.
 */
package com.cyrilor.android.fragments.tabhosted;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrilor.android.R;
import com.cyrilor.android.api.MXRApiController;
import com.cyrilor.android.api.models.MXRArtist;
import com.cyrilor.android.api.models.MXRStation;
import com.cyrilor.android.events.APIErrorEvent;
import com.cyrilor.android.events.MXRPersonalizableStatusChangedEvent;
import com.cyrilor.android.events.RecommendedArtistsLoadedEvent;
import com.cyrilor.android.fragments.MXRBaseFragment;
import com.cyrilor.android.widgets.MXRPersonalizableRow;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Iterator;

public class MXRSuggestedArtistListFragment extends MXRBaseFragment {

    private static final String ARG_STATIONARTISTS = "stationArtists";
    private static final String ARG_FAN_ARTISTS = "fanartists";
    private ArrayList<MXRArtist> mStationArtists = new ArrayList<MXRArtist>();
    private ArrayList<MXRArtist> mFanArtists = new ArrayList<MXRArtist>();
    /**
     * Only filled by onArtistsReady; starts empty, so the first resume asks for recommendations.
     */
    private ArrayList<MXRArtist> mRecommendedArtists = new ArrayList<MXRArtist>();

    private static final String ARG_STATION = "station";
    private MXRStation mStation;

    private SuggestedArtistsAdapter mAdapter;

    public static MXRSuggestedArtistListFragment newInstance(MXRStation station, ArrayList<MXRArtist> stationArtists, ArrayList<MXRArtist> fanArtists) {

        MXRSuggestedArtistListFragment frag = new MXRSuggestedArtistListFragment();
        Bundle args = new Bundle();

        args.putSerializable(ARG_STATION, station);
        args.putSerializable(ARG_STATIONARTISTS, stationArtists);
        args.putSerializable(ARG_FAN_ARTISTS, fanArtists);
        frag.setArguments(args);
        return frag;
    }

    public MXRSuggestedArtistListFragment() {}

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            mStation = (MXRStation) getArguments().getSerializable(ARG_STATION);
            mStationArtists = (ArrayList<MXRArtist>) getArguments().getSerializable(ARG_STATIONARTISTS);
            mFanArtists = (ArrayList<MXRArtist>) getArguments().getSerializable(ARG_FAN_ARTISTS);
        }

        mAdapter = new SuggestedArtistsAdapter(mParentActivity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        ListView listView = (ListView)inflater.inflate(R.layout.fragment_suggested_artist_list, container, false);
        if (null != listView) {
            listView.setAdapter(mAdapter);
        }

        return listView;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Asks for up to 25 recommendations from offset 0; if every result was filtered out the
        // list stays empty and each later resume asks again.
        if (mRecommendedArtists.size() == 0) {
            MXRApiController.getInstance().getRecommendedArtistsForStation(mStation.id, 25, 0);
        }
    }

    @Override
    public void customizeActionBar(ActionBar actionBar) {
    }

    @Override
    protected boolean isTabHosted() {
        return true;
    }

    /**
     * Layout with n station artists: position 0 is the first header, 1..n are station artists, n+1
     * is the second header, and recommended artists follow; for n = 3 the second header is at 4
     * and the first recommendation at 5.
     */
    private class SuggestedArtistsAdapter extends BaseAdapter {
        private static final int VIEWTYPE_HEADER = 0;
        private static final int VIEWTYPE_ARTIST = 1;

        private Context mContext;
        private LayoutInflater mInflater;

        public SuggestedArtistsAdapter(Context context) {
            mContext = context;
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            // The 2 is for the header rows, which show even when their section is empty.
            return mStationArtists.size() + mRecommendedArtists.size() + 2;
        }

        @Override
        public Object getItem(int position) {
            if (getItemViewType(position) == VIEWTYPE_HEADER) {
                return position == 0 ? "Station Artists" : "Recommended Artists";
            }

            // For n = 3, position 2 gives station artist 1, and position 5 gives recommended
            // artist 5 - 3 - 2 = 0.
            return position < mStationArtists.size() + 1 ? mStationArtists.get(position - 1) : mRecommendedArtists.get(position - mStationArtists.size() - 2);
        }

        @Override
        public long getItemId(int position) {
            // Every row reports id 0.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = null;
            switch(getItemViewType(position)) {
            case VIEWTYPE_ARTIST:
                MXRPersonalizableRow row = null;
                // A recycled view is reused only if it is already an artist row; otherwise a new
                // row is built.
                if (convertView == null || !(convertView instanceof MXRPersonalizableRow)) {
                    row = new MXRPersonalizableRow(mContext, MXRPersonalizableStatusChangedEvent.EventType.PERSONALIZATION_EVENT_FROM_SUGGESTIONS);
                } else {
                    row = (MXRPersonalizableRow)convertView;
                }
                MXRArtist artist = (MXRArtist)getItem(position);
                row.setData(artist);
                view = row;
                break;
            case VIEWTYPE_HEADER:
                TextView header = null;
                // An artist row can't be reused as a header, so a fresh header view is inflated
                // instead.
                if (convertView == null || (convertView instanceof MXRPersonalizableRow)) {
                    header = (TextView)mInflater.inflate(R.layout.list_item_artist_header, null);
                } else {
                    header = (TextView)convertView;
                }

                if (null != header) {
                    String headerText = (String)getItem(position);
                    header.setText(headerText);
                }
                view = header;
                break;
            }

            return view;
        }

        @Override
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Exactly two positions are headers: 0 and the one right after the last station
            // artist.
            return position == 0 || position == mStationArtists.size() + 1 ? VIEWTYPE_HEADER : VIEWTYPE_ARTIST;
        }
    }

    @Subscribe
    public void onArtistsReady(RecommendedArtistsLoadedEvent event) {
        // drop artists that are already fans, station artists or already recommended
        for (Iterator<MXRArtist> iter = event.artists.iterator(); iter.hasNext(); ) {
            MXRArtist artist = iter.next();
            if (mFanArtists.contains(artist) || mStationArtists.contains(artist) || mRecommendedArtists.contains(artist)) {
                iter.remove();
            }
        }

        // The adapter is refreshed only when something new was added.
        if (event.artists.size() > 0) {
            mRecommendedArtists.addAll(event.artists);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Subscribe
    public void onApiErrorEvent(APIErrorEvent event) {
        // Only errors from the recommendation endpoint show a message; others are ignored here.
        if (event.endpoint.equals("artist-recommend-station")) {
            Toast.makeText(mParentActivity, "An error occurred loading artist recommendations.", Toast.LENGTH_LONG).show();
        }
    }
}
