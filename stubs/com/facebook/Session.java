// Stand-in for the Facebook SDK 3.x (sign-in, not rebuilt): sessions open at once for one local account, with a token the stand-in server accepts.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Session {

	public static final String LOCAL_TOKEN = "local-facebook:user@localhost";
	private static final long VALIDITY_MS = 60L * 24 * 3600 * 1000;

	private static Session sActive;

	private SessionState mState = SessionState.CREATED;
	private String mToken;
	private Date mExpiration;
	private final List<String> mPermissions = new ArrayList<String>();
	private final List<StatusCallback> mCallbacks = new ArrayList<StatusCallback>();

	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class Builder {
		public Builder(Context context) {
		}

		public Builder setApplicationId(String applicationId) {
			return this;
		}

		public Session build() {
			return new Session();
		}
	}

	public static class OpenRequest {
		List<String> mPermissions = new ArrayList<String>();
		StatusCallback mCallback;

		public OpenRequest(Activity activity) {
		}

		public OpenRequest setDefaultAudience(SessionDefaultAudience audience) {
			return this;
		}

		public OpenRequest setPermissions(List<String> permissions) {
			mPermissions = permissions;
			return this;
		}

		public OpenRequest setLoginBehavior(SessionLoginBehavior behavior) {
			return this;
		}

		public OpenRequest setCallback(StatusCallback callback) {
			mCallback = callback;
			return this;
		}
	}

	public static class NewPermissionsRequest {
		final List<String> mPermissions;
		StatusCallback mCallback;

		public NewPermissionsRequest(Activity activity, List<String> permissions) {
			mPermissions = permissions;
		}

		public NewPermissionsRequest setCallback(StatusCallback callback) {
			mCallback = callback;
			return this;
		}
	}

	public static Session getActiveSession() {
		return sActive;
	}

	public static void setActiveSession(Session session) {
		sActive = session;
	}

	/** There is no token cache beyond the process: the active session if it is open, else null. */
	public static Session openActiveSessionFromCache(Context context) {
		return sActive != null && sActive.isOpened() ? sActive : null;
	}

	public static Session openActiveSessionWithAccessToken(Context context, AccessToken token, StatusCallback callback) {
		Session s = new Session();
		sActive = s;
		s.open(token.mToken, token.mExpires, token.mPermissions, callback);
		return s;
	}

	/**
	 * allowLoginUI is ignored and the session always opens with the local token, where the SDK
	 * shows a login screen or, without login UI, opens only from a cached token.
	 */
	public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
		Session s = new Session();
		sActive = s;
		s.open(LOCAL_TOKEN, null, null, callback);
		return s;
	}

	public void openForRead(OpenRequest request) {
		open(LOCAL_TOKEN, null, request.mPermissions, request.mCallback);
	}

	private void open(String token, Date expires, List<String> permissions, StatusCallback callback) {
		mToken = token;
		mExpiration = expires != null ? expires : new Date(System.currentTimeMillis() + VALIDITY_MS);
		if (permissions != null) mPermissions.addAll(permissions);
		mState = SessionState.OPENED;
		if (callback != null && !mCallbacks.contains(callback)) mCallbacks.add(callback);
		notifyCallbacks(new ArrayList<StatusCallback>(mCallbacks));
	}

	/** Calls the callbacks with the current state on the main thread. */
	private void notifyCallbacks(final List<StatusCallback> callbacks) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				for (StatusCallback c : callbacks) c.call(Session.this, mState, null);
			}
		});
	}

	public String getAccessToken() {
		return mToken;
	}

	public Date getExpirationDate() {
		return mExpiration;
	}

	public SessionState getState() {
		return mState;
	}

	public boolean isOpened() {
		return mState.isOpened();
	}

	public List<String> getPermissions() {
		return new ArrayList<String>(mPermissions);
	}

	/**
	 * Grants the permissions at once, without the prompt the SDK shows, and only while the session
	 * is open; the callback is called either way.
	 */
	public void requestNewPublishPermissions(NewPermissionsRequest request) {
		if (isOpened()) mPermissions.addAll(request.mPermissions);
		List<StatusCallback> callbacks = new ArrayList<StatusCallback>();
		if (request.mCallback != null) callbacks.add(request.mCallback);
		notifyCallbacks(callbacks);
	}

	/**
	 * Tells no callback of the close, while the SDK reports the CLOSED state to the session's
	 * callbacks.
	 */
	public void closeAndClearTokenInformation() {
		mToken = null;
		mExpiration = null;
		mPermissions.clear();
		mState = SessionState.CLOSED;
	}

	public void removeCallback(StatusCallback callback) {
		mCallbacks.remove(callback);
	}

	/** No login screen is started, so there is no result to take. */
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
		return false;
	}
}
