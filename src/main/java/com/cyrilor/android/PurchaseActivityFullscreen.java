/*
 * Shows a purchase page full screen in a WebView and lets the page's script start downloads and
 * toggle the PayPal button. onCreate reads the URL and payment type, sets the country cookie, and
 * loads the URL with the payment type appended as a pt parameter. It also raises
 * SongListActivity.StartedRegistration, so the song list reloads on its next start. Bridge calls
 * arrive off the UI thread and are posted to _handler; the download calls hand off to
 * DownloadService and close the activity. The WebView is not hidden when a page starts, and no
 * content height is tracked.
 */
package com.cyrilor.android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.paypal.android.MEP.CheckoutButton;

import org.json.JSONException;

/**
 * Full-screen variant of PurchaseActivity.
 */
public class PurchaseActivityFullscreen extends BaseActivity {

	private static final String LOG_TAG = "PurchaseActivity";

	WebView webview;
	LinearLayout layout;
	private String _Url;
	private String _paymentType;
	/**
	 * Created on the main thread during construction, so posted runnables run on the UI thread.
	 */
	private Handler _handler = new Handler();

	View.OnClickListener _paypalClickListener;
	CheckoutButton _btnPaypal = null;
	boolean _paypalVisible = false;
	ProgressDialog progress;

	@Override
	public void onCreate(Bundle bun) {
		// Must come before setContentView, since window features cannot be requested after content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.purchase_fullscreen);
		layout = (LinearLayout) findViewById(R.id.layout);

		// Read first because the URL and payment type are needed for the load below.
		loadMembersFromBundle(bun);
		// Set before loadUrl so that the first request carries the cookie.
		setCountryCookie();
		webview = (WebView) findViewById(R.id.webview);
		showSpinner();
		init(webview);

		// The parameter is joined with "&", so _Url is expected to already contain a query string.
		webview.loadUrl(_Url + "&pt=" + _paymentType);
		Log.d(LOG_TAG, "loadUrl: " + _Url + ", payment type: " + _paymentType + ", URL: " + _Url
				+ "&pt=" + _paymentType);
		// A static flag that SongListActivity.onStart reads and clears, reloading its list once.
		SongListActivity.StartedRegistration = true;

		super.onCreate(bun);
	}

	/**
	 * Sets the countryregion cookie from the stored preferences before the
	 * first request is made.
	 */
	private void setCountryCookie() {
		SharedPreferences settings = getSharedPreferences("com.cyrilor.android.sharedPreferences",
				Context.MODE_PRIVATE);
		String country = settings.getString("country", "");
		String region = settings.getString("region", "");

		CookieSyncManager.createInstance(this);
		// Writes only the countryregion pair; empty preferences give "country=&region=".
		String cookie = "countryregion=country=" + country + "&region=" + region;
		CookieManager.getInstance().setCookie(Constants.WEB_URL_BASE, cookie);
		CookieSyncManager.getInstance().sync();
	}

	private void init(WebView webview) {
		webview.setWebChromeClient(new MyWebChromeClient());
		webview.setWebViewClient(new BrowseWebViewClient());

		// Exposes JavaScriptInterface to the page as androidJsInterface, so the page can call its
		// public methods.
		webview.addJavascriptInterface(new JavaScriptInterface(), "androidJsInterface");

		WebSettings _webSettings = webview.getSettings();
		// Passwords and form data are not stored, and zoom is disabled.
		_webSettings.setSavePassword(false);
		_webSettings.setSaveFormData(false);
		_webSettings.setJavaScriptEnabled(true);
		_webSettings.setSupportZoom(false);
		_webSettings.setBuiltInZoomControls(false);
		// set transparent
		webview.setBackgroundColor(0);
		/*
		 * The WebView does not receive a 'focus' event, which can be fixed with
		 * code below.
		 */
		fixFocus(webview);
	}

	/**
	 * After focus is requested, returning false leaves the touch for the WebView to handle.
	 */
	private void fixFocus(WebView webview) {
		webview.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					if (!v.hasFocus()) {
						v.requestFocus();
					}
					break;
				}
				return false;
			}
		});
	}

	private class BrowseWebViewClient extends WebViewClient {
		/**
		 * Reloads every link in this view with the app version added; returning true keeps the
		 * original URL from loading as well.
		 */
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.d(LOG_TAG, "shouldOverrideUrlLoading: " + url);
			view.loadUrl(CyrilorApplication.addAppVersionToUrl(url));
			return true;
		}

		public void onReceivedError(WebView view, int errorCode, String description,
				String failingUrl) {
			// Hidden on error so a failed page is not shown; nothing in this class sets the
			// WebView visible again.
			view.setVisibility(View.INVISIBLE);
			Toast.makeText(CyrilorApplication.getContext(), "Error: " + description, Toast.LENGTH_SHORT).show();
		}

		public void onPageFinished(WebView view, String url) {

			Log.d(LOG_TAG, "onPageFinished");
			// Marks the window progress as complete.
			setProgress(Window.PROGRESS_END);
			hideSpinner();
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.d(LOG_TAG, "onPageStarted");
			// Only the spinner and the PayPal button change here; the page itself stays visible
			// while it loads.
			showSpinner();
			if (_btnPaypal != null)
				_btnPaypal.setVisibility(View.INVISIBLE);
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// Any SSL error cancels the load and reports the numeric primary error.
			String errMsg = "SSL Error: " + error.getPrimaryError();

			Toast.makeText(CyrilorApplication.getContext(), errMsg, Toast.LENGTH_SHORT).show();
			Log.e(LOG_TAG, errMsg);
			handler.cancel();
		}
	}

	final class MyWebChromeClient extends WebChromeClient {
		@Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
			Log.d(LOG_TAG, "JSAlert: " + message);
			// Confirms without showing a dialog, so page script is never held up by alerts.
			result.confirm();
			return true;
		}

		@Override
		public void onProgressChanged(WebView view, int progress) {
		}
	}

	private void loadMembersFromBundle(Bundle bun) {
		// Intent extras are preferred; the saved bundle is used only when the intent has none, and
		// one of the two must be non-null.
		Bundle extras = getIntent().getExtras();
		if (extras == null)
			extras = bun;

		_Url = extras.getString("BUNDLE_KEY_URL");
		// The payment type is read with the same precedence as the URL.
		_paymentType = extras.getString(Constants.BUNDLE_PAYMENT_TYPE);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the URL under the key that loadMembersFromBundle reads.
		outState.putString("BUNDLE_KEY_URL", _Url);
	}

	/**
	 * Page script calls these methods off the UI thread, so each one posts its work to _handler.
	 */
	final class JavaScriptInterface {
		/**
		 * Displays the given HTML in a dialog, for debugging purpose.
		 * 
		 * @param html
		 */
		public void showHTML(final String html) {
			Log.d(LOG_TAG, "showHTML: " + html);
			_handler.post(new Runnable() {
				public void run() {
					new AlertDialog.Builder(PurchaseActivityFullscreen.this).setTitle("HTML")
							.setMessage(html).setPositiveButton(android.R.string.ok, null)
							.setCancelable(false).create().show();
				}
			});
		}

		/**
		 * Only exactly "show" displays the button; anything else hides it, and _paypalVisible is
		 * updated even when _btnPaypal is null.
		 */
		public void togglePayPal(final String show) {

			Log.d(LOG_TAG, "togglePayPal: " + show);
			_handler.post(new Runnable() {
				public void run() {
					if ("show".equals(show)) {
						if (_btnPaypal != null)
							_btnPaypal.setVisibility(View.VISIBLE);
						_paypalVisible = true;
					} else {
						if (_btnPaypal != null)
							_btnPaypal.setVisibility(View.INVISIBLE);
						_paypalVisible = false;
					}
				}
			});
		}

		/**
		 * 
		 * @param downloadListJson
		 *            json string containing urls
		 * @param artist
		 * @param trackName
		 * @param contentId
		 * @param isCustomize
		 */
		public void startRingtoneDownload(final String downloadListJson, final String artist,
				final String trackName, final int contentId, final boolean isCustomize) {
			// Starts the download through DownloadService, shows an interstitial, and then
			// finishes the activity.
			_handler.post(new Runnable() {
				public void run() {
					Log.i(LOG_TAG, "clickBuy - downloadListJson: " + downloadListJson + "  artist: "
							+ artist + "  trackName: " + trackName);					
					String contentData = getContentDataToForward(); 
					Log.i(LOG_TAG, " - contentData: " + contentData);
					
					DownloadService.startRingtoneDownload(downloadListJson, artist, trackName,
							contentId, isCustomize, contentData);
					DownloadService.showInterstitialAd(Ads);
					PurchaseActivityFullscreen.this.finish();
				}

			});
		}

		public void startSongDownload(final String downloadListJson, final String artist,
				final String albumName, final String trackName) {

			_handler.post(new Runnable() {
				public void run() {
					Log.i(LOG_TAG, "clickBuy - downloadListJson: " + downloadListJson
							+ "  albumName: " + albumName + "  trackName: " + trackName);
					String contentData = getContentDataToForward(); 
					Log.i(LOG_TAG, " - contentData: " + contentData);
					
					DownloadService.startSongDownload(downloadListJson, albumName, trackName,
							contentData);
					DownloadService.showInterstitialAd(Ads);
					PurchaseActivityFullscreen.this.finish();
				}
			});

		}

		public void startAlbumDownload(final String downloadListJson, final String artistName,
				final String albumName) {

			_handler.post(new Runnable() {
				public void run() {
					Log.i(LOG_TAG, "startAlbumDownload - downloadListJson: " + downloadListJson
							+ "  albumName: " + albumName + " artistName: " + artistName);
					String contentData = getContentDataToForward(); 
					Log.i(LOG_TAG, " - contentData: " + contentData);

					DownloadService.startAlbumDownload(downloadListJson, artistName, albumName,
							contentData);
					DownloadService.showInterstitialAd(Ads);
					PurchaseActivityFullscreen.this.finish();
				}
			});
		}

		/**
		 * Returns null when getContentData throws JSONException, so the download still starts.
		 */
		private String getContentDataToForward() {
			String contentData = null;
			try {
				contentData = getContentData();
			} catch (JSONException e) {
				e.printStackTrace();
			}
			return contentData;
		}		
	}
}
