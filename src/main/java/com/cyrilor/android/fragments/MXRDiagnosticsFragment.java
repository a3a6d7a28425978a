/*
 * Shows a diagnostics screen for developer settings, with each control read from and written
 * straight to MXRUserSettings or MXRAppConfig. These cover the API root, including a user-entered
 * custom root at spinner slot 4, a radio API error-test mode, SSL and toast messaging. The screen
 * also shows the session cookie and the Volley disk cache size, with a button to clear that cache.
 * onCreateView builds the widgets and seeds them from the stored values. Spinner picks arrive in
 * onItemSelected, which tells the two spinners apart by view id.
 */
package com.cyrilor.android.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.android.myxer.core.utils.L;
import com.android.volley.Cache;
import com.cyrilor.android.MXRApplication;
import com.cyrilor.android.R;
import com.cyrilor.android.api.models.MXRAppConfig;
import com.cyrilor.android.utils.MXRConstants;
import com.cyrilor.android.utils.MXRDialog;
import com.cyrilor.android.utils.MXRUserSettings;
import com.cyrilor.android.utils.NetUtility;
import com.cyrilor.android.volley.MXRDiskBasedCache;

import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Serves as click and item-selected listener for its own widgets; the toggles and the reset button
 * use their own anonymous listeners.
 */
public class MXRDiagnosticsFragment extends MXRBaseFragment implements View.OnClickListener, AdapterView.OnItemSelectedListener {
    private TextView deviceIdTV;
    private Spinner apiSpinner;
    private Spinner radioAPIErrorSpinner;
    private TextView volleyCacheSizeTV;
    private Cache volleyCache;
    private ToggleButton sslEnabledToggleButton;
    private ToggleButton errorToggleButton;
    private ToggleButton toastMessagingToggleButton;
    private Button resetCustomAPI;

    public void customizeActionBar(final ActionBar actionBar) {
        actionBar.setTitle("Dr. Cyrilor");
        actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.mxr_bg_aqua_gradient));
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This fragment does not implement IMXRSearchableFragment, so it has no search menu either
        // way.
        setHasOptionsMenu(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the layout root is not attached to the container here.
        View root = inflater.inflate(R.layout.fragment_diagnostics, null);
        deviceIdTV = (TextView) root.findViewById(R.id.device_id);
        root.findViewById(R.id.clear_cache_button).setOnClickListener(this);
        apiSpinner = (Spinner) root.findViewById(R.id.api_root_spinner);
        apiSpinner.setOnItemSelectedListener(this);

        radioAPIErrorSpinner = (Spinner) root.findViewById(R.id.radio_api_selection_spinner);
        radioAPIErrorSpinner.setOnItemSelectedListener(this);


        // The shared constant array is cloned so that putting the stored custom root into slot 4
        // does not change MXR_API_ROOTS itself; the array must have at least five entries.
        String[] spinnerData = MXRConstants.MXR_API_ROOTS.clone();
        spinnerData[4] = MXRUserSettings.getCustomAPIString();

        // With either email support or SSL off, every "https" in the labels becomes "http". Only
        // the displayed strings change; selection still works by index.
        if (!MXRAppConfig.getInstance().hasEmailSupport() || !MXRUserSettings.getSSLEnabled()) {
            // Remove S for SSL API calls.
            String[] spinnerDataWithoutS = new String[spinnerData.length];

            int index = 0;
            for (String s : spinnerData) {
                spinnerDataWithoutS[index] = s.replace("https", "http");
                index++;
            }
            spinnerData = spinnerDataWithoutS;
        }

        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(
                getActivity(),
                android.R.layout.simple_spinner_item,
                spinnerData);

        dataAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        // Each error-test enum value is shown through its toString(), and its position is the
        // stored index.
        ArrayAdapter <MXRConstants.eRadioTestErrors> radioTestAPIAdapter = new ArrayAdapter<MXRConstants.eRadioTestErrors>(
                getActivity(),
                android.R.layout.simple_spinner_item,
                MXRConstants.eRadioTestErrors.values());
        radioTestAPIAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        apiSpinner.setAdapter(dataAdapter);
        // A stored index past the last known root falls back to slot 0 so setSelection gets a
        // valid position.
        int apiIndex = MXRAppConfig.getInstance().getIndexForAPIRoot(getActivity());
        if (apiIndex > MXRConstants.MXR_API_ROOTS.length - 1) {
            apiIndex = 0;
        }
        apiSpinner.setSelection(apiIndex);

        radioAPIErrorSpinner.setAdapter(radioTestAPIAdapter);
        // The variable is reused here for the error-test spinner's stored index.
        apiIndex = MXRUserSettings.getIndexForAPIErrorTest();
        radioAPIErrorSpinner.setSelection(apiIndex);

        volleyCacheSizeTV = (TextView) root.findViewById(R.id.volley_cache_size_text_view);

        final MXRApplication app = (MXRApplication)getActivity().getApplication();
        // The cache is taken from the application's request queue, so clearing it affects requests
        // made anywhere in the app.
        volleyCache = app.getRequestQueueCache();

        // Runs after volleyCacheSizeTV and volleyCache are assigned, since the method silently
        // does nothing while the text view is null.
        calculateVolleyDiskCacheSize();
        setDeviceId();

        // SSL Checked Listener
        sslEnabledToggleButton = (ToggleButton) root.findViewById(R.id.ssl_enabled_button);
        // The stored value is applied before the listener is attached, so seeding the toggle does
        // not write it back.
        sslEnabledToggleButton.setChecked(MXRUserSettings.getSSLEnabled());
        sslEnabledToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                MXRUserSettings.setSSLEnabled(isChecked);
            }
        });

        // Radio Error Checked Listener
        errorToggleButton = (ToggleButton) root.findViewById(R.id.error_toggleButton);
        errorToggleButton.setChecked(MXRUserSettings.getRadioAPIPlayerErrorEnabled());
        errorToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                MXRUserSettings.setRadioAPIPlayerErrorsEnabled(isChecked);
            }
        });

        // Toast Messages Checked Listener
        toastMessagingToggleButton = (ToggleButton) root.findViewById(R.id.toasts__enabled_button);
        toastMessagingToggleButton.setChecked(MXRUserSettings.getToastMessagingEnabled());
        toastMessagingToggleButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                MXRUserSettings.setToastMessagingEnabled(isChecked);
            }
        });

        // reset Button listener
        resetCustomAPI = (Button) root.findViewById(R.id.reset_custom_api);
        resetCustomAPI.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The custom root goes back to its placeholder and the prompt is re-armed.
                // onItemSelected is then called directly with slot 4, so the entry dialog opens
                // without a new spinner pick.
                MXRUserSettings.setCustomAPIString("Custom Root API");
                MXRUserSettings.setPromptCustomAPI(true);
                onItemSelected(apiSpinner, apiSpinner.getSelectedView(), 4, 4);
            }
        });


        return root;
    }


    private void calculateVolleyDiskCacheSize() {
        // The size is shown only when the cache is an MXRDiskBasedCache; otherwise the label keeps
        // its layout text.
        if (volleyCacheSizeTV != null && volleyCache instanceof MXRDiskBasedCache) {
            MXRDiskBasedCache dbc = (MXRDiskBasedCache)volleyCache;
            volleyCacheSizeTV.setText("Volley Cache Size (bytes): " + Long.toString(dbc.getCacheSize()));
        }
    }

    private void setDeviceId() {
        // The session cookie string is shown as the device id, with a fixed message when none can
        // be read.
        String deviceId = NetUtility.getSessionCookies();
        if (deviceId == null) {
            deviceId = "Unable to read cookie";
        }
        deviceIdTV.setText(deviceId);
    }

    @Override
    public void onClick(View view) {
        // Only the clear-cache button is routed here; the other buttons have their own listeners.
        if(view.getId() == R.id.clear_cache_button) {
            volleyCache.clear();
            // The size is recomputed after clearing so the label shows the new figure.
            calculateVolleyDiskCacheSize();
            MXRDialog.showAlertDialog(getActivity(), "Volley Request Cache Cleared!", "Take two and call me in the morning.");
        }
    }


    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long l) {

        // Both spinners share this listener, so the view id decides which setting is written.
        if (adapterView.getId() == R.id.api_root_spinner) {
            if (pos == 4) {
                // The custom API index is stored once a valid custom root has been entered.

            } else {
                MXRUserSettings.putIndexForAPIRoot(pos);
            }

            // The root index is written for every position, except 4 while the prompt is due: its
            // Ok handler writes it once a valid root has been entered.
            if ((pos == 4 && MXRUserSettings.getPromptCustomAPI()) || true == MXRAppConfig.getInstance().writeIndexForAPIRoot(getActivity(), pos)) {
                // Slot 4 with the prompt due opens the entry dialog. Any other slot has already
                // been written above; for example, picking 2 stores 2 and, if writeIndexForAPIRoot
                // returns true, reselects 2, otherwise shows "Unable to set API root.".
                if (pos == 4 && MXRUserSettings.getPromptCustomAPI()) {
                    AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

                    alert.setTitle("Custom API Root");
                    alert.setMessage("Set your custom API root here.");

                    // Set an EditText view to get user input
                    final EditText input = new EditText(getActivity());
                    alert.setView(input);

                    alert.setPositiveButton("Ok", new           DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // A valid entry is saved as the custom root, written as index 4 to
                            // both stores, selected and confirmed with a toast. The prompt flag is
                            // then cleared, so a later pick of slot 4 skips the dialog.
                            String newAPIString = input.getText().toString();
                            if (newAPIString != null && isValidURL(newAPIString)) {
                                MXRConstants restGlobals = new MXRConstants();
                                restGlobals.setCustomAPI(newAPIString);
                                MXRUserSettings.putIndexForAPIRoot(4);
                                MXRAppConfig.writeIndexForAPIRoot(getActivity(), 4);
                                apiSpinner.setSelection(4);
                                Toast.makeText(getActivity(), "API Root set to " + newAPIString, Toast.LENGTH_LONG).show();
                                MXRUserSettings.setPromptCustomAPI(false);
                            } else {
                                // Input that is not a valid URL is reported and the spinner moves
                                // back to slot 0.
                                MXRDialog.showAlertDialog(getActivity(), "Not Valid URL", newAPIString + " is not a valid URL");
                                apiSpinner.setSelection(0);
                            }
                        }
                    });

                    alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Cancel only moves the spinner to slot 0 and names MXR_API_ROOTS[0]
                            // in the toast.
                            apiSpinner.setSelection(0);
                            Toast.makeText(getActivity(), "API Root set to " + MXRConstants.MXR_API_ROOTS[0], Toast.LENGTH_LONG).show();
                        }
                    });

                    alert.show();
                } else {
                    apiSpinner.setSelection(pos);
                }

            } else {
                MXRDialog.showAlertDialog(getActivity(), "Error", "Unable to set API root.");
            }
        } else if (adapterView.getId() == R.id.radio_api_selection_spinner) {
            // The error-test position is stored first, and the spinner is only reselected when the
            // store reports success.
            if (true == MXRUserSettings.setIndexForAPIErrorTest(pos)) {
                radioAPIErrorSpinner.setSelection(pos);
            } else {
                MXRDialog.showAlertDialog(getActivity(), "Error", "Unable to set test API root.");
            }
        }
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
        // Only logs; no setting changes when nothing is selected.
        L.d("ONS");
    }

    /**
     * Uses two checks. new URL rejects text without a known protocol, such as a bare host name.
     * toURI then rejects text the URL parser accepted but URI syntax forbids, such as a scheme
     * followed by a host containing a space.
     */
    public boolean isValidURL(String url) {
        URL u = null;
        boolean returnVal = false;

        try {
            u = new URL(url);
        } catch (MalformedURLException e) {
            return returnVal;
        }

        try {
            u.toURI(); 
            returnVal = true;
        } catch (URISyntaxException e) {
        }

        return returnVal;
    }

    /**
     * Makes the base class call showAds for this screen in onActivityCreated.
     */
    @Override public boolean hasAds() {
        return true;
    }

}
