/*
 * Shows the site's login and registration pages in a WebView inside a frame that is sized to fit
 * the page. onCreate takes the start URL from the intent extras or the saved state, falls back to
 * the login page when the URL is missing or points to another host, configures the WebView and
 * loads the page. Each page load shows a spinner, and followed links are reloaded with the app
 * version added. Page scripts call back through the JavaScript bridge to report the page height,
 * store user details, and mark the user logged in or out before the activity closes.
 */
package com.cyrilor.android;

import android.app.AlertDialog;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

public class LoginRegisterActivity extends BaseActivity { 

	WebView webview;
	/**
	 * Kept across restarts under the same key that loadMembersFromBundle reads.
	 */
	private String _Url;
	/**
	 * Height reported by setPageDimensions, unscaled; resize multiplies it by the display density.
	 */
	private int _contentHeight;
	FrameLayout layout;
	
	/**
	 * Created on the UI thread, so bridge calls post their UI work through it.
	 */
	private Handler _handler = new Handler();
	private static final String LOG_TAG = "LoginRegisterActivity";
	
	public void onCreate(Bundle bun) {  
		super.requestWindowFeature(Window.FEATURE_NO_TITLE);
		super.setContentView(R.layout.purchase);

		layout = (FrameLayout) findViewById(R.id.layout);
		// retrieve member variables from bundle
		loadMembersFromBundle(bun);

		webview = (WebView) findViewById(R.id.webview);
		
		showSpinner();
		
		// set up web view
		init(webview);
		
		// load the page
		Log.d(LOG_TAG, "loadUrl: " + _Url);
		// Only a URL whose host matches the base or login host is loaded; anything else, or no
		// URL, opens the login page.
		if (_Url == null || !isSiteUrl(_Url)) {
			_Url = Constants.WEB_URL_LOGIN;
		}
		
		webview.loadUrl(_Url);
		super.onCreate(bun);
	}
	
	private static boolean isSiteUrl(String url) {
		// A URL without a host, such as a relative path, is rejected; host names are compared
		// without regard to case.
		String host = Uri.parse(url).getHost();
		if (host == null) {
			return false;
		}
		return host.equalsIgnoreCase(Uri.parse(Constants.WEB_URL_BASE).getHost())
				|| host.equalsIgnoreCase(Uri.parse(Constants.WEB_URL_LOGIN).getHost());
	}
	
	private void resize() {
		// size the window to the content height, capped at the device height
		WindowManager wm = ((WindowManager) getSystemService(WINDOW_SERVICE));
		Display disp = wm.getDefaultDisplay();
		
		int deviceWidth = disp.getWidth();
		int deviceHeight = disp.getHeight();
		ViewGroup.LayoutParams params = layout.getLayoutParams();
		
		// get the density via a hack
		float scale = CyrilorApplication.getContext().getResources().getDisplayMetrics().density;
		
		// Adds 20 before scaling, so a height of 400 at density 1.5 gives 630 pixels, with width
		// 450 and buffer 30.
		int scaledHeight = (int) ((_contentHeight + 20) * scale);
		int scaledWidth = (int) (300 * scale);
		int scaledBuffer = (int) (20 * scale);
		
		if (scaledHeight > deviceHeight) {
			scaledHeight = deviceHeight;
		}
		
		Log.d("LoginRegisterActivity", "height: " + scaledHeight + "; width: " + scaledWidth);
		
		params.height = scaledHeight;
		params.width = scaledWidth;

		// adjust the browser layout to be the content height
		// but not go over the max height
		webview.setVisibility(View.VISIBLE);
		layout.setLayoutParams(params);
		
		// in landscape, if the height isnt growing, grow
		// the width a tad to give some breathing room
		ViewGroup.LayoutParams webviewParams = webview.getLayoutParams();
		params = layout.getLayoutParams();
		// In landscape (height less than width), a frame no taller than 300 scaled units gets a
		// WebView 5 scaled units wider than the frame.
		if (scaledHeight <= 300 * scale && deviceHeight < deviceWidth) {
			webviewParams.width = (int) (params.width + (5 * scale));
		}

		// if the device is in landscape and the content is tall,
		// leave a buffer below the web view
		if (deviceHeight < deviceWidth && scaledHeight > 300 * scale) {
			webviewParams.height = params.height - scaledBuffer;
		}
		else {
			webviewParams.height = params.height;
		}
		
		webview.setLayoutParams(webviewParams);
	}
	
	private void init(WebView webview) {
		webview.setWebChromeClient(new MyWebChromeClient());
		webview.setWebViewClient(new BrowseWebViewClient());
		// Page scripts reach JavaScriptInterface as androidJsInterface, which is why JavaScript is
		// turned on below.
		webview.addJavascriptInterface(new JavaScriptInterface(),
				"androidJsInterface");
		
		WebSettings _webSettings = webview.getSettings();
		_webSettings.setSavePassword(false);
		_webSettings.setSaveFormData(false);
		_webSettings.setJavaScriptEnabled(true);
		_webSettings.setSupportZoom(false);
		_webSettings.setBuiltInZoomControls(false);
		webview.setBackgroundColor(0x00000000);
	}

	private void loadMembersFromBundle(Bundle bun) {
		// Intent extras take priority over the saved-state bundle.
		Bundle bundle = getIntent().getExtras();
		if (bundle == null) {
			bundle = bun;
		}
		_Url = bundle.getString("BUNDLE_KEY_URL");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString("BUNDLE_KEY_URL", _Url);
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Resizes for the new display dimensions, using the last height the page reported.
		resize();
	}

	//
	// Web Events Handlers
	//
	final class MyWebChromeClient extends WebChromeClient {
		public boolean onJsAlert(WebView view, String url, String message,
				final JsResult result) {
			Log.d(LOG_TAG, "JSAlert: " + message);
			// Confirms the alert at once, so the script goes on without showing a dialog.
			result.confirm();
			return true;
		}

		public void onProgressChanged(WebView view, int progress) {
			Log.d(LOG_TAG, "progress: " + progress);
			// Scales the page's 0 to 100 progress to the window's 0 to 10000 range.
			setProgress(progress * 100);
		}
	}

	private class BrowseWebViewClient extends WebViewClient {

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.d(LOG_TAG, "shouldOverrideUrlLoading: " + url);
			
			// Reloads every followed link in this WebView with the version parameters added;
			// returning true stops the default load.
			view.loadUrl(CyrilorApplication.addAppVersionToUrl(url));
			return true;
		}

		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			
			// Hides the page and shows the error description in a toast.
			view.setVisibility(View.INVISIBLE);
			
			String msg = "Error: " + description;
			Toast.makeText(CyrilorApplication.getContext(), msg, Toast.LENGTH_SHORT)
					.show();

		}

		@Override
		public void onPageFinished(WebView view, String url) {
			Log.d(LOG_TAG, "onPageFinished");
			setProgress(Window.PROGRESS_END);
			hideSpinner();
			
			webview.setVisibility(View.VISIBLE);

			// Flushes the cookies set during the load.
			CookieSyncManager.getInstance().sync();

		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Skipped while the activity is finishing, so a closing screen gets no spinner.
			if (!isFinishing()) {
				webview.setVisibility(View.INVISIBLE);
				showSpinner();
			}
		}

		@Override
		public void onReceivedSslError(WebView view,
				final SslErrorHandler handler, SslError error) {
			String msg = "SSL Cert Error: " + error.getPrimaryError();
			Toast.makeText(CyrilorApplication.getContext(), msg, Toast.LENGTH_SHORT).show();
			// Shows the primary error code, then cancels the load.
			handler.cancel();
			
		}
	}
	
	//
	// JavaScript Bridge
	//

	final class JavaScriptInterface {

		public void showHTML(final String html) {
			Log.d(LOG_TAG, "showHTML: " + html);
			
			// Bridge calls arrive off the UI thread, so the dialog is built through the handler.
			_handler.post(new Runnable() {
				public void run() {
					new AlertDialog.Builder(LoginRegisterActivity.this)
							.setTitle("HTML").setMessage(html)
							.setPositiveButton(android.R.string.ok, null)
							.setCancelable(false).create().show();
				}
			});
		}
		
		public void provideZAG(String id, String zip, String age, String gender) {
			// This form leaves the stored carrier unchanged.
			provideZAG(id, zip, age, gender, null);
		}
		
		public void provideZAG(String id, String zip, String age, String gender, String carrier) {
			
			// setup for ad targeting
			try {
				// If this throws, targetInfo keeps its earlier value when reloadParams runs.
				targetInfo = AdTargetInfo.getData();
			} catch (Exception e) {
				e.printStackTrace();
			} 
			UserSettings.setBoolean("IS_KNOWN_USER", true);
			
			UserSettings.setString("ZIP", zip);
			UserSettings.setString("USER_ID", id);
			UserSettings.setString("AGE", age);
			UserSettings.setString("GENDER", gender);
			if (carrier != null) {
				UserSettings.setString("CARRIER", carrier);
			}
			targetInfo.reloadParams();
		}
		
		public void dismissDialog() {
			_handler.post(new Runnable() {
				public void run() {
					
					String msg = "Success. You are now logged in.";
					Toast.makeText(LoginRegisterActivity.this, msg, Toast.LENGTH_SHORT)
							.show();
					// Sets the auth flag, then closes the activity.
					UserSettings.setBoolean("IS_AUTH", true);
					finish();
				}

			});
		}
		
		public void signOut() {
			_handler.post(new Runnable() {
				public void run() {
					
					String msg = "Success. You are now logged out.";
					Toast.makeText(LoginRegisterActivity.this, msg, Toast.LENGTH_SHORT)
							.show();
					UserSettings.setBoolean("IS_AUTH", false);
					finish();
				}

			});
		}
		
		public void setPageDimensions(final int height) {
			_handler.post(new Runnable() {
				public void run() {
					// Ignored once the activity is finishing; otherwise stores the height,
					// resizes, then hides the spinner.
					if (!isFinishing()) {
						
						Log.i(LOG_TAG, "setPageDimensions - height: " + height);
						
						_contentHeight = height;
						resize();
						hideSpinner();
					}
				}
			});
		}
	}
}
