/*
 * Hosts a full-screen WebView that loads the URL carried in the launching intent's data. On each
 * page start it checks whether the URL is a Twitter completion callback. When one appears, the
 * text after "oauth_verifier=" is posted on the event bus as an OAuthVerifierReceivedEvent and the
 * activity finishes. Loading starts in onStart and is cleared in onStop, so the page reloads each
 * time the activity comes back to the foreground. A progress dialog covers each page load and is
 * dismissed when the page finishes.
 */
package com.cyrilor.android;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.android.myxer.core.utils.L;
import com.cyrilor.android.auth.MXRLoginSessionManager;
import com.cyrilor.android.events.OAuthVerifierReceivedEvent;
import com.cyrilor.android.utils.BusProvider;

public class MXROAuthWebViewActivity extends ActionBarActivity {
	private WebView mWebView;
	
	private ProgressDialog mProgressDialog;
	
	/**
	 * Builds the launch intent with the OAuth URL stored as intent data, which is where onCreate
	 * checks for it and onStart loads it from.
	 */
	public static Intent getIntent(Context c, String oAuthUrl) {
		Intent i = new Intent(c, MXROAuthWebViewActivity.class);
		i.setData(Uri.parse(oAuthUrl));
		
    		return i;
	}
	
	@Override
    	public void onBackPressed() {
    		super.onBackPressed();
		// Leaving with back tells the login session manager that the login attempt is no longer in
		// progress.
		MXRLoginSessionManager.getInstance(this).setLoggingIn(false);
	}
	
	@Override
    	protected void onCreate(Bundle savedInstanceState) {
        	super.onCreate(savedInstanceState);
        
        	getSupportActionBar().hide();
        
        	mWebView = new WebView(this);
        
        	setContentView(mWebView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
        								  ViewGroup.LayoutParams.MATCH_PARENT));
        
        	// make sure there is a url 
		if(getIntent().getData() == null) {
			L.e("No url passed to webview");
			finish();
		}
        
        	else {
			// The client that intercepts the callback and drives the progress dialog is attached
			// only when a URL was supplied.
			mWebView.setWebViewClient(webViewClient);
		}
    	}
    
	@Override 
	protected void onStart() {
		super.onStart();
		mWebView.loadUrl(getIntent().getDataString()); 
	}
    
	@Override
	public void onStop() {
		super.onStop();
        
		mWebView.stopLoading();

		// clears out the page that is loaded.
		mWebView.loadUrl("about:blank");
	}
    
	private WebViewClient webViewClient = new WebViewClient() {
        
		@Override
		public void onPageFinished(WebView view, String url) {
			// Clearing the field after dismissal lets the next onPageStarted show a fresh dialog.
			if (mProgressDialog != null && !isFinishing()) {
            				mProgressDialog.dismiss();
            				mProgressDialog = null;
        			}
    		}
        
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			
			// intercept the callback url to see if the verifier token is being returned.
			if(url.startsWith("http://beta.tones.example/complete/twitter/")
			   || url.startsWith("http://www.tones.example/complete/twitter/")) {
	            			// get the verifier 
				String oAuthVerifierToken = url.substring(url.indexOf("oauth_verifier=") + 
														    ("oauth_verifier=".length()));
	
				// post it on the event bus 
				BusProvider.getInstance().post(new OAuthVerifierReceivedEvent(oAuthVerifierToken));
	
				finish();
			}
		
			// At most one dialog exists at a time. No dialog is shown once finish has been called,
			// for example right after the callback URL was caught.
			if(!isFinishing() && mProgressDialog == null) {
            				mProgressDialog = ProgressDialog.show(MXROAuthWebViewActivity.this, null, "Loading...");
			}
	        }
	};
}
