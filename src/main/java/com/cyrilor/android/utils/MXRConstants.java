/*
 * Builds the API root list and the two token arrays once, on first use of the class, from
 * resources and the saved custom root; setCustomAPI changes the custom slot and saves it.
 */
package com.cyrilor.android.utils;

import android.content.res.Resources;

import com.cyrilor.android.MXRApplication;
import com.cyrilor.android.R;

/**
 * The API roots (0-3 from resources, 4 the custom one) and the Twitter consumer keys of each root.
 */
public class MXRConstants {

    public static final String[] MXR_API_ROOTS;
    public static final String[] MXR_TWITTER_TOKENS;
    public static final String[] MXR_TWITTER_SECRETS;

    static {
        // The application context must exist before this class is first touched.
        Resources r = MXRApplication.getAppContext().getResources();
        String[] roots = r.getStringArray(R.array.mxr_api_roots);
        MXR_API_ROOTS = new String[roots.length + 1];
        System.arraycopy(roots, 0, MXR_API_ROOTS, 0, roots.length);
        // The saved custom root is appended after the resource roots.
        MXR_API_ROOTS[roots.length] = MXRUserSettings.getCustomAPIString();
        MXR_TWITTER_TOKENS = r.getStringArray(R.array.mxr_twitter_tokens);
        MXR_TWITTER_SECRETS = r.getStringArray(R.array.mxr_twitter_secrets);
    }

    /** The fake radio errors of the diagnostics screen, by the index MXRApiController.getSong reads. */
    public enum eRadioTestErrors {
        /**
         * Indexes are ordinals, so new values belong at the end.
         */
        NONE, NO_MORE_SONGS, RUN_OUT_OF_SONGS, NOT_IN_REGION, SKIP_LIMIT_EXCEEDED, SERVER_ERROR, PARSE_ERROR,
        TIMEOUT_ERROR, NETWORK_ERROR, INTERNAL_SERVER_ERROR
    }

    public void setCustomAPI(String root) {
        // Changes the shared array for this run and saves the value for the next class load.
        MXR_API_ROOTS[4] = root;
        MXRUserSettings.setCustomAPIString(root);
    }
}
