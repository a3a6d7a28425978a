/*
 * Signs users in to Twitter with twitter4j's OAuth 1.0a flow and reports a serialized token and
 * secret, always with expiration 0. login first accepts a cached serialized token; otherwise it
 * fetches a request token off the main thread and opens a web view at that token's authentication
 * URL. An OAuth verifier event then completes the flow in onOAuthVerifierReceived, which exchanges
 * the request token stored by login for an access token.
 */
package com.cyrilor.android.auth.providers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.android.myxer.core.utils.L;
import com.google.gson.JsonSyntaxException;
import com.cyrilor.android.MXROAuthWebViewActivity;
import com.cyrilor.android.api.models.MXRAppConfig;
import com.cyrilor.android.auth.MXRLoginSessionManager;
import com.cyrilor.android.auth.SerializableTwitterLoginParams;
import com.cyrilor.android.events.OAuthVerifierReceivedEvent;
import com.cyrilor.android.utils.BusProvider;
import com.cyrilor.android.utils.MXRConstants;
import com.squareup.otto.Subscribe;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Registers on the bus when the web view login starts so it receives the OAuth verifier event,
 * and unregisters when that event arrives.
 */
public class MXRTwitterProvider extends MXRBaseProvider {

    /**
     * Written by login's worker thread and read by onOAuthVerifierReceived's worker thread, which
     * exchanges it for the access token.
     */
    private RequestToken pendingRequestToken;

    private Twitter twitter;

    public MXRTwitterProvider(Activity activity) {
        super(activity);
        ConfigurationBuilder builder = new ConfigurationBuilder();
        // The key and the secret come from the same index, chosen by the config for the current
        // API root, so they form one consumer pair.
        builder.setOAuthConsumerKey(MXRConstants.MXR_TWITTER_TOKENS[MXRAppConfig.getInstance().getIndexForAPIRoot(activity)]);
        builder.setOAuthConsumerSecret(MXRConstants.MXR_TWITTER_SECRETS[MXRAppConfig.getInstance().getIndexForAPIRoot(activity)]);
        Configuration twitterConf = builder.build();
        TwitterFactory factory = new TwitterFactory(twitterConf);
        twitter = factory.getInstance();
    }

    @Override
    public void login(String username, String password) {
        throw new AssertionError("login with email/pass should not be used for this provider");
    }

    @Override
    public void login(String authTokenString, long expiration) {
        if (!TextUtils.isEmpty(authTokenString)) {
            try {
                // The constructor serves only as a validity check: a string that does not parse as
                // serialized params throws JsonSyntaxException and falls through to a fresh web
                // login.
                new SerializableTwitterLoginParams(authTokenString);
                // Expiration is always reported as 0 for this provider.
                listener.onSessionStarted(authTokenString, 0);
                return;
                // successfully re-logged in with cached token
            } catch (JsonSyntaxException e) {
            }
        }

        // Registered before the thread starts, so the verifier event cannot arrive while nothing
        // is listening.
        BusProvider.getInstance().register(this);
        // Fetching the request token is a network call, which Android does not allow on the main
        // thread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    pendingRequestToken = twitter.getOAuthRequestToken();
                    // The verifier comes back as a bus event, not through onActivityResult, which
                    // does nothing in this provider.
                    Intent intent = MXROAuthWebViewActivity.getIntent(activity, pendingRequestToken.getAuthenticationURL());
                    activity.startActivity(intent);
                } catch (TwitterException e) {
                    L.e("TwitterException: " + e.getMessage());
                    // Clears the session manager's logging-in flag before reporting the failure;
                    // the listener is called on this worker thread.
                    MXRLoginSessionManager.getInstance(activity).setLoggingIn(false);
                    listener.onSessionStartFailed(e);
                }

            }

        });

        thread.start();
    }

    @Override
    public void logout() {
        // No stored token is cleared here; logout only reports that the session ended.
        listener.onSessionEnded();
    }

    @Override
    public boolean restore(String cachedToken, long expirationDate) {

        // Uses the same check as login's cached path; an empty token or one that does not parse
        // returns false without calling the listener.
        if (!TextUtils.isEmpty(cachedToken)) {
            try {
                new SerializableTwitterLoginParams(cachedToken);
                listener.onSessionStarted(cachedToken, 0);
                return true;
                // successfully re-logged in with cached token
            } catch (JsonSyntaxException e) {
            }
        }

        return false;
    }

    @Override
    public boolean restore(String username, String password) {
        return false;
    }

    @Override
    public MXRProviderType getType() {
        return MXRProviderType.TWITTER;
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

    @Subscribe
    public void onOAuthVerifierReceived(final OAuthVerifierReceivedEvent event) {
        // Unregistering first means only the first verifier event after a login is handled;
        // another one needs a new login to register again.
        BusProvider.getInstance().unregister(this);
        // Exchanges the pending request token and the verifier for an access token, then
        // serializes it as the session token. On a failure the listener is told the session start
        // failed, on this worker thread.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    AccessToken accessToken = twitter.getOAuthAccessToken(pendingRequestToken, event.verifier);
                    // The token and secret are serialized into one string, which is the form that
                    // login and restore accept back as a cached token.
                    SerializableTwitterLoginParams params = new SerializableTwitterLoginParams(accessToken.getToken(), accessToken.getTokenSecret());
                    listener.onSessionStarted(params.getSerializedString(), 0);
                } catch (TwitterException e) {
                    L.e("TwitterException", e);
                    MXRLoginSessionManager.getInstance(activity).setLoggingIn(false);
                    listener.onSessionStartFailed(e);
                } catch (IllegalStateException e) {
                    L.e("IllegalStateException", e);
                    listener.onSessionStartFailed(e);
                }
            }
        });

        thread.start();
    }
}
