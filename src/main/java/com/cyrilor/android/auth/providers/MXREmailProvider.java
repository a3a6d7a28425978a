/*
 * Reports all session changes to the listener inherited from MXRBaseProvider: login opens the
 * e-mail dialog, restore with an address and password starts a session at once, and logout ends
 * it. Token-based login and restore do not apply to this provider. The lifecycle and
 * activity-result hooks do nothing.
 */
package com.cyrilor.android.auth.providers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cyrilor.android.widgets.MXREmailLoginDialog;

/**
 * E-mail sign-in: the dialog takes the address and password (or creates the account) and hands them to the
 * listener, which logs in through MXRApiController; a saved address and password restore the session without it.
 */
public class MXREmailProvider extends MXRBaseProvider {

    public MXREmailProvider(Activity activity) {
        super(activity);
    }

    @Override
    public void login(String email, String password) {
        new MXREmailLoginDialog(activity, listener).show();
    }

    @Override
    public void login(String cachedToken, long tokenExpiration) {
        // Token login is not supported by this provider; calling it raises AssertionError.
        throw new AssertionError("login with a token should not be used for this provider");
    }

    @Override
    public void logout() {
        listener.onSessionEnded();
    }

    @Override
    public boolean restore(String cachedToken, long expirationDate) {
        // Reports that no session was restored from a token.
        return false;
    }

    @Override
    public boolean restore(String email, String password) {
        // Nothing is checked here: the listener receives the saved address and password, and true
        // reports the session as restored.
        listener.onSessionStarted(email, password);
        return true;
    }

    @Override
    public MXRProviderType getType() {
        return MXRProviderType.EMAIL;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
    }

    @Override
    public void onStart() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onStop() {
    }

    @Override
    public void onDestroy() {
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }
}
