/*
 * Shows a song list in a WebView set up by BaseWebActivity. It titles the screen from the list
 * filters and reloads once after a purchase screen has started registration.
 */
package com.cyrilor.android;

import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;

public class SongListActivity extends BaseWebActivity {
	private static final String LOG_TAG = "SongListActivity";
	public static boolean StartedRegistration = false;

	
	private WebView _webView;

	@Override
	public void onCreate(Bundle bun) {
		// The layout is set before super.onCreate, and the WebView is handed to init afterward.
		setContentView(R.layout.playlist);
		super.onCreate(bun);
	
		_webView = (WebView) findViewById(R.id.webviewPlaylist);
		super.init(this, _webView, LOG_TAG);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {		
		super.onStart();
		// A search term takes priority, then featured, then sort order. For example, a null sort
		// with price "Free" gives "Free Songs", and any other price gives "Bestsellers".
		if (_searchTerm != null) {
			setTitle("Search Results");
		} else if(_featured) {
			setTitle("Featured");
		} else if("Popular".equals(_listSort) || _listSort==null) {
			if("Free".equals(_price)) setTitle("Free Songs");
			else setTitle("Bestsellers");
		} else if("Recent".equals(_listSort)) {
			setTitle("Recent Releases");
		} 
		/* Reload page if member started registration. */
		if(StartedRegistration) {
			Log.d(LOG_TAG, "starteg reg, reload");
			// Cleared before reloading, so one registration causes exactly one reload.
			StartedRegistration = false;
			loadUrl();
		} else {
			Log.d(LOG_TAG, "not started reg");
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
}
