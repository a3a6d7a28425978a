/*
 * Shows an artist as a header WebView with tabs above a content WebView. The header page is loaded
 * once, with the artist id and the starting tab. Its clickTab calls switch the active tab, and
 * setupView then either shows the info markup delivered by pageLoad or has the base class list
 * songs or albums. Intent extras set the starting tab and artist, and an album id above zero
 * always opens on the albums tab.
 */
package com.cyrilor.android;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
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

public class ArtistActivity extends BaseWebActivity {
	private static final String	LOG_TAG			= "ArtistActivity";

	private WebView				_webViewHead;
	private WebView				_webViewContent;

	private WebSettings			_webSettings;

	private ArtistActivity		_activity;

	private String				_artistName;
	private String				_infoMarkup;
	private int					_artistId;
	private int					_albumId;
	private String				_listMode;
	private String				_activeTabStr;

	private ActiveTab			_activeTab		= ActiveTab.songs;

	/**
	 * Constant names are lowercase because they are looked up with valueOf, which throws
	 * IllegalArgumentException on any name that differs, case included.
	 */
	public enum ActiveTab {
		info, songs, albums
	}

	private Handler				_handler		= new Handler();
	private boolean				_firstTime		= true;

	@Override
	public void onCreate(Bundle bun) {
		setContentView(R.layout.artist);
		super.onCreate(bun);

		loadMembersFromBundle(bun);

		_activity = this;

		_webViewHead = (WebView) findViewById(R.id.webviewArtistHeader);
		_webViewHead.setBackgroundColor(0);
		_webViewHead.setWebViewClient(new BrowseWebViewClient());
		_webViewHead.setWebChromeClient(new MyWebChromeClient());
		_webViewHead.addJavascriptInterface(new HeaderJavaScriptInterface(), "androidJsInterface");

		_webSettings = _webViewHead.getSettings();
		_webSettings.setSavePassword(false);
		_webSettings.setSaveFormData(false);
		_webSettings.setJavaScriptEnabled(true);
		_webSettings.setSupportZoom(false);
		_webSettings.setBuiltInZoomControls(false);

		_webViewContent = (WebView) findViewById(R.id.webviewArtistContent);

		setupView();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	private void setupView() {
		setWebViewHeadLayout();
		switch (_activeTab) {
		case info:
			showInfo();
			break;
		case songs:
			_listContent = "Songs";
			// Zero replaces any album id left over from an earlier tab.
			super._albumId = 0;
			loadList();
			break;
		case albums:
			// With album 42 the albums tab lists that album's songs; with 0 or -1 it lists the
			// albums.
			if (_albumId > 0) {
				_listContent = "Songs";
				super._albumId = _albumId;
			} else {
				_listContent = "Albums";
			}
			loadList();
			break;
		}

		// Only the first setup loads the header; later tab switches rebuild the content view and
		// leave the header page as it is.
		if (_firstTime) {
			_firstTime = false;

			// The enum's toString gives its lowercase name, so the songs tab yields
			// activeTab=songs followed by the artist id and version code.
			String headerUrl = Constants.CYRILOR_BASE_ARTIST_WEBVIEW_URL + "?view=nav&activeTab=" + _activeTab.toString() + "&a="
					+ _artistId + "&v=" + CyrilorApplication.getVersionCode();
			
			Log.d(LOG_TAG, "artist header URL: " + headerUrl);
			
			_webViewHead.loadUrl(headerUrl);
		}
	}

	private void showInfo() {
		// Null or blank markup leaves the content view as it was; pageLoad calls this again once
		// markup arrives.
		if (_infoMarkup != null && _infoMarkup.trim().length() > 0) {
			_webViewContent.loadData(_infoMarkup, "text/html", "utf-8");
		}
	}

	private void loadList() {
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
		int headerWebViewHeight = (int) (headerWebViewHeight_px * scale);

		int topBarHeight_px = 66;
		int topBarHeight = (int) (topBarHeight_px * scale);

		ViewGroup.LayoutParams lpHeader = _webViewHead.getLayoutParams();
		ViewGroup.LayoutParams lpContent = _webViewContent.getLayoutParams();

		_webViewContent.setVisibility(View.VISIBLE);

		lpHeader.height = headerWebViewHeight;
		// Heights are dp values scaled by density and truncated. At density 2 the header takes 270
		// px and the top bar 132 px, so a 1280 px display leaves 878 px for the content.
		lpContent.height = height - (headerWebViewHeight + topBarHeight);

		_webViewHead.setLayoutParams(lpHeader);
		_webViewContent.setLayoutParams(lpContent);

		Log.i(LOG_TAG, "WebViewContent height: " + lpContent.height + " W: " + lpContent.width + "  WebViewHead height: " + lpHeader.height
				+ " W: " + lpHeader.width + "  Window H: " + height + " W: " + width);
	}

	private void loadMembersFromBundle(Bundle bun) {
		// Intent extras win over the saved-state bundle; with neither, the method returns and the
		// fields keep their defaults.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			bun = extras;
		} else if (bun == null) {
			return;
		}
		_listMode = bun.getString("BUNDLE_KEY_PLAYLIST_SORT");

		_activeTabStr = bun.getString("BUNDLE_KEY_ARTIST_ACTIVE_TAB");
		// The tab string must match an enum name exactly, so "songs" works but "Songs" throws. A
		// missing or empty string keeps the current tab.
		if (_activeTabStr != null && !_activeTabStr.equals("")) {
			_activeTab = ActiveTab.valueOf(_activeTabStr);
		}
		_artistId = bun.getInt("BUNDLE_KEY_ARTIST_PROFILE_ID", -1);
		_albumId = bun.getInt("BUNDLE_KEY_ARTIST_ALBUM_ID", -1);
		_artistName = bun.getString("BUNDLE_KEY_ARTIST_NAME");
		setTitle(_artistName);
		// A positive album id overrides the requested tab, so the activity opens on that album's
		// songs.
		if (_albumId > 0) {
			_activeTab = ActiveTab.albums;
		}

	}

	private void parseAndSetupView(String tabName) {
		if (tabName != null && !tabName.equals("")) {
			// The name is lowercased first, so "Albums" from the header selects albums; null or
			// empty does nothing.
			ActiveTab active = ActiveTab.valueOf(tabName.toLowerCase());
			_activeTab = active;
			setupView();
		}
	}

	private void forgetAlbum() {
		// Both copies are cleared because setupView reads the local id for the albums tab, while
		// the base class keeps its own.
		_albumId = 0;
		super._albumId = 0;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Display height can change with the configuration, so both view heights are recomputed;
		// the header page is not reloaded.
		setWebViewHeadLayout();
	}

	final class MyWebChromeClient extends WebChromeClient {
		@Override
		public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
			Log.d(LOG_TAG, "JSAlert: " + message);
			result.confirm();
			return true;
		}

		@Override
		public void onProgressChanged(WebView view, int progress) {
			_activity.setProgress(progress * 100);
		}
	}

	private final class HeaderJavaScriptInterface {
		HeaderJavaScriptInterface() {
		}

		public void clickTab(final String tabName) {
			// JavaScript interface calls arrive off the UI thread, so the work is posted to
			// _handler, which was created on the main thread.
			_handler.post(new Runnable() {
				@Override
				public void run() {
					Log.i(LOG_TAG, "clickTab - tabName: " + tabName);
					// set active tab & setup again
					forgetAlbum();
					parseAndSetupView(tabName);
				}
			});
		}

		public void pageLoad(final String infoMarkup, final String artistName) {
			_handler.post(new Runnable() {
				@Override
				public void run() {
					Log.i(LOG_TAG, "pageLoad - infoMarkup: " + infoMarkup);
					_infoMarkup = infoMarkup;
					_artistName = artistName;
					ArtistActivity.this.setTitle(_artistName);

					// Markup that arrives while another tab is active is only stored; showInfo
					// uses it once the info tab is chosen.
					if (_activeTab == ActiveTab.info) {
						showInfo();
					}
				}
			});
		}
	}

	private class BrowseWebViewClient extends WebViewClient {
		BrowseWebViewClient() {
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Log.i(LOG_TAG, "URL CHANGED: " + url);
			// The store's own links load here, others open the browser, as on the other store pages.
			return new BaseWebActivity.BrowseWebViewClient().shouldOverrideUrlLoading(view, url);
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Only the header uses this client, so a failed header load hides the header and shows
			// the error text in a toast.
			view.setVisibility(View.INVISIBLE);
			Toast.makeText(_activity, "Oh no! " + description, Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// onJsAlert logs and confirms this alert, so each finished header load adds one log
			// line instead of a dialog.
			_webViewHead
					.loadUrl("javascript:(function(){ alert( 'onPageFinished : " + LOG_TAG + " JAVA to JS to JAVA is working' ); })()");
		}
	} // BrowseWebViewClient

}
