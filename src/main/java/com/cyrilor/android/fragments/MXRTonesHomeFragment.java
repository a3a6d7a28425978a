/*
 * Home screen for ringtones: a list of recommended tone slots, buttons to create a tone, search,
 * or open radio, and a search box with type-ahead suggestions. onResume requests the recommended
 * list while none is held. The RecommendedToneListReadyEvent stores the slots and fills the list,
 * and tapping a slot opens that slot's tones by tag. A no-connection error on that request swaps
 * the list for a reload button, which requests again and swaps back. Typed text goes to the API
 * for suggestions, while a submitted search or a clicked suggestion opens the tones list for that
 * string.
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

import com.android.volley.NoConnectionError;
import com.cyrilor.android.MXRFragmentController;
import com.cyrilor.android.R;
import com.cyrilor.android.adapters.MXRAutocompleteArrayAdapter;
import com.cyrilor.android.analytics.MXRGoogleAnalyticsMgr;
import com.cyrilor.android.api.MXRApiController;
import com.cyrilor.android.api.interfaces.IMXRAutocompleteObject;
import com.cyrilor.android.api.models.MXRProfile;
import com.cyrilor.android.api.models.MXRToneSlot;
import com.cyrilor.android.auth.MXRLoginSessionManager;
import com.cyrilor.android.events.APIErrorEvent;
import com.cyrilor.android.events.RecommendedToneListReadyEvent;
import com.cyrilor.android.events.ToneSearchSuggestionsAvailableEvent;
import com.cyrilor.android.interfaces.IMXRSearchableFragment;
import com.cyrilor.android.services.MXRPlayerControllerService;
import com.cyrilor.android.support.MXRAdMarvelConsts;
import com.cyrilor.android.widgets.MXRListView;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;

public class MXRTonesHomeFragment extends MXRBaseFragment
        implements AdapterView.OnItemClickListener, View.OnClickListener, IMXRSearchableFragment
{

    /**
     * Slots from the latest list event. It is null until one arrives, which onResume uses to
     * decide whether to fetch, and it is the list that click positions index.
     */
    private ArrayList<MXRToneSlot> mSlots;

    private View mReloadButtonContainer;

    private MXRListView mTonesSlotList;

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState)
    {
        // The reload container and the list swap visibility between the reload click and
        // onApiError; both views are found once here.
        View root = inflater.inflate(R.layout.fragment_toneshome, null);
        if (null != root)
        {
            mTonesSlotList = (MXRListView) root.findViewById(R.id.tonesList);
            mTonesSlotList.setOnItemClickListener(this);

            mReloadButtonContainer = root.findViewById(R.id.reload_button_container);
            // The reload click repeats the request and shows the list again at once, before any
            // answer arrives.
            root.findViewById(R.id.reload_button).
                    setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            MXRApiController.getInstance().getRecommendedToneList();
                            mReloadButtonContainer.setVisibility(View.GONE);
                            mTonesSlotList.setVisibility(View.VISIBLE);
                        }
                    });
            // These three buttons share onClick, which tells them apart by view id.
            root.findViewById(R.id.create_tone_button).setOnClickListener(this);
            root.findViewById(R.id.search_button).setOnClickListener(this);
            root.findViewById(R.id.radio_button).setOnClickListener(this);
        }

        return root;
    }

    @Override
    public void onResume()
    {
        super.onResume();

        // Fetches only while no slots are held. If slots are held but the rebuilt list has no
        // adapter, they are reused without a new request.
        if(mSlots == null)
        {
            MXRApiController.getInstance().getRecommendedToneList();
        }
        else if(mTonesSlotList != null && mTonesSlotList.getAdapter() == null)
        {
            mTonesSlotList.setAdapter(new TonesSlotAdapter(getActivity(), mSlots));
        }

        // A paused player counts as playing here, so the logged label is "true" for both playing
        // and paused.
        boolean isPlaying = MXRPlayerControllerService.isPlaying() || MXRPlayerControllerService.isPaused();
        String playingRadio;
        if(isPlaying)
        {
            playingRadio = "true";
        }
        else
        {
            playingRadio = "false";
        }
        MXRProfile profile = MXRLoginSessionManager.getInstance(getActivity()).getProfile();
        long userId;
        // A signed-out user is logged with user id 0.
        if(null == profile)
        {
            userId = 0;
        }
        else
        {
            userId = profile.id;
        }
        MXRGoogleAnalyticsMgr.getInstance().logEvent(
                MXRGoogleAnalyticsMgr.MXR_GA_RINGTONE_DOWNLOADS,
                "Is Playing Radio?",
                playingRadio,
                userId);
    }

    @Override
    public String getSearchHint()
    {
        return getString(R.string.search_hint_tones_home);
    }

    @Override
    public String getAutocompleteHelpText()
    {
        return getString(R.string.autocomplete_help_tones_home);
    }

    /**
     * This only sends the request; the suggestions come back as a
     * ToneSearchSuggestionsAvailableEvent handled in onToneSuggestionsReady.
     */
    @Override
    public void performTypeaheadSearch(String currentSearchText)
    {
        MXRApiController.getInstance().getToneSuggestions(currentSearchText);
    }

    @Override
    public void performSearch(String currentSearchText)
    {
        MXRFragmentController.getFragmentController().navigateToTonesListByString(currentSearchText);
    }

    @Override
    public void onSuggestionClicked(IMXRAutocompleteObject clickedSuggestion)
    {
        // A clicked suggestion is run as a plain string search on its display text.
        performSearch(clickedSuggestion.getDisplayText());
    }

    @Override
    public boolean searchRequiresLogin()
    {
        return false;
    }

    @Override
    public boolean hasAds()
    {
        return true;
    }

    @Override
    public String getAdSiteId()
    {
        return MXRAdMarvelConsts.ADMARVEL_SITE_ID_RT_HOME;
    }

    @Subscribe
    public void onToneListReady(RecommendedToneListReadyEvent event)
    {
        ArrayList<MXRToneSlot> toneSlots = event.slots;
        // The adapter is replaced only when the new slots differ, by list equals, from those held,
        // so an equal list from a repeated request keeps the current adapter.
        if (mSlots == null || !mSlots.equals(toneSlots))
        {
            mSlots = toneSlots;
            mTonesSlotList.setAdapter(new TonesSlotAdapter(getActivity(), mSlots));
        }
    }

    @Subscribe
    public void onToneSuggestionsReady(ToneSearchSuggestionsAvailableEvent event) {
        // Suggestions for a term other than the one now in the search box are dropped, so a late
        // answer to an earlier keystroke cannot overwrite newer suggestions.
        if (event.term.equals(getCurrentSearchTerm())) {
            setAutocompleteAdapter(new MXRAutocompleteArrayAdapter<>(mParentActivity, R.layout.list_item_autocomplete_chocolate, event.ringtoneSuggestions));
        }
    }

    @Subscribe
    public void onApiError(APIErrorEvent event)
    {
        // Only a no-connection error on the recommended list shows the reload button; other errors
        // on that endpoint leave the screen as is. A suggestion error just hides the progress
        // indicator.
        if (event.endpoint.equals("recommended-tones"))
        {
            if(event.error instanceof NoConnectionError)
            {
                mReloadButtonContainer.setVisibility(View.VISIBLE);
                mTonesSlotList.setVisibility(View.GONE);
            }
        }
        else if (event.endpoint.equals("tones-suggest"))
        {
            hideProgressIndicator();
        }
    }

    /**
     * Shows each slot's name as a single text row. It keeps the list it was given, so
     * onToneListReady builds a new adapter for each new slot list.
     */
    class TonesSlotAdapter extends BaseAdapter
    {
        private ArrayList<MXRToneSlot> toneSlots;
        private final Context context;

        TonesSlotAdapter(Context context, ArrayList<MXRToneSlot> slots)
        {
            this.context = context;
            toneSlots = slots;
        }

        @Override
        public int getCount()
        {
            return toneSlots == null ? 0 : toneSlots.size();
        }

        @Override
        public Object getItem(int position)
        {
            return toneSlots == null ? null : toneSlots.get(position);
        }

        @Override
        public long getItemId(int position)
        {
            // The id is the slot's hashCode, not its position.
            return toneSlots == null ? 0 : toneSlots.get(position).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            String slotName = toneSlots.get(position).name;
            if (convertView == null)
            {
                // Rows are inflated with no parent and reused through convertView; the row
                // layout's root is used directly as the TextView.
                convertView = LayoutInflater.from(context).inflate(R.layout.list_item_station_group, null);
            }
            if (null != convertView)
            {
                TextView tonesSlotText = (TextView) convertView;
                tonesSlotText.setText(slotName);
                convertView.setBackgroundResource(R.drawable.mxr_bg_navy_repeat);
            }
            return convertView;
        }
    }

    @Override
    public void customizeActionBar(ActionBar actionBar)
    {
        actionBar.setTitle(R.string.toneshome_title);
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.mxr_brown_tileable));
    }

    @Override
    public void onClick(View v)
    {
        // Clicks from views with any other id fall through the switch and do nothing.
        switch (v.getId())
        {
            case R.id.search_button:
                focusSearchView();
                break;

            case R.id.create_tone_button:
                MXRFragmentController.getFragmentController().navigateToSelectRingtoneFragment(false);
                break;

            case R.id.radio_button:
                MXRFragmentController.getFragmentController().navigateToRadioHome();
                break;
        }
    }

    @Override
    public void onItemClick(AdapterView<?> adapterView, View view, int position, long id)
    {
        // The position indexes mSlots, which matches the rows because the adapter is built from
        // that same list.
        MXRToneSlot slot = mSlots.get(position);
        MXRFragmentController.getFragmentController().navigateToTonesListByTag(slot.ringtones, slot.name);

    }
}
