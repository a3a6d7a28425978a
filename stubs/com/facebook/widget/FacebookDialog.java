// Stand-in for the Facebook SDK 3.x (sign-in, not rebuilt): the share-dialog result callback type; no dialog is shown.
package com.facebook.widget;

import android.os.Bundle;

public class FacebookDialog {

	public static class PendingCall {
	}

	public interface Callback {
		void onError(PendingCall pendingCall, Exception error, Bundle data);
		void onComplete(PendingCall pendingCall, Bundle data);
	}
}
