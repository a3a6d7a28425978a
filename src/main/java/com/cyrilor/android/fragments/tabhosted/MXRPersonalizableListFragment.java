/*
 * Shows a tab's list of personalizable API objects (artists or other models), one
 * MXRPersonalizableRow per object. newInstance packs the list, station and favorites flag into the
 * arguments. onCreate reads them back. The inner adapter reads the fragment's own mObjects list by
 * reference, so any change to that list must be followed by notifyDataSetChanged on the adapter. A
 * favorites list forces every object to FAN when the fragment is created, and its rows report
 * status changes as coming from favorites rather than suggestions.
 */
package com.cyrilor.android.fragments.tabhosted;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;

import com.cyrilor.android.R;
import com.cyrilor.android.api.interfaces.MXRPersonalizableObject;
import com.cyrilor.android.api.models.MXRApiObject;
import com.cyrilor.android.api.models.MXRArtist;
import com.cyrilor.android.api.models.MXRStation;
import com.cyrilor.android.events.ArtistAddedEvent;
import com.cyrilor.android.events.MXRPersonalizableStatusChangedEvent;
import com.cyrilor.android.fragments.MXRBaseFragment;
import com.cyrilor.android.widgets.MXRPersonalizableRow;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

public class MXRPersonalizableListFragment extends MXRBaseFragment {

    public static MXRPersonalizableListFragment newInstance(ArrayList<? extends MXRApiObject> objects,
            MXRStation station, boolean allAreFavorites) {
        MXRPersonalizableListFragment frag = new MXRPersonalizableListFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_OBJECTS, objects);
        // Only the first element decides whether this is an artist list; a null or empty list
        // leaves the flag false, so onArtistAdded then ignores every event.
        if (objects != null && objects.size() > 0 && objects.get(0) instanceof MXRArtist) {
            args.putBoolean(ARG_ARTIST_LIST, true);
        }
        args.putSerializable(ARG_STATION, station);
        args.putBoolean(ARG_OBJECTS_ARE_FAVORITES, allAreFavorites);
        frag.setArguments(args);
        return frag;
    }

    public void updateObjects(ArrayList<? extends MXRApiObject> objects) {
        // Kept in the arguments too, so a tab whose view (or the fragment itself) is not made yet
        // shows the new list once it is.
        getArguments().putSerializable(ARG_OBJECTS, objects);
        // The cast is unchecked and the list is kept by reference, so the adapter sees this exact
        // list on its next refresh.
        mObjects = (ArrayList<MXRPersonalizableObject>) objects;
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    private static final String ARG_OBJECTS = "objects";
    private static final String ARG_STATION = "station";
    private static final String ARG_OBJECTS_ARE_FAVORITES = "all_objs_favs";
    private static final String ARG_ARTIST_LIST = "artistlist";
    /**
     * Set only from the arguments in onCreate; it gates whether ArtistAddedEvent appends to this
     * list.
     */
    private boolean mArtistList = false;

    private boolean mObjectsAreFavorites; // if true, all objects in this list will automatically
                                          // represent fans

    private ArrayList<MXRPersonalizableObject> mObjects;

    private PersonalizableItemAdapter mAdapter;

    private MXRStation mStation;

    public MXRPersonalizableListFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mObjects = (ArrayList<MXRPersonalizableObject>) getArguments()
                .getSerializable(ARG_OBJECTS);
        mArtistList = getArguments().getBoolean(ARG_ARTIST_LIST);
        mObjectsAreFavorites = getArguments().getBoolean(ARG_OBJECTS_ARE_FAVORITES);
        mStation = (MXRStation) getArguments().getSerializable(ARG_STATION);

        // Runs only in onCreate, so objects handed over later through updateObjects keep their
        // status until the fragment is created again from its arguments.
        if (mObjectsAreFavorites && mObjects != null) {
            for (MXRPersonalizableObject po : mObjects) {
                // overrides any other status, including pending ones
                po.setStatus(MXRPersonalizableObject.Status.FAN);
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        ListView listView = new ListView(mParentActivity);
        listView.setCacheColorHint(getResources().getColor(R.color.transparent));
        // The adapter is kept across view re-creation; it holds no list of its own, so reusing it
        // loses nothing.
        if (mAdapter == null) {
            mAdapter = new PersonalizableItemAdapter(mParentActivity, mStation);
        }

        Parcelable state = listView.onSaveInstanceState();
        listView.setAdapter(mAdapter);
        listView.onRestoreInstanceState(state);
        return listView;
    }

    /**
     * Has no data of its own: count, items and row kind all come from the enclosing fragment's
     * mObjects and mObjectsAreFavorites.
     */
    private class PersonalizableItemAdapter extends BaseAdapter {

        private Context mContext;
        private MXRStation mStation;

        public PersonalizableItemAdapter(Context context, MXRStation station) {
            mContext = context;
            mStation = station;
        }

        @Override
        public int getCount() {
            // A null list shows as empty; the other methods are only called for positions below
            // this count, so they never see a null list.
            return mObjects == null ? 0 : mObjects.size();
        }

        @Override
        public Object getItem(int position) {
            return mObjects.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The row id is the object's own id, not its position.
            return mObjects.get(position).id;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            MXRPersonalizableObject object = mObjects.get(position);
            MXRPersonalizableRow row;
            // The event type is fixed when a row is built, so a recycled row keeps the type it was
            // made with and only setData changes it.
            if (convertView == null) {
                MXRPersonalizableStatusChangedEvent.EventType type = mObjectsAreFavorites ?
                        MXRPersonalizableStatusChangedEvent.EventType.PERSONALIZATION_EVENT_FROM_FAVORITES :
                            MXRPersonalizableStatusChangedEvent.EventType.PERSONALIZATION_EVENT_FROM_SUGGESTIONS;
                        row = new MXRPersonalizableRow(mContext, type);
            } else {
                row = (MXRPersonalizableRow) convertView;
            }
            row.setData(object);
            return row;
        }

    }

    @Override
    protected boolean isTabHosted() {
        return true;
    }

    @Override
    public void customizeActionBar(ActionBar actionBar) {
    }

    @Subscribe
    public void onArtistAdded(ArtistAddedEvent event) {

        // Relies on onCreate and onCreateView having run, since it uses mObjects and mAdapter
        // directly; non-artist lists skip the event.
        if (mArtistList) {
            mObjects.add(event.newArtist);
            mAdapter.notifyDataSetChanged();
        }

    }
}
