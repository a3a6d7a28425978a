/*
 * Defines what every login provider offers: callers attach a listener, then start, restore or end
 * a session, and forward the host activity's lifecycle calls and activity results so the provider
 * can run its own sign-in screens. Login and logout report only through the listener, while
 * restore also returns whether it could proceed.
 */
package com.cyrilor.android.auth.providers;

import android.content.Intent;
import android.os.Bundle;

public interface IMXRSessionProvider {
    public void setSessionProviderListener(IMXRSessionProviderListener listener);

    public void login(String username, String password);

    public void login(String cachedToken, long tokenExpiration);

    public void logout();

    public boolean restore(String cachedToken, long expirationDate);

    public boolean restore(String username, String password);

    public void onCreate(Bundle savedInstanceState);

    public void onStart();

    public void onResume();

    public void onPause();

    public void onStop();

    public void onDestroy();

    public void onActivityResult(int requestCode, int resultCode, Intent data);

    public void onSaveInstanceState(Bundle outState);

    public MXRProviderType getType();
}
