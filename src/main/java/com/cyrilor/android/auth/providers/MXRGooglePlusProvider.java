/*
 * Signs users in with a Google Play services PlusClient and reports an OAuth access token, fetched
 * after each successful connection, to the listener. login and restore connect the client; a
 * failed connection is kept in mConnectionResult so the next login can start its resolution
 * screen, and the result of that screen either reconnects or reports failure. onConnected is the
 * only place that reports a started session: it fetches the token on a background task and reports
 * it on the main thread with an expiration of -1. The host activity must forward onCreate,
 * onStart, onStop and onActivityResult, since these create, connect, disconnect and resume the
 * client.
 */
package com.cyrilor.android.auth.providers;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.android.myxer.core.utils.L;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.plus.PlusClient;
import com.cyrilor.android.R;
import com.cyrilor.android.utils.MXRDialog;

import java.io.IOException;

public class MXRGooglePlusProvider extends MXRBaseProvider implements GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener {

    /**
     * Created by onCreate, or lazily by onStart, login or restore, and set to null on logout, so
     * those methods check for it or recreate it first.
     */
    private PlusClient mPlusClient;

    /**
     * Last connection failure; it is cleared only after a successful resolution or when starting a
     * resolution fails.
     */
    private ConnectionResult mConnectionResult;

    /**
     * Request code that ties a resolution screen's result back to onActivityResult.
     */
    private static final int REQUEST_CODE_RESOLVE_ERR = 291;

    /**
     * True from a user-started login until onConnected; while it is set, connection failures may
     * show resolution or update UI, and otherwise they are only reported.
     */
    private boolean mIsLoggingIn = false;

    public MXRGooglePlusProvider(Activity activity) {
        super(activity);
    }

    @Override
    public void login(String username, String password) {
        throw new AssertionError("login with email/pass should not be used for this provider");
    }

    @Override
    public void login(String cachedToken, long tokenExpiration) {
        if (mPlusClient == null) {
            createPlusClient();
        }
        // If the client is already connected, login does nothing and the listener is not called.
        if (!mPlusClient.isConnected()) {
            // With no stored failure, or one without a resolution, a plain connect is tried and
            // marked as user-started.
            if (mConnectionResult == null || !mConnectionResult.hasResolution()) {
                mIsLoggingIn = true;
                mPlusClient.connect();
            } else {
                try {
                    // Resolves the failure stored by onConnectionFailed. The outcome returns in
                    // onActivityResult. A stored failure with no resolution connects again above.
                    mConnectionResult.startResolutionForResult(activity, REQUEST_CODE_RESOLVE_ERR);
                } catch (IntentSender.SendIntentException e) {
                    // If the resolution screen cannot be launched, the stored result is dropped
                    // and a plain connect is tried; a new failure is stored again by
                    // onConnectionFailed.
                    mConnectionResult = null;
                    mPlusClient.connect();
                }
            }
        }
    }

    @Override
    public void logout() {
        // Only a connected client is signed out; otherwise nothing happens and the listener is not
        // told that the session ended.
        if (mPlusClient != null && mPlusClient.isConnected()) {
            mPlusClient.clearDefaultAccount();
            mPlusClient.disconnect();
            // Dropping the client forces the next login, restore or onStart to build a new one.
            mPlusClient = null;
            listener.onSessionEnded();
        }
    }

    @Override
    public boolean restore(String accessToken, long expirationDate) {
        boolean result = false;
        // The cached token is never sent anywhere and only gates the attempt: a non-empty token
        // with a non-zero expiration starts a connect and returns true, and the outcome comes
        // later through onConnected or onConnectionFailed.
        if (!TextUtils.isEmpty(accessToken) && expirationDate != 0L) {
            result = true;
            if (mPlusClient == null) {
                createPlusClient();
            }
            // mIsLoggingIn is not set here, so a failure during restore is reported without
            // resolution UI.
            mPlusClient.connect();
        }
        return result;
    }

    @Override
    public boolean restore(String username, String password) {
        return false;
    }

    private void createPlusClient() {
        // These are the same two scopes that getToken requests the access token for.
        mPlusClient = new PlusClient.Builder(activity, this, this).setScopes("https://www.googleapis.com/auth/plus.login",
                "https://www.googleapis.com/auth/userinfo.email").build();
    }

    /**
     * GoogleAuthUtil.getToken blocks, so this must run off the main thread. It returns null on
     * network, consent or auth errors, and the listener is then told the session start failed.
     */
    private String getToken() {
        String token = null;
        try {
            // The oauth2: prefix followed by space-separated scope URLs asks GoogleAuthUtil for an
            // OAuth2 access token that covers both scopes.
            String scopes = "oauth2:https://www.googleapis.com/auth/plus.login https://www.googleapis.com/auth/userinfo.email";
            // Uses the account the client connected with, so this can only succeed after
            // onConnected.
            token = GoogleAuthUtil.getToken(activity, mPlusClient.getAccountName(), scopes);
        } catch (IOException transientEx) {
            // network or server error, the call is expected to succeed if you
            // try again later.
            L.e(transientEx.toString());
        } catch (UserRecoverableAuthException e) {
            // the user has not yet granted permission to the requested scopes
            token = null;
            L.e(e.toString());
        } catch (GoogleAuthException authEx) {
            // The call is not ever expected to succeed
            // You should not retry this request.
            L.e(authEx.toString());
        } catch (Exception e) {
            // Any other exception is rethrown unchecked from the background task instead of
            // becoming a null token.
            throw new RuntimeException(e);
        }
        return token;
    }

    private long getTokenExpiration() {
        // The token's expiration is not looked up; the listener receives -1 as its expiration.
        return -1;
    }

    @Override
    public MXRProviderType getType() {
        return MXRProviderType.GPLUS;
    }

    @Override
    public void onConnected(Bundle bundle) {
        // A successful connect ends the user-started login, so later failures no longer show
        // resolution UI.
        mIsLoggingIn = false;
        mPlusClient.getAccountName();

        // The token is fetched in doInBackground and onPostExecute calls the listener on the main
        // thread; every successful connect, including the automatic one from onStart, ends here
        // and reports a session.
        AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {
            protected String doInBackground(Void... params) {
                return getToken();
            }

            @Override
            protected void onPostExecute(String token) {
                if (token == null) {
                    // The listener gets no exception, because getToken only logs it.
                    listener.onSessionStartFailed(null);
                } else {
                    listener.onSessionStarted(token, getTokenExpiration());
                }
            }

        };
        task.execute();
    }

    @Override
    public void onDisconnected() {
        L.d("disconnected");
        Toast.makeText(activity, "Disconnected", Toast.LENGTH_SHORT).show();
        listener.onSessionEnded();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        L.e("connection failed: " + result);
        // Only a user-started login shows resolution or update UI; connects from onStart or
        // restore just report failure.
        if (mIsLoggingIn) {
            if (result.hasResolution()) {
                try {
                    // The resolution screen's outcome returns through onActivityResult with this
                    // request code, and the listener is not called yet.
                    result.startResolutionForResult(activity, REQUEST_CODE_RESOLVE_ERR);
                } catch (IntentSender.SendIntentException e) {
                    // There was an error with the resolution intent. Try again.
                    mPlusClient.connect();
                }
            } else {
                switch (result.getErrorCode()) {
                    case ConnectionResult.SERVICE_MISSING:
                    case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
                        // Offers to open the Play Store page for Google Play services; the failure
                        // is reported at once, without waiting for the dialog.
                        MXRDialog.showConfirmDialog(activity, R.string.error, R.string.google_play_services_update, R.string.ok, R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.google.android.gms")));
                                        dialog.dismiss();
                                    }
                                });
                        listener.onSessionStartFailed(null);
                        break;
                    default:
                        listener.onSessionStartFailed(null);
                        break;
                }
            }
        } else {
            listener.onSessionStartFailed(null);
        }
        // Stored in every case, so the next login starts this result's resolution, if it has one,
        // instead of a plain connect.
        mConnectionResult = result;
    }

    @Override
    public void onCreate(Bundle bundle) {
        // Creates the client that onStart then connects; any existing client is replaced.
        createPlusClient();
    }

    @Override
    public void onStart() {
        if (mPlusClient == null) {
            createPlusClient();
        }
        // Connects on every start: success reaches onConnected, which fetches and reports a token
        // even without a login call, and failure reports a session start failure.
        mPlusClient.connect();
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onStop() {
        if (mPlusClient != null) {
            // Disconnects but keeps the client, so the next onStart can connect it again.
            mPlusClient.disconnect();
        }
    }

    @Override
    public void onDestroy() {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_RESOLVE_ERR) {
            if (resultCode == Activity.RESULT_OK) {
                // Once the user has resolved the failure, the stored result no longer applies, and
                // a new connect follows.
                mConnectionResult = null;
                mPlusClient.connect();
            } else {
                L.e("on activity result error");
                // A cancelled or failed resolution ends the login attempt as a failure.
                listener.onSessionStartFailed(null);
            }
        } else {
            L.d("Result code from unknown request code: " + Integer.toString(resultCode));
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

    }

}
