// Stand-in for the Facebook SDK 3.x (sign-in, not rebuilt): posts status updates to Request.POSTED_MESSAGES when their session is open.
package com.facebook;

import android.os.Handler;
import android.os.Looper;

public class RequestAsyncTask {

	private final Request[] mRequests;

	public RequestAsyncTask(Request... requests) {
		mRequests = requests;
	}

	/** Records each message of an open session, then calls each callback on the main thread. */
	public void execute() {
		for (final Request r : mRequests) {
			// A request whose session is not open is dropped quietly, and its callback still gets
			// a Response with no error, unlike the SDK.
			if (r.mSession != null && r.mSession.isOpened()) Request.POSTED_MESSAGES.add(r.mMessage);
			if (r.mCallback != null) {
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					public void run() {
						r.mCallback.onCompleted(new Response());
					}
				});
			}
		}
	}
}
