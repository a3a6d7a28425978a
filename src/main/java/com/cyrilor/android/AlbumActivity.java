/*
 * Shows one album as two stacked WebViews: a header page loaded here from the album and artist
 * ids, and a content list that the base class loads. Ids and the artist name come from the
 * launching intent, or from saved state when there are no extras. They are read before the layout
 * step builds the header URL. The header page calls back through a JavaScript interface whose
 * calls are posted to the UI thread, where they retitle the activity or open a purchase screen.
 */
package com.cyrilor.android;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import org.json.JSONException;

public class AlbumActivity extends BaseWebActivity {
	private static final String		LOG_TAG 		= "AlbumActivity";
	
	private WebView					_webViewHead;
	private WebView					_webViewContent;
	private WebSettings				_webSettings;

	private AlbumActivity			_activity;

	private String					_artistName;
	private String					_albumName;
	private String					_infoMarkup;
	private int						_artistId;
	private int						_albumId;
	private String					_listMode;
	private String					_activeTabStr;
	
	/**
	 * Created while the activity is constructed, so it posts to the main thread's looper, which
	 * lets the JavaScript interface safely touch views and start activities.
	 */
	private Handler					_handler 		= new Handler();
	private boolean					_firstTime		= true;

	@Override
	public void onCreate(Bundle bun) {
		setContentView(R.layout.album);
		super.onCreate(bun);
		
		loadMembersFromBundle(bun);
		
		_activity = this;

		_webViewHead = (WebView) findViewById(R.id.webviewAlbumHeader);
		// Color 0 is fully transparent, so whatever lies behind the header page shows through.
		_webViewHead.setBackgroundColor(0);
		_webViewHead.setWebViewClient(new BrowseWebViewClient());
		_webViewHead.setWebChromeClient(new MyWebChromeClient());
		// The header page calls pageLoad and launchPurchase through this name.
		_webViewHead.addJavascriptInterface(new HeaderJavaScriptInterface(), "androidJsInterface");
		
		_webSettings = _webViewHead.getSettings();
		_webSettings.setSavePassword(false);
		_webSettings.setSaveFormData(false);
		_webSettings.setJavaScriptEnabled(true);
		_webSettings.setSupportZoom(false);
		_webSettings.setBuiltInZoomControls(false);

		_webViewContent = (WebView) findViewById(R.id.webviewAlbumContent);
		
		setupView();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	private void setupView() {
		setWebViewHeadLayout();
		loadList();
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	
	private void loadList() {
		// The base class keeps its own _albumId, so the id is copied in before init or loadUrl
		// runs.
		super._albumId = _albumId;
		if (!super.isInit()) {
			super.init(this, _webViewContent, LOG_TAG);
		} else {
			super.loadUrl();
		}
	}
	
	private void setWebViewHeadLayout() {
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();

		int height = disp.getHeight();
		int width = disp.getWidth();

		float scale = CyrilorApplication.getContext().getResources().getDisplayMetrics().density;
		int headerWebViewHeight_px = 135;
		// Heights are dp values scaled by density and truncated. At density 1.5 the header is
		// (int) 202.5 = 202 px and the top bar is 99 px, so an 800 px display leaves 800 - 301 =
		// 499 px for the content.
		int headerWebViewHeight = (int) (headerWebViewHeight_px * scale);
		
		int topBarHeight_px = 66;
		int topBarHeight = (int) (topBarHeight_px * scale); 

		ViewGroup.LayoutParams lpHeader = _webViewHead.getLayoutParams();
		ViewGroup.LayoutParams lpContent = _webViewContent.getLayoutParams();
		
		_webViewContent.setVisibility(View.VISIBLE);

		lpHeader.height = headerWebViewHeight;
		lpContent.height = height - (headerWebViewHeight + topBarHeight);

		_webViewHead.setLayoutParams(lpHeader);
		_webViewContent.setLayoutParams(lpContent);

		Log.i(LOG_TAG, "WebViewContent height: " + lpContent.height + " W: " + lpContent.width + "  WebViewHead height: " + lpHeader.height
				+ " W: " + lpHeader.width + "  Window H: " + height + " W: " + width);

		// For album 7, artist 3 and version code 12 this gives the base URL followed by
		// ?&m=7&a=3&v=12. An id is -1 when the bundle lacks its key and 0 when there was no bundle
		// at all.
		String headerUrl = Constants.CYRILOR_BASE_ALBUM_WEBVIEW_URL + "?&m=" + _albumId + "&a=" + _artistId + "&v=" + CyrilorApplication.getVersionCode();
		
		Log.d(LOG_TAG, "album header URL: " + headerUrl);
		
		_webViewHead.loadUrl(headerUrl);
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}
	
	private void loadMembersFromBundle(Bundle bun) {
		// Intent extras win over the saved-state bundle; with neither, the method returns and
		// every field keeps its default.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			bun = extras;
		} else if (bun == null) {
			return;
		}
		_listMode = bun.getString("BUNDLE_KEY_PLAYLIST_SORT");
		_artistId = bun.getInt("BUNDLE_KEY_ARTIST_PROFILE_ID", -1);
		_albumId = bun.getInt("BUNDLE_KEY_ARTIST_ALBUM_ID", -1);
		_artistName = bun.getString("BUNDLE_KEY_ARTIST_NAME");
		// The title starts as the artist name until the header's pageLoad replaces it with the
		// album name.
		setTitle(_artistName);
	}

	final class MyWebChromeClient extends WebChromeClient {
		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			Log.d(LOG_TAG, "JSAlert: " + message);
			// Confirming and returning true handles the alert here, so no dialog appears and the
			// message only reaches the log.
			result.confirm();
			return true;
		}

		@Override
		public void onProgressChanged(WebView view, int progress) {
			// WebView reports 0 to 100, while the window progress bar runs to 10000, so 50 becomes
			// 5000.
			_activity.setProgress(progress * 100);
		}
	}
	
	private final class HeaderJavaScriptInterface {
		HeaderJavaScriptInterface() {
		}

		public void pageLoad( final String albumName, final String artistName) {
			// JavaScript interface calls arrive on a WebView thread rather than the UI thread, so
			// the work is posted to _handler.
			_handler.post(new Runnable() {
				public void run() {
					Log.i(LOG_TAG, "pageLoad - albumName: " + albumName);
					_albumName = albumName;
					_artistName = artistName;
					setTitle(_albumName);

				}
			});
		}
		
		public void launchPurchase( final String purchaseUrl, final boolean firstTimeUser ) {
			_handler.post(new Runnable() {
				public void run() {
					Log.i(LOG_TAG, "launchPurchase - purchaseUrl: " + purchaseUrl);
					
					Intent intent;
					if ( firstTimeUser ) {
						intent = new Intent(CyrilorApplication.getContext(), PurchaseActivityFullscreen.class );
					} else {
						intent = new Intent(CyrilorApplication.getContext(), PurchaseActivity.class );
					}
					
					intent.putExtra("BUNDLE_KEY_URL", purchaseUrl);

					try {
						// Content data is attached only when non-empty; a JSONException drops it,
						// but the purchase screen still opens.
						String contentData = getContentData();
						if (!TextUtils.isEmpty(contentData)) {
							intent.putExtra("BUNDLE_KEY_CONTENT_DATA", contentData);
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					startActivity(intent);
				}
			});
		}
	}
	
	private class BrowseWebViewClient extends WebViewClient {
		BrowseWebViewClient() {
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.i(LOG_TAG, "URL CHANGED: " + url );
			// The store's own links load here, others open the browser, as on the other store pages.
			return new BaseWebActivity.BrowseWebViewClient().shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Only the header uses this client, so a failed load hides the header and shows the
			// error text in a toast.
			view.setVisibility(View.INVISIBLE);
			Toast.makeText(_activity, "Oh no! " + description, Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onPageFinished(WebView view, String url){
			// onJsAlert catches this alert, logs it and confirms it, so each finished header load
			// leaves one log line showing that Java to JavaScript to Java works.
			_webViewHead.loadUrl("javascript:(function(){ alert( 'droid onPageFinished in AlbumActivity : JAVA to JS to JAVA is working' ); })()");
		}
	} // BrowseWebViewClient
}
