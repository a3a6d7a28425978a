/*
 * Tab-hosted fragment that shows one text with an icon above it, both passed as resource ids to
 * newInstance, kept in the arguments and read back in onCreate before the view is built.
 */
package com.cyrilor.android.fragments.tabhosted;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.cyrilor.android.R;
import com.cyrilor.android.fragments.MXRBaseFragment;

public class MXRPlaceholderFragment extends MXRBaseFragment {
    private static final String ARG_ICON = "icon";
    private static final String ARG_STRING = "string";

    private int iconId;
    private int stringId;

    /**
     * Both ids go into the arguments so the framework can re-create the fragment with the same
     * content.
     */
    public static MXRPlaceholderFragment newInstance(int iconId, int stringId) {
        MXRPlaceholderFragment frag = new MXRPlaceholderFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_ICON, iconId);
        args.putInt(ARG_STRING, stringId);
        frag.setArguments(args);
        return frag;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        iconId = getArguments().getInt(ARG_ICON);
        stringId = getArguments().getInt(ARG_STRING);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_placeholder, container, false);
        TextView placeholderText = (TextView) rootView.findViewById(R.id.placeholder_text);
        placeholderText.setText(stringId);
        // Only the top drawable slot gets the icon; 0 in the other slots means no drawable there.
        placeholderText.setCompoundDrawablesWithIntrinsicBounds(0, iconId, 0, 0);
        return rootView;
    }

    @Override
    protected boolean isTabHosted() {
        return true;
    }

    @Override
    public void customizeActionBar(ActionBar actionBar) {
    }
}
