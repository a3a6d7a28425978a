/*
 * Shows the catalog browser. After the base onCreate and the layout, it hands its single WebView,
 * with itself and its log tag, to the base class init.
 */
package com.cyrilor.android;

import android.os.Bundle;
import android.webkit.WebView;

public class BrowseCatalog extends BaseWebActivity {
	private final String LOG_TAG = "BrowseCatalog";
	String _contentType = null;
	String _category = null;
	private WebView _webView;

	@Override
	public void onCreate(Bundle bun) {
		loadMembersFromBundle(bun);
		super.onCreate(bun);
		setContentView(R.layout.browsecatalog);

		_webView = (WebView) findViewById(R.id.webviewBrowse);
		super.init(this, _webView, LOG_TAG);
	}
	
	private void loadMembersFromBundle(Bundle bun) {
		getIntent().getExtras();
	}

}
