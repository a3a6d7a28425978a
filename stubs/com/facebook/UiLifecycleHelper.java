// Stand-in for the Facebook SDK 3.x (sign-in, not rebuilt): activity lifecycle hooks; there is nothing to restore or resume.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.widget.FacebookDialog;

public class UiLifecycleHelper {

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {
	}

	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onStop() {
	}

	public void onDestroy() {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	/**
	 * Unlike the SDK's, hands nothing on to the session and never calls the callback.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data, FacebookDialog.Callback callback) {
	}
}
