/*
 * Shows a full-screen layout and hands its WebView, with this activity and a log tag, to
 * BaseWebActivity.init.
 */
package com.cyrilor.android;

import android.os.Bundle;
import android.view.Window;
import android.webkit.WebView;

public class WebNativeActivity extends BaseWebActivity
{

	private final String	LOG_TAG					= "WebNativeActivity";
	private WebView			_webView;

	
	
	@Override
	public void onCreate(Bundle bun)
	{
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.web_native);
		super.onCreate(bun);

		_webView = (WebView) findViewById(R.id.webviewNative);
		// The view must be found from the layout before init receives it.
		super.init(this, _webView, LOG_TAG);
	}

	@Override
	public void onStart()
	{
		super.onStart();
	}

}
