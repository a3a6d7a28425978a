/*
 * Holds the host activity and the listener that provider subclasses use; the listener must be set
 * before login, restore or logout, since subclasses call it without a null check.
 */
package com.cyrilor.android.auth.providers;

import android.app.Activity;

public abstract class MXRBaseProvider implements IMXRSessionProvider {

    protected Activity activity;

    protected IMXRSessionProviderListener listener;

    public MXRBaseProvider(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void setSessionProviderListener(IMXRSessionProviderListener listener) {
        this.listener = listener;
    }

}
