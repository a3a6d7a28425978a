/*
 * Maps a provider type to a new provider bound to the given activity, building a fresh instance on
 * each call. A null activity or type returns null, as does any constant the switch does not list.
 */
package com.cyrilor.android.auth.providers;

import android.app.Activity;

public class MXRProviderFactory {

    public static IMXRSessionProvider getProvider(Activity activity, MXRProviderType type) {
        if (activity == null || type == null) {
            return null;
        }

        switch (type) {
            case FACEBOOK:
                return new MXRFacebookProvider(activity);

            case GPLUS:
                return new MXRGooglePlusProvider(activity);

            case EMAIL:
                return new MXREmailProvider(activity);

            case TWITTER:
                return new MXRTwitterProvider(activity);

            default:
                assert (false);
        }

        return null;
    }
}
