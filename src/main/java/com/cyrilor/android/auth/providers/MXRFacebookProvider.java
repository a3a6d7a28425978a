/*
 * Signs users in through the Facebook SDK session API and reports the access token and its
 * expiration, in epoch milliseconds, to the listener. Login and restore first try a session the
 * SDK can reopen from its own cache, then a token the caller cached; only login falls back to an
 * interactive read-permission request. Each asynchronous open gets a new status callback from
 * getCallback, which turns a final opened or closed state into one listener call and then detaches
 * itself. The host activity must forward its lifecycle and activity results so the SDK can finish
 * its login screen and keep session state.
 */
package com.cyrilor.android.auth.providers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.android.myxer.core.utils.L;
import com.facebook.AccessToken;
import com.facebook.Session;
import com.facebook.SessionDefaultAudience;
import com.facebook.SessionLoginBehavior;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.widget.FacebookDialog;
import com.cyrilor.android.api.models.MXRAppConfig;

import java.util.Arrays;
import java.util.Date;

public class MXRFacebookProvider extends MXRBaseProvider {

    /**
     * Keeps SDK session state in step with the host activity; its own status callback only logs,
     * while the listener is driven by the callbacks from getCallback.
     */
    private UiLifecycleHelper mLifecycleHelper;

    public MXRFacebookProvider(Activity activity) {
        super(activity);

        mLifecycleHelper = new UiLifecycleHelper(
                activity,
                new Session.StatusCallback() {
                    @Override
                    public void call(Session session,
                            SessionState state, Exception exception) {
                        if (state.isOpened()) {
                            L.d("Logged in...");
                        } else if (state.isClosed()) {
                            L.d("Logged out...");
                        } else {
                            L.d("state: " + state.toString());
                        }
                    }
                });
    }

    @Override
    public void login(String username, String password) {
        throw new AssertionError("login with email/pass should not be used for this provider");
    }

    @Override
    public void login(String accessToken, long expTime) {
        // The cache is only tried when an active session exists, because of the short-circuit; on
        // success the token is reported at once without any UI.
        if (Session.getActiveSession() != null && Session.openActiveSessionFromCache(activity) != null) {
            Session session = Session.getActiveSession();
            listener.onSessionStarted(session.getAccessToken(), session.getExpirationDate().getTime());
        } else {
            Session.StatusCallback callback = getCallback(activity);
            // The caller's token is used only when there is no active session, the token is
            // non-null and the expiration is non-zero; unlike restore, an empty string is not
            // excluded here.
            if (Session.getActiveSession() == null && accessToken != null && expTime != 0L) {
                // expTime is epoch milliseconds, the same unit reported back through
                // getExpirationDate().getTime().
                Date expirationDate = new Date(expTime);
                // Only the token string and expiration are carried; the permission lists and token
                // source are left null.
                AccessToken accessTokenObj = AccessToken.createFromExistingAccessToken(accessToken, expirationDate, null, null, null);
                Session.openActiveSessionWithAccessToken(activity, accessTokenObj, callback);
            } else {
                Session session = Session.getActiveSession();
                // if the session doesn't exists
                // (or has not been successfully opened), a
                // new one is created
                if (session == null || session.getState().isClosed()) {
                    // A missing or closed session is replaced by a new one bound to the app id
                    // from the app config, so a closed session is never reopened.
                    session = new Session.Builder(activity)
                            .setApplicationId(MXRAppConfig.getInstance().getFacebookAppId())
                            .build();
                    Session.setActiveSession(session);
                }

                if (!session.isOpened()) {
                    // An unopened session is opened for read with the callback, so the outcome
                    // reaches the listener through getCallback.
                    Session.OpenRequest request = new Session.OpenRequest(activity);
                    request.setDefaultAudience(SessionDefaultAudience.FRIENDS);
                    request.setPermissions(Arrays.asList("email", "user_birthday", "user_about_me", "user_website"));
                    // Tries the installed Facebook app first and falls back to a web dialog when
                    // that is not possible.
                    request.setLoginBehavior(SessionLoginBehavior.SSO_WITH_FALLBACK);
                    request.setCallback(callback);
                    session.openForRead(request);
                    // Set active again after opening so that onActivityResult, which forwards to
                    // the active session, delivers the login screen's result to this session.
                    Session.setActiveSession(session);
                } else {
                    // true allows the SDK to show login UI if it needs to; the result still
                    // arrives through the same callback.
                    Session.openActiveSession(
                            activity,
                            true,
                            callback);
                }
            }
        }
    }

    @Override
    public boolean restore(String username, String password) {
        // There is no username and password path for Facebook, so credential restore returns
        // false.
        return false;
    }

    @Override
    public void logout() {
        Session session = Session.getActiveSession();
        // Only an open session has token information to clear; the listener is told the session
        // ended whether or not one was open.
        if (session != null && session.isOpened()) {
            session.closeAndClearTokenInformation();
        }

        listener.onSessionEnded();
    }

    @Override
    public boolean restore(String cachedToken, long expirationDate) {
        // check the facebook session first
        if (Session.getActiveSession() != null && Session.openActiveSessionFromCache(activity) != null) {
            Session session = Session.getActiveSession();
            listener.onSessionStarted(session.getAccessToken(), session.getExpirationDate().getTime());
        } else {
            Session.StatusCallback callback = getCallback(activity);
            // Follows login's order but also rejects an empty token, and has no interactive
            // fallback: if neither cached source applies it returns false without calling the
            // listener.
            if (Session.getActiveSession() == null && cachedToken != null && cachedToken.length() > 0 && expirationDate != 0L) {
                Date expirationDateObj = new Date(expirationDate);
                AccessToken accessToken = AccessToken.createFromExistingAccessToken(cachedToken, expirationDateObj, null, null, null);
                Session.openActiveSessionWithAccessToken(activity, accessToken, callback);
            } else {
                return false;
            }
        }

        // true means either a session was reported or an open was started; on the token path the
        // outcome, possibly a failure, arrives later through the callback.
        return true;
    }

    /**
     * Get a callback for starting/ending session.
     * 
     * @param context Activity
     * @return Status callback object
     */
    private Session.StatusCallback getCallback(final Activity context) {
        // A new callback is built for each attempt, and it removes only itself from the session
        // once it reaches a final state.
        Session.StatusCallback statusCallback = new Session.StatusCallback() {
            @Override
            public void call(final Session session,
                    final SessionState state, final Exception exception) {
                // Prevents the callback function to throw an exception if the
                // user has already left the activity
                if (context.isFinishing()) {
                    return;
                }

                // If the session has been closed, notify the listener that the
                // session ended or failed to start.
                // Otherwise if the session is open, pass the access token and
                // expiration time to the listener
                if (state.equals(SessionState.CLOSED) ||
                        state.equals(SessionState.CLOSED_LOGIN_FAILED)) {
                    // Clears any cached token so that a later login or restore does not reopen
                    // this closed or failed session from the SDK cache.
                    session.closeAndClearTokenInformation();
                    // Detaching stops this callback from reporting again on later state changes of
                    // the same session.
                    session.removeCallback(this);
                    if (state.equals(SessionState.CLOSED_LOGIN_FAILED)) {
                        listener.onSessionStartFailed(exception);
                    } else {
                        listener.onSessionEnded();
                    }
                } else if (state.equals(SessionState.OPENED)) {
                    session.removeCallback(this);
                    listener.onSessionStarted(session.getAccessToken(), session.getExpirationDate().getTime());
                }
            }
        };
        return statusCallback;
    }

    @Override
    public MXRProviderType getType() {
        return MXRProviderType.FACEBOOK;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Lets the SDK restore session state that onSaveInstanceState saved into the bundle.
        mLifecycleHelper.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {

    }

    @Override
    public void onResume() {
        mLifecycleHelper.onResume();
    }

    @Override
    public void onPause() {
        mLifecycleHelper.onPause();
    }

    @Override
    public void onStop() {
        mLifecycleHelper.onStop();
    }

    @Override
    public void onDestroy() {
        mLifecycleHelper.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Dialog results are only logged; login outcomes reach the listener through the session's
        // status callback, not through this dialog callback.
        mLifecycleHelper.onActivityResult(requestCode, resultCode, data, new FacebookDialog.Callback() {

            @Override
            public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
                L.e("on error", error);
            }

            @Override
            public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
                L.d("on complete");

            }
        });
        // updating facebook session
        if (Session.getActiveSession() != null) {
            Session.getActiveSession().onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saves session state into outState so onCreate can restore it after the activity is
        // recreated.
        mLifecycleHelper.onSaveInstanceState(outState);
    }

}
