// Stand-in for Google Play services (sign-in, not rebuilt): connects at once to one local account.
package com.google.android.gms.plus;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.GooglePlayServicesClient;

public class PlusClient {

	public static final String LOCAL_ACCOUNT = "user@localhost";

	public static class Builder {

		private final GooglePlayServicesClient.ConnectionCallbacks mCallbacks;

		public Builder(Context context, GooglePlayServicesClient.ConnectionCallbacks callbacks,
				GooglePlayServicesClient.OnConnectionFailedListener failedListener) {
			// The failure listener is dropped, so no connection failure is ever reported.
			mCallbacks = callbacks;
		}

		public Builder setScopes(String... scopes) {
			return this;
		}

		public PlusClient build() {
			return new PlusClient(mCallbacks);
		}
	}

	private final GooglePlayServicesClient.ConnectionCallbacks mCallbacks;
	private boolean mConnected;

	private PlusClient(GooglePlayServicesClient.ConnectionCallbacks callbacks) {
		mCallbacks = callbacks;
	}

	public boolean isConnected() {
		return mConnected;
	}

	/** Connects and calls onConnected on the main thread. */
	public void connect() {
		if (mConnected) return;
		mConnected = true;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
				if (mConnected) mCallbacks.onConnected(null);
			}
		});
	}

	public void disconnect() {
		mConnected = false;
	}

	/**
	 * Does nothing, so the same local account comes back, unlike Play services, where the chosen
	 * account is forgotten.
	 */
	public void clearDefaultAccount() {
	}

	public String getAccountName() {
		return LOCAL_ACCOUNT;
	}
}
