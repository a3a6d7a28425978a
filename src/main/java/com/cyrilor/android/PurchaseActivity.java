/*
 * Shows a purchase page in a WebView sized to fit its own content, and lets the page's script
 * drive the PayPal button and start downloads. onCreate sets the country cookie, reads the URL and
 * loads it while the view is hidden behind a spinner. The page then reports its height through the
 * JavaScript bridge, which stores it in _contentHeight and calls resize to size the frame and make
 * the view visible. Bridge calls arrive off the UI thread, so each one posts its work to _handler.
 * The download calls hand off to DownloadService and then close the activity.
 */
package com.cyrilor.android;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.paypal.android.MEP.CheckoutButton;

import org.json.JSONException;

public class PurchaseActivity extends BaseActivity {

	private static final String LOG_TAG = "PurchaseActivity";

	WebView webview;
	FrameLayout layout;
	private String _Url;
	/**
	 * Created during construction on the main thread, so runnables posted here run on the UI
	 * thread, where views may be touched.
	 */
	private Handler _handler = new Handler();

	View.OnClickListener _paypalClickListener;
	CheckoutButton _btnPaypal = null;
	boolean _paypalVisible = false;
	/**
	 * Page height in dp as reported by setPageDimensions; resize scales it to pixels. It stays 0
	 * until the page reports.
	 */
	private int _contentHeight;

	@Override
	public void onCreate(Bundle bun) {
		// Must come before setContentView, since window features cannot be requested once content
		// is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.purchase);
		layout = (FrameLayout) findViewById(R.id.layout);

		// Set before loadUrl so that the very first request carries the country cookie.
		setCountryCookie();
		loadMembersFromBundle(bun);

		webview = (WebView) findViewById(R.id.webview);

		showSpinner();

		init(webview);
		Log.d(LOG_TAG, "loadUrl: " + _Url);
		// onPageStarted hides the view during this load, and only resize shows it again, once the
		// page has reported its height.
		webview.loadUrl(_Url);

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
		String cookie = CookieManager.getInstance().getCookie(Constants.WEB_URL_BASE);
		// Prepends the new pair to whatever cookie string the manager already holds for the base
		// URL, then writes the whole string back. Empty preferences give "country=&region=".
		cookie = "countryregion=country=" + country + "&region=" + region + ";" + cookie;
		CookieManager.getInstance().setCookie(Constants.WEB_URL_BASE, cookie);
		CookieSyncManager.getInstance().sync();
	}

	/**
	 * Sizes the frame to 300dp wide and to the reported content height plus a 20dp border, capped
	 * at the screen height, then fits the WebView inside it. Example: a height of 400 at density
	 * 1.5 gives (400 + 20) * 1.5 = 630px. On an 800x480 landscape screen that is capped to 480,
	 * and since 480 exceeds 300 * 1.5 = 450, the WebView gets 480 - 45 = 435px.
	 */
	private void resize() {
		// screen dimension
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		int deviceWidth = disp.getWidth();
		int deviceHeight = disp.getHeight();

		ViewGroup.LayoutParams params = layout.getLayoutParams();

		float scale = CyrilorApplication.getContext().getResources().getDisplayMetrics().density;
		/* To keep a small border, adding 20 more */
		int scaledHeight = (int) ((_contentHeight + 20) * scale);
		int scaledWidth = (int) (300 * scale);
		int scaledBuffer = (int) (30 * scale);
		// The display height is in pixels, so the cap is applied after scaling.
		if (scaledHeight > deviceHeight)
			scaledHeight = deviceHeight;

		Log.d(LOG_TAG, "height: " + scaledHeight + "; width: " + scaledWidth);

		params.height = scaledHeight;
		params.width = scaledWidth;

		// This is where the view becomes visible again after onPageStarted hid it.
		webview.setVisibility(View.VISIBLE);
		layout.setLayoutParams(params);

		ViewGroup.LayoutParams webviewParams = webview.getLayoutParams();

		// Re-read so that the comparisons below use the values just applied.
		params = layout.getLayoutParams();
		// less that 300dp, this normally align to left, need to align to
		// center.
		if (scaledHeight <= (300 * scale) && deviceHeight < deviceWidth) {
			// In landscape with short content, the WebView is made 5dp wider than the frame.
			webviewParams.width = (int) (params.width + 5 * scale);
		}

		// In landscape with tall content, the WebView is 30dp shorter than the frame, leaving room
		// below it.
		if (deviceHeight < deviceWidth && scaledHeight > (300 * scale)) {
			webviewParams.height = params.height - scaledBuffer;
		} else {
			webviewParams.height = params.height;
		}

		webview.setLayoutParams(webviewParams);
	}

	private void init(WebView webview) {
		webview.setWebChromeClient(new MyWebChromeClient());
		webview.setWebViewClient(new BrowseWebViewClient());

		// Exposes JavaScriptInterface to page script under the name androidJsInterface, so the
		// loaded page can call any of its public methods.
		webview.addJavascriptInterface(new JavaScriptInterface(), "androidJsInterface");

		WebSettings _webSettings = webview.getSettings();
		// Passwords and form data are not kept, and zoom is off so the fixed size set by resize
		// stays in effect.
		_webSettings.setSavePassword(false);
		_webSettings.setSaveFormData(false);
		_webSettings.setJavaScriptEnabled(true);
		_webSettings.setSupportZoom(false);
		_webSettings.setBuiltInZoomControls(false);

		// A transparent background lets the frame layout show through.
		webview.setBackgroundColor(0);

		/*
		 * The WebView does not receive a 'focus' event, which can be fixed with
		 * code below.
		 */
		fixFocus(webview);
	}

	/**
	 * Requests focus on touch down and up when the view lacks it. Returning false leaves the event
	 * to the WebView, so taps and scrolling still work.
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
		 * Every link is reloaded in this same view with the app version added. Returning true
		 * stops the WebView from also loading the unmodified URL.
		 */
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.d(LOG_TAG, "shouldOverrideUrlLoading: " + url);
			view.loadUrl(CyrilorApplication.addAppVersionToUrl(url));
			return true;
		}

		public void onReceivedError(WebView view, int errorCode, String description,
				String failingUrl) {
			// Hides the page so a failed load is not shown; the toast carries the WebView's
			// description.
			view.setVisibility(View.INVISIBLE);
			Toast.makeText(CyrilorApplication.getContext(), "Error: " + description, Toast.LENGTH_SHORT).show();
		}

		public void onPageFinished(WebView view, String url) {

			Log.d(LOG_TAG, "onPageFinished");
			setProgress(Window.PROGRESS_END);
			// The spinner goes away here, but the WebView stays invisible until resize runs.
			hideSpinner();
			CookieSyncManager.getInstance().sync();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Skipped while finishing, so a load during shutdown does not bring up a spinner on a
			// closing activity.
			if(!isFinishing()) {
				webview.setVisibility(View.INVISIBLE);
				showSpinner();
				if (_btnPaypal != null)
					_btnPaypal.setVisibility(View.INVISIBLE);
			}
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
			// Any SSL error cancels the load; the toast shows only the numeric primary error code.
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
			// Confirms the alert at once and returns true, so no dialog appears and the script
			// continues; the message only goes to the log.
			result.confirm();
			return true;
		}

		@Override
		public void onProgressChanged(WebView view, int progress) {
			Log.d(LOG_TAG, "progress: " + progress);
			// WebView reports 0 to 100 while window progress runs 0 to 10000, so multiplying by
			// 100 maps 100 onto PROGRESS_END.
			PurchaseActivity.this.setProgress(progress * 100);
		}
	}

	private void loadMembersFromBundle(Bundle bun) {
		// Intent extras win over saved state; the saved bundle is used only when the intent
		// carries none. One of the two must be non-null, because the result is read without a
		// check.
		Bundle extras = getIntent().getExtras();
		if (extras == null)
			extras = bun;

		_Url = extras.getString("BUNDLE_KEY_URL");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the URL under the same key that loadMembersFromBundle reads.
		outState.putString("BUNDLE_KEY_URL", _Url);
	}

	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);

		// Re-applies sizing with the last reported content height and the new screen dimensions.
		resize();
	}

	/**
	 * Page script calls these methods through androidJsInterface, not on the UI thread, so each
	 * one posts its work to _handler.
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
					new AlertDialog.Builder(PurchaseActivity.this).setTitle("HTML").setMessage(html)
							.setPositiveButton(android.R.string.ok, null).setCancelable(false)
							.create().show();

				}
			});
		}

		/**
		 * Any value other than exactly "show", null included, hides the button. _paypalVisible
		 * records the wanted state even while _btnPaypal is null.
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
			_handler.post(new Runnable() {
				public void run() {
					Log.i(LOG_TAG, "clickBuy - downloadListJson: " + downloadListJson + "  artist: "
							+ artist + "  trackName: " + trackName);
					String contentData = getContentDataToForward();
					Log.i(LOG_TAG, " - contentData: " + contentData);

					
					// Hands the download to DownloadService, shows an interstitial, and then
					// finishes so the user leaves the purchase page.
					DownloadService.startRingtoneDownload(downloadListJson, artist, trackName,
							contentId, isCustomize, contentData);
					DownloadService.showInterstitialAd(Ads);
					PurchaseActivity.this.finish();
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
					PurchaseActivity.this.finish();
				}
			});
		}

		public void startAlbumDownload(final String downloadListJson, final String artistName,
				final String albumName) {
			_handler.post(new Runnable() {
				public void run() {
					Log.i(LOG_TAG, "clickBuy - downloadUrls: " + downloadListJson + "  albumName: "
							+ albumName + " artistName: " + artistName);
					String contentData = getContentDataToForward();
					Log.i(LOG_TAG, " - contentData: " + contentData);
					
					DownloadService.startAlbumDownload(downloadListJson, artistName, albumName,
							contentData);
					DownloadService.showInterstitialAd(Ads);
					PurchaseActivity.this.finish();
				}
			});
		}

		/**
		 * The height is in dp. It is ignored once the activity is finishing, since resize would
		 * touch the views of a closing activity.
		 */
		public void setPageDimensions(final int height) {
			_handler.post(new Runnable() {
				public void run() {
					if (!PurchaseActivity.this.isFinishing()) {
						Log.i(LOG_TAG, "setPageDimensions - height: " + height);
						_contentHeight = height;
						resize();
						hideSpinner();
					}
				}
			});
		}

		/**
		 * Returns null when getContentData throws JSONException, so downloads still start, with
		 * null content data.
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
