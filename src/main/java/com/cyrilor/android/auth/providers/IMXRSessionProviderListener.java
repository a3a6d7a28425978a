/*
 * Callbacks through which a provider reports that a session started, ended, failed or was
 * cancelled; a start carries either a token with its expiration or credentials.
 */
package com.cyrilor.android.auth.providers;

public interface IMXRSessionProviderListener {
    public void onSessionStarted(String accesstoken, long tokenExpiration);

    public void onSessionStarted(String username, String password);

    public void onSessionEnded();

    public void onSessionEndFailed(Exception e);

    public void onSessionStartFailed(Exception e);

    public void onLoginCancelled();

}
