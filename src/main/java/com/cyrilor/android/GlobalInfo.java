/*
 * Keeps the WebView's default user agent string in a static field. getUserAgent returns null until
 * prepareUserAgent has run once, which builds a temporary WebView, reads the string and destroys
 * the view.
 */
package com.cyrilor.android;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;

public final class GlobalInfo extends Activity {
	private static String    USER_AGENT       = null;

	public static  String    getUserAgent    () { return USER_AGENT;                              }
	public static final void prepareUserAgent(Context ctx     ) {
		if (USER_AGENT == null) {
			WebView webView = new WebView(ctx);
					USER_AGENT = webView.getSettings().getUserAgentString();
			webView.destroy();
		}
	}
}
