/*
 * Paged list of ringtones, found either by a tag (seeded with tones passed in) or by a search
 * string, with in-row preview playback. Arguments are read in onActivityCreated. The startSearch
 * and loadMoreResults overrides request pages from the API controller using getLoadIncrement as
 * page size plus an offset. Each TonesReceivedEvent appends its page to mTones and ends paging
 * when the page is not full. Play-button events move a row through idle, loading, playing and
 * stopped states via MXRRingtonePlayer, and a finished download starts the preview. On pause,
 * playback stops and the row states are reset.
 */
package com.cyrilor.android.fragments;

import android.os.Bundle;
import android.support.v7.app.ActionBar;

import com.android.myxer.core.utils.L;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.cyrilor.android.R;
import com.cyrilor.android.adapters.TonesListAdapter;
import com.cyrilor.android.api.MXRApiController;
import com.cyrilor.android.api.models.MXRAppConfig;
import com.cyrilor.android.api.models.MXRRingtone;
import com.cyrilor.android.events.APIErrorEvent;
import com.cyrilor.android.events.MXRPlayButtonClickedEvent;
import com.cyrilor.android.events.RingtoneDownloadedEvent;
import com.cyrilor.android.events.TonesReceivedEvent;
import com.cyrilor.android.ringtones.MXRRingtonePlayer;
import com.cyrilor.android.support.MXRAdMarvelConsts;
import com.cyrilor.android.support.MXRAdUserSettings;
import com.cyrilor.android.utils.MXRDialog;
import com.cyrilor.android.widgets.MXRPlayButton;
import com.squareup.otto.Subscribe;

import java.io.IOException;
import java.util.ArrayList;

public class MXRTonesListFragment extends
        MXRSearchResultsFragment
{
    /**
     * ARG_DEFAULT_RINGTONES is set only by the tag form; ARG_SEARCH_TEXT holds the tag or the
     * search string.
     */
    private static final String ARG_DEFAULT_RINGTONES = "default_tones";

    private static final String ARG_SEARCH_TEXT = "tag";

    private static final String ARG_TAG_OR_STRING = "tagorstring";

    /**
     * Selects which API call startSearch and loadMoreResults make and how the first offset is
     * chosen.
     */
    private enum eTagOrString
    {
        TAG, STRING
    }

    private String mSearchText;

    private eTagOrString mSearchByTagOrString = eTagOrString.TAG;

    private ArrayList<MXRRingtone> mDefaultTones;

    /**
     * All tones shown, in adapter order. Play-state rows are found by indexOf in this list.
     */
    private ArrayList<MXRRingtone> mTones;

    private TonesListAdapter mAdapter;

    /**
     * Created once in the constructor and shared by the play-button handlers, the download handler
     * and onPause.
     */
    private MXRRingtonePlayer mPlayer;

    /**
     * Tag form: the default tones are shown first, and further pages of the tag continue after
     * them.
     */
    public static MXRTonesListFragment newInstanceByTag(ArrayList<MXRRingtone> defaultRingtones, String tag)
    {
        MXRTonesListFragment frag = new MXRTonesListFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARG_DEFAULT_RINGTONES, defaultRingtones);
        args.putString(ARG_SEARCH_TEXT, tag);
        args.putSerializable(ARG_TAG_OR_STRING, eTagOrString.TAG);
        frag.setArguments(args);

        return frag;
    }

    /**
     * String form: there are no default tones, so the list starts empty and the first search page
     * fills it.
     */
    public static MXRTonesListFragment newInstanceByString(String string)
    {
        MXRTonesListFragment frag = new MXRTonesListFragment();
        Bundle args = new Bundle();
        args.putString(ARG_SEARCH_TEXT, string);
        args.putSerializable(ARG_TAG_OR_STRING, eTagOrString.STRING);
        frag.setArguments(args);

        return frag;
    }

    public MXRTonesListFragment()
    {
        mPlayer = new MXRRingtonePlayer(this);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Arguments must be set, as both factories do. mDefaultTones stays null for the string
        // form.
        mSearchText = getArguments().getString(ARG_SEARCH_TEXT);
        mSearchByTagOrString = (eTagOrString) getArguments().getSerializable(ARG_TAG_OR_STRING);
        mDefaultTones = (ArrayList<MXRRingtone>) getArguments().getSerializable(ARG_DEFAULT_RINGTONES);

        // Seeding happens only while mTones is still null, so a re-created activity keeps the
        // tones already loaded.
        if (mTones == null && mDefaultTones != null)
        {
            // A copy, so pages appended later leave the argument list unchanged.
            mTones = new ArrayList<MXRRingtone>(mDefaultTones);
            // Without default tones the adapter is created in onTonesReceived()
            if(mAdapter == null)
            {
                mAdapter = new TonesListAdapter(getActivity(), mTones);
                setAdapter(mAdapter);
                // If the defaults fill less than one page, e.g. 7 defaults with an increment of
                // 20, the next page is requested at once. With 20 or more defaults, startSearch is
                // not called here.
                if(mAdapter.getCount() < getLoadIncrement())
                {
                    startSearch();
                }
            }
        }

        if (mSearchText != null && mDefaultTones != null)
        {
            // If this is a tag search, then update the category to be the tag
            MXRAdUserSettings.setString("CATEGORY", mSearchText);
        }
    }

    @Override
    public void onPause()
    {
        super.onPause();
        if (mPlayer != null)
        {
            if (mAdapter != null)
            {
                // Sends row -1 with STOPPED if a preview was playing and IDLE otherwise. This is
                // evaluated before the player is stopped, so isPlaying still reflects the preview.
                mAdapter.setPlayerRowData(-1,
                        mPlayer.isPlaying() ? MXRPlayButton.PlayerState.STOPPED : MXRPlayButton.PlayerState.IDLE);
                mAdapter.notifyDataSetChanged();
            }
            mPlayer.stopPlayerIfPlaying();
        }
    }

    @Override
    public boolean hasAds()
    {
        return true;
    }

    @Override
    public String getAdSiteId()
    {
        return MXRAdMarvelConsts.ADMARVEL_SITE_ID_RT_SEARCH;
    }

    @Override
    protected void startSearch()
    {
        setHeaderText(mSearchText);
        // mTones may already hold the default tones. The tag search then starts at their count as
        // offset, while the string search starts at offset 0.
        if (mTones == null)
        {
            mTones = new ArrayList<MXRRingtone>();
        }
        if (mSearchByTagOrString == eTagOrString.TAG)
        {
            // Only tags known to the app config are searched by tag
            if (MXRAppConfig.getInstance().ringtone_tags.contains(mSearchText)) {
                // Starts after the default tones, which are the tag's first ones.
                MXRApiController.getInstance().getTonesByTag(mSearchText, getLoadIncrement(), mTones.size());
            } else {
                setNoMoreResults();
            }
        }
        else
        {
            MXRApiController.getInstance().getTonesByString(mSearchText, getLoadIncrement(), 0);
        }
    }

    @Override
    protected void loadMoreResults()
    {
        if (mSearchByTagOrString == eTagOrString.TAG)
        {
            // Only tags known to the app config are searched by tag
            if (MXRAppConfig.getInstance().ringtone_tags.contains(mSearchText)) {
                // Tag pages continue at the number of tones held, e.g. 20 held gives offset 20.
                MXRApiController.getInstance().getTonesByTag(mSearchText, getLoadIncrement(), mTones.size());
            } else {
                setNoMoreResults();
            }
        }
        else
        {
            // String pages also use the current count as offset; only the first request in
            // startSearch uses 0.
            MXRApiController.getInstance().getTonesByString(mSearchText, getLoadIncrement(), mTones.size());
        }
    }

    @Override
    protected void itemClicked(int position)
    {
        // Row clicks are ignored
    }

    @Override
    public void customizeActionBar(ActionBar actionBar)
    {
        actionBar.setTitle(R.string.toneshome_title);
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.mxr_brown_tileable));
    }

    @Subscribe
    public void onTonesReceived(TonesReceivedEvent event)
    {
        finishedLoadingData();
        mTones.addAll(event.tones);
        // Without default tones, the adapter is created on the first page. Later pages only notify
        // it, since it wraps mTones itself.
        if (mAdapter == null)
        {
            mAdapter = new TonesListAdapter(getActivity(), mTones);
            setAdapter(mAdapter);
        }
        else
        {
            mAdapter.notifyDataSetChanged();
        }
        // A page of any other size ends paging, e.g. 13 tones for an increment of 20. An exactly
        // full page allows another request, even if that one comes back empty.
        if(event.tones.size() != getLoadIncrement()) {
            setNoMoreResults();
        }
    }

    @Subscribe
    public void onApiError(APIErrorEvent event)
    {
        L.e("API Error event: " + event.error.getLocalizedMessage());

        // With nothing loaded the adapter is removed. In every case paging stops, so no further
        // loads are tried after an error.
        if (mTones == null || mTones.size() == 0)
        {
            setAdapter(null);
        }
        setNoMoreResults();

        if (event.error instanceof NoConnectionError)
        {
            MXRDialog.showAlertDialog(getActivity(),
                    "Error Loading Tones",
                    "Network is unavailable, please try again later");
        }
        else if (event.error instanceof ParseError) {
            // A parse error names the search text in its message.
            MXRDialog.showAlertDialog(getActivity(),
                    "Error Loading Tones",
                    mSearchText + " could not be loaded");
        }
        else
        {
            MXRDialog.showAlertDialog(getActivity(), "Error Loading Tones",
                    event.error.getLocalizedMessage());
        }

    }

    @Subscribe
    public void onTonePlayButtonClicked(MXRPlayButtonClickedEvent event)
    {
        // Clicks are ignored before any tones or adapter exist, and also when the button's object
        // is not a ringtone.
        if ((mTones == null) || (mAdapter == null)
                || (!(event.playableObject instanceof MXRRingtone)))
        {
            // Just in case the tone list was wiped out
            return;
        }
        MXRRingtone ringtone = (MXRRingtone) event.playableObject;
        MXRPlayButton.PlayerState newState = MXRPlayButton.PlayerState.IDLE;
        switch (event.currentState)
        {
            // IDLE starts the ringtone, which plays at once if it is already
            // there and is LOADING otherwise until onRingtoneDownloaded(..) is
            // called. A LOADING ringtone ignores clicks. A PLAYING ringtone is
            // stopped and becomes STOPPED. A STOPPED ringtone is replayed.
            case IDLE:
                // Start the tone
                mPlayer.setRingtone(ringtone);
                boolean isThere = mPlayer.startPlayingRingtone();
                if(isThere)
                {
                    // The ringtone is already downloaded
                    newState = MXRPlayButton.PlayerState.PLAYING;
                }
                else
                {
                    // The ringtone is not yet downloaded but will be soon
                    newState = MXRPlayButton.PlayerState.LOADING;
                }
                break;
            case PLAYING:
                // Stop playing
                mPlayer.stopPlayerIfPlaying();
                newState = MXRPlayButton.PlayerState.STOPPED;
                break;
            case STOPPED:
                // Replay the ringtone
                mPlayer.startPlayingRingtone();
                newState = MXRPlayButton.PlayerState.PLAYING;
                break;
            case LOADING:
                // Do nothing, we're still waiting for the onRingtoneDownloaded(..) call
                return;
        }

        // Set the newState here for the selected ringtone and then notify the adapter
        mAdapter.setPlayerRowData(mTones.indexOf(ringtone), newState);
        mAdapter.notifyDataSetChanged();
    }

    @Subscribe
    public void onRingtoneDownloaded(RingtoneDownloadedEvent event)
    {
        // A null filename means the preview could not be downloaded, so every row's play state is
        // reset.
        if (event.filename == null)
        {
            MXRDialog.showAlertDialog(getActivity(),
                    "Cannot Download",
                    "Unable to preview ringtone. Please check your internet connection and try again.");
            mAdapter.resetPlayerRowData();
            mAdapter.notifyDataSetChanged();
        }
        else
        {
            try
            {
                // The row becomes PLAYING only after the media player has started; if the start
                // fails, every row is reset instead.
                mPlayer.startMediaPlayer(event.filename);
                mAdapter.setPlayerRowData(mTones.indexOf(event.tone), MXRPlayButton.PlayerState.PLAYING);
                mAdapter.notifyDataSetChanged();
            }
            catch (IOException e)
            {
                MXRDialog.showAlertDialog(getActivity(), "Error",
                        "Preview could not be started");
                mAdapter.resetPlayerRowData();
                mAdapter.notifyDataSetChanged();
            }
        }
    }
}
