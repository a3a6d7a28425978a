/*
 * Keeps a single app-wide login session on top of pluggable session providers chosen by
 * MXRProviderType. Credentials live in two places: email logins in MXRUserSettings, and token
 * logins plus the last provider name in private SharedPreferences. login and restore pick a
 * provider, attach a fresh SPListener and hand it the saved credentials. The listener's callbacks
 * then persist the results, call MXRApiController, post bus events and clear the loggingIn flag.
 * Activity lifecycle calls are forwarded to whichever provider is current.
 */
package com.cyrilor.android.auth;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.cyrilor.android.analytics.MXRGoogleAnalyticsMgr;
import com.cyrilor.android.api.MXRApiController;
import com.cyrilor.android.api.models.MXRProfile;
import com.cyrilor.android.auth.providers.IMXRSessionProvider;
import com.cyrilor.android.auth.providers.IMXRSessionProviderListener;
import com.cyrilor.android.auth.providers.MXRProviderFactory;
import com.cyrilor.android.auth.providers.MXRProviderType;
import com.cyrilor.android.events.AuthenticationFailedEvent;
import com.cyrilor.android.events.UserLoggedOutEvent;
import com.cyrilor.android.utils.BusProvider;
import com.cyrilor.android.utils.MXRUserSettings;

/**
 * Class to manage logins and session states It is a wrapper around the
 * provider-specific implementations to allow a consistent programming model.
 */
public class MXRLoginSessionManager {
    private static final String PREFS_NAME = "Cyrilor";
    /**
     * Guards only the creation of the singleton; the instance methods synchronize on the instance
     * itself.
     */
    private static final Object LOCK = new Object();
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_TOKEN_EXPIRES = "token_expires";
    private static final String KEY_LOGIN_PROVIDER = "login_provider";

    private Activity mParentActivity;

    private IMXRSessionProvider mProvider;

    /**
     * onDestroy clears this, so the next getInstance call builds a new manager around whatever
     * Activity it is given.
     */
    private static MXRLoginSessionManager sInstance;

    private MXRProfile currentUser;

    /**
     * login sets this. Every SPListener callback resets it, as do setLoggingIn and a null provider
     * from the factory. While it is true, further login calls return at once.
     */
    private boolean loggingIn = false;

    private MXRLoginSessionManager(Activity androidActivity) {
        mParentActivity = androidActivity;
    }

    /**
     * Returns the current valid instance of the login session manager.
     */
    public static MXRLoginSessionManager getInstance(Activity androidActivity) {
        synchronized (LOCK) {
            // The Activity argument is used only when no instance exists; later callers get the
            // manager bound to the first Activity until onDestroy runs.
            if(sInstance == null) {
                sInstance = new MXRLoginSessionManager(androidActivity);
            }
            return sInstance;
        }
    }

    /**
     * Clears the on-disk and in-memory user facts and associated request
     * authentication credentials.
     */
    public static void clearUserProfileAndCredentials() {
        // Does nothing when no manager has been created yet.
        if(sInstance != null) {
            sInstance.setProfile(null);
            sInstance.clearSavedCredentials();
        }
    }

    /**
     * Restore a customer session from whatever credentials are saved,
     * if any.
     *
     * @return False if there are no saved credentials to restore or the
     *         provider could not restore them, true if successful.
     */
    public boolean restore() {
        // getProvider returns the cached provider or rebuilds one from the saved provider name,
        // which is why restore takes no arguments.
        mProvider = getProvider();
        if(mProvider != null) {
            mProvider.setSessionProviderListener(new SPListener(mParentActivity, mProvider.getType()));

            boolean result = false;
            SharedPreferences prefs = mParentActivity.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);

            // Email sessions restore from the last attempted email and password, and both must be
            // non-empty. Other providers need both the token key and the expiry key present in
            // preferences.
            if (mProvider.getType() == MXRProviderType.EMAIL) {

                String email = MXRUserSettings.getLastAttemptedEmailLogin();
                String password = MXRUserSettings.getLastAttemptedEmailPassword();

                if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(password)) {
                    result = mProvider.restore(email, password);

                }

            } else {

                if (prefs.contains(KEY_ACCESS_TOKEN)
                        && prefs.contains(KEY_TOKEN_EXPIRES)) {
                    String token = prefs.getString(KEY_ACCESS_TOKEN, null);
                    long expires = prefs.getLong(KEY_TOKEN_EXPIRES, 0L);
                    result = mProvider.restore(token, expires);

                }
            }
            // else leave result = false;
            return result;
        }else{
            return false;
        }
    }

    /**
     * Clear the current login session credentials from the device. This does
     * not trigger a logout from the remote server, it simply removes the on
     * disk data the credentials were loaded from.
     */
    private void clearSavedCredentials() {
        SharedPreferences prefs = mParentActivity.getSharedPreferences(
                PREFS_NAME, Activity.MODE_PRIVATE);
        // The login provider key is kept, so a later restore still picks the same provider type
        // even though its token is gone.
        prefs.edit().remove(KEY_ACCESS_TOKEN).remove(KEY_TOKEN_EXPIRES)
                .commit();
    }

    /**
     * Get the current session provider in use, if any. This will return the
     * last provider used.
     *
     * @return The current session provider, or null if none has been identified
     *         yet.
     */
    private IMXRSessionProvider getProvider() {
        if(mProvider != null) {
            return mProvider;
        }

        SharedPreferences prefs = mParentActivity.getSharedPreferences(
                PREFS_NAME, Activity.MODE_PRIVATE);
        // A missing name is read as an empty string and passed to MXRProviderType.fromString;
        // callers check the factory's result for null.
        String loginProviderName = prefs.getString(KEY_LOGIN_PROVIDER, "");
        MXRProviderType type = MXRProviderType.fromString(loginProviderName);
        mProvider = MXRProviderFactory.getProvider(mParentActivity, type);

        return mProvider;
    }

    /**
     * Login with the given type of provider.
     */
    public synchronized void login(MXRProviderType type) {
        // Repeated calls while a login is pending are dropped. The listener callbacks clear the
        // flag; this method does not.
        if (loggingIn) return;
        loggingIn = true;
        IMXRSessionProvider provider = MXRProviderFactory.getProvider(mParentActivity, type);
        if (provider != null) {
            // Replaces any cached provider, so later lifecycle calls, logout and restore all go to
            // the provider chosen here.
            mProvider = provider;
            MXRGoogleAnalyticsMgr.getInstance().logEvent(MXRGoogleAnalyticsMgr.MXR_GA_AUTHENTICATION, "Login Type", provider.getType().toString(), 0);

            provider.setSessionProviderListener(new SPListener(mParentActivity, provider.getType()));

            SharedPreferences prefs = mParentActivity.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);

            if (type == MXRProviderType.EMAIL) {

                String email = MXRUserSettings.getLastAttemptedEmailLogin();
                String password = MXRUserSettings.getLastAttemptedEmailPassword();
                provider.login(email, password);

            } else {

                // Token providers get the saved token and expiry even when they are absent, in
                // which case they arrive as null and 0.
                String token = prefs.getString(KEY_ACCESS_TOKEN, null);
                long expires = prefs.getLong(KEY_TOKEN_EXPIRES, 0L);
                provider.login(token, expires);

            }
        } else {
            loggingIn = false;
        }
    }

    /**
     * Log out of the current session
     */
    public synchronized void logout() {
        IMXRSessionProvider provider = getProvider();
        if (provider != null) {
            MXRGoogleAnalyticsMgr.getInstance().logEvent(MXRGoogleAnalyticsMgr.MXR_GA_AUTHENTICATION, "Logout Type", provider.getType().toString(), 0);
            // A new listener is attached before logging out, so onSessionEnded or
            // onSessionEndFailed reaches this manager even if no login ran on this instance.
            provider.setSessionProviderListener(new SPListener(mParentActivity, provider.getType()));
            MXRApiController.getInstance().logout();
            provider.logout();
        }
    }

    /**
     * Get the current user's profile
     */
    public synchronized MXRProfile getProfile() {
        return currentUser;
    }

    /**
     * Set the current user's profile.
     */
    public synchronized void setProfile(MXRProfile user) {
        currentUser = user;
    }

    public void onCreate(Bundle bundle) {
        if (mProvider != null) mProvider.onCreate(bundle);
    }

    public void onStart() {
        if (mProvider != null) mProvider.onStart();
    }

    public void onResume() {
        if (mProvider != null) mProvider.onResume();
    }

    public void onPause() {
        if (mProvider != null) mProvider.onPause();
    }

    public void onStop() {
        if (mProvider != null) mProvider.onStop();
    }

    public void onDestroy() {
        if (mProvider != null) {
            mProvider.onDestroy();
        }
        // Dropping the singleton makes the next getInstance bind to a fresh Activity instead of
        // this destroyed one.
        sInstance = null;
    }

    public void onSaveInstanceState(Bundle outState) {
        if (mProvider != null) mProvider.onSaveInstanceState(outState);
    }

    public void onActivityResult(int request, int result, Intent data) {
        if (mProvider != null) mProvider.onActivityResult(request, result, data);
    }

    /**
     * A non-static inner class: its callbacks write the enclosing manager's currentUser and
     * loggingIn. Each listener keeps the provider type it was made for, so it stores the right
     * provider name.
     */
    class SPListener implements IMXRSessionProviderListener {

        private Activity context;
        private MXRProviderType type;

        /**
         * Constructor for a session provider listener
         */
        public SPListener(Activity context, MXRProviderType type) {
            this.context = context;
            this.type = type;
        }

        @Override
        public void onSessionStarted(String accessToken, long expires) {
            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
            try {
                // The provider name, token and expiry are written together in one committed edit.
                // Any exception from the write is discarded, and the API login still goes ahead.
                prefs.edit().putString(KEY_LOGIN_PROVIDER, type.toString())
                        .putString(KEY_ACCESS_TOKEN, accessToken)
                        .putLong(KEY_TOKEN_EXPIRES, expires).commit();
            } catch (Exception e) {
            }
            //send the token to the API server
            MXRApiController.getInstance().login(mParentActivity, type, accessToken);
            loggingIn = false;
        }

        @Override
        public void onSessionStarted(String email, String password) {

            SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
            try {
                // Only the provider name goes to preferences; the password is kept in
                // MXRUserSettings, which restore reads back.
                prefs.edit().putString(KEY_LOGIN_PROVIDER, type.toString()).commit();

            } catch (Exception e) {
            }



            MXRUserSettings.setLastAttemptedEmailPassword(password);

            MXRApiController.getInstance().login(mParentActivity, type, email, password);

            loggingIn = false;
        }

        @Override
        public void onSessionEnded() {
            //clear cached user
            MXRLoginSessionManager.this.currentUser = null;

            // Blanking the stored password makes a later email restore fail its non-empty check,
            // so the session is not brought back.
            MXRUserSettings.setLastAttemptedEmailPassword("");

            // clear saved credentials
            try {
                SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Activity.MODE_PRIVATE);
                prefs.edit().remove(KEY_ACCESS_TOKEN).remove(KEY_TOKEN_EXPIRES).commit();
            } catch (Exception e) {
            }

            BusProvider.getInstance().post(new UserLoggedOutEvent());
            loggingIn = false;
        }

        @Override
        public void onSessionStartFailed(Exception e) {
            // Falls back to "Unknown error" when the exception or its message is null. Analytics
            // is logged only when the exception is non-null.
            String errorMsg = "Unknown error";
            if (e != null) {
                MXRGoogleAnalyticsMgr.getInstance().logEvent(MXRGoogleAnalyticsMgr.MXR_GA_AUTHENTICATION, "onSessionStartFailed", e.getMessage(), 0);
                if (e.getMessage() != null) {
                    errorMsg = e.getMessage();
                }
            }
            BusProvider.getInstance().post(new AuthenticationFailedEvent(errorMsg, false));
            loggingIn = false;
        }

        @Override
        public void onSessionEndFailed(Exception e) {
            if (e != null) {
                MXRGoogleAnalyticsMgr.getInstance().logEvent(MXRGoogleAnalyticsMgr.MXR_GA_AUTHENTICATION, "onSessionEndFailed", e.getMessage(), 0);
            }
            MXRUserSettings.setLastAttemptedEmailPassword("");
            BusProvider.getInstance().post(new AuthenticationFailedEvent(false));
            loggingIn = false;
        }

        @Override
        public void onLoginCancelled() {
            // the user cancelled the login
            BusProvider.getInstance().post(new AuthenticationFailedEvent(true));
            loggingIn = false;
        }
    }

    /**
     * Sets the guard that login checks directly; leaving it true blocks every later login call
     * until some callback resets it.
     */
    public void setLoggingIn(final boolean isLoggingIn){
        loggingIn = isLoggingIn;
    }
}
