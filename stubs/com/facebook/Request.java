// Stand-in for the Facebook SDK 3.x (sign-in, not rebuilt): a status update, posted locally.
package com.facebook;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Request {

	/** The messages posted through open sessions, oldest first; tests read it. */
	public static final List<String> POSTED_MESSAGES = Collections.synchronizedList(new ArrayList<String>());

	public interface Callback {
		void onCompleted(Response response);
	}

	final Session mSession;
	final String mMessage;
	final Callback mCallback;

	private Request(Session session, String message, Callback callback) {
		mSession = session;
		mMessage = message;
		mCallback = callback;
	}

	/**
	 * Only keeps its arguments, where the SDK builds a Graph request that posts the message to the
	 * user's feed.
	 */
	public static Request newStatusUpdateRequest(Session session, String message, Callback callback) {
		return new Request(session, message, callback);
	}
}
