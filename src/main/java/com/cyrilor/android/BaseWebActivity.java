/*
 * Hosts a WebView that shows server-rendered catalog pages and acts as the native side of those
 * pages. Page state comes from the intent extras or the saved bundle in onCreate; a subclass then
 * calls init, which installs the clients, settings and JavaScript bridge, loads the first URL and
 * creates the MediaPlayer. The page calls back through androidJsInterface on a non-UI thread, so
 * almost every bridge method posts its work to _handler; native results go back to the page by
 * loading "javascript:jsFace..." URLs. The playback flags (_playingURL, _isPlaying, _isPreped) are
 * shared by the bridge, the player listeners and the page callbacks. The last-download fields are
 * written by download callbacks and read by kickOffSetAs.
 */
package com.cyrilor.android;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.CookieSyncManager;
import android.webkit.JsResult;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.cyrilor.android.dialogs.PaymentDialog;
import com.cyrilor.android.models.Content;
import com.cyrilor.android.rd.RingdroidEditActivity;
import com.cyrilor.android.rd.RingdroidSaveDialogActivity;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BaseWebActivity extends BaseActivity
{
	/**
	 * Not final because init appends the caller's tag; for example, logTag "Artist" gives
	 * "BaseWebActivity: Artist".
	 */
	private String					LOG_TAG					= "BaseWebActivity";
	/**
	 * Assigned in onCreate and used as the Toast context inside the WebViewClient callbacks.
	 */
	private BaseWebActivity			_activity;

	private WebView					_webView				= null;
	private WebSettings				_webSettings;
	/**
	 * _isPreped means prepareAsync has finished for _playingURL, _isPlaying means audio is running
	 * now, and an empty _playingURL means no source is loaded; every reset path clears all three
	 * together.
	 */
	private boolean					_isPreped				= false;
	private boolean					_isPlaying				= false;
	private String					_playingURL				= "";

	/**
	 * Query inputs for loadUrl, filled by loadMembersFromBundle; a null _searchTerm means browse
	 * mode, and any non-null value, even empty, selects search.
	 */
	protected String				_searchTerm				= "";
	private String					_category				= "";
	protected String				_price					= "Paid";
	/**
	 * Never reassigned in this class, so every load requests page 1.
	 */
	private int						_pageNumber				= 1;
	protected String				_listSort				= "";

	protected String				_listContent			= "";
	private Context					_context;
	private int						_artistId				= 0;
	protected boolean				_featured				= false;

	private MediaPlayer				_mediaPlayer;
	private boolean					_isInit					= false;
	private String					_contentType			= null;
	/**
	 * The default only lasts when there are neither intent extras nor a saved bundle; otherwise
	 * getString overwrites it, with null when the key is absent.
	 */
	private String					_webPageName			= "browseCatalog";
	/**
	 * Checked first by loadUrl, so a positive value overrides the artist, search, featured and
	 * category selectors.
	 */
	public int						_albumId;
	/**
	 * Set only by clickSeeChannel; it matters only while _featured is true.
	 */
	private int						_channelId;
	private boolean					_searchMode				= false;

	/**
	 * The back event that WebView history could not consume, kept so sendBack can replay it to the
	 * superclass.
	 */
	private KeyEvent				_lastKeyEvent			= null;

    /**
     * Filled by the download completion callback and read by kickOffSetAs; cleared on back
     * navigation. Both stay null until a download has finished.
     */
    private Uri                     _lastDownloadedContent_uri = null;
    private String                  _lastDownloadedContent_artistName = null;
    /**
     * Key under which the completion callback is registered with DownloadService, so
     * cleanupCallbacksAndSetAs can unregister it.
     */
    private URL                     lastRequestedUrl;

	LinearLayout					layoutSortControls		= null;

	public boolean isInit()
	{
		return _isInit;
	}

	/**
	 * The touch listener gives the WebView focus on press and release so page inputs can take
	 * keys; returning false leaves the event to the WebView, so scrolling and clicks still work.
	 */
	public void setWebView(WebView webView)
	{
		_webView = webView;
		_webView.setOnTouchListener(new View.OnTouchListener()
		{

			public boolean onTouch(View v, MotionEvent event)
			{

				switch (event.getAction())
				{
					case MotionEvent.ACTION_DOWN:
					case MotionEvent.ACTION_UP:
						if (!v.hasFocus())
						{
							v.requestFocus();
						}
						break;
				}
				return false;
			}
		});
	}

	public WebView getWebView()
	{
		return _webView;
	}

	@Override
	public void onCreate(Bundle bun)
	{
		// Assigned before super.onCreate so anything BaseActivity.onCreate does with it already
		// sees false; onStart decides on the ad instead.
		shouldShowAdOnCreation = false; // we'll show on start
		super.onCreate(bun);
		_activity = this;

		// Runs after super.onCreate; a subclass must call init afterwards, because initControls
		// reads these fields.
		loadMembersFromBundle(bun);
	}
	
	public void onStart(){
		super.onStart();
		
		Intent intent = getIntent(); 
		if(intent == null || intent.getExtras() == null) return;
		
		// getBoolean returns false for a missing key, so the ad is shown only when the launcher
		// explicitly asked for it.
		Boolean shouldShowAdOnStart = intent.getExtras().getBoolean(Constants.BUNDLE_KEY_AD_SHOW_ON_START);
		
		if(shouldShowAdOnStart){
			if(Ads != null) Ads.showAd(getAdMarvelSiteId());
		}
	}

	/**
	 * setWebView must come before initControls, which reaches the view through getWebView.
	 */
	public void init(Context ctx, WebView wv, String logTag)
	{
		_context = ctx;

		if (logTag != null && !"".equals(logTag))
		{
			LOG_TAG = LOG_TAG + ": " + logTag;
		}
		setWebView(wv);

		initControls();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Only the first back press (repeat count 0) walks WebView history; held-key repeats and
		// all other keys go straight to the superclass.
		boolean toReturn = false;
		// Check if the key event was the Back button and if there's history
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0)
		{
			if (_webView.canGoBack())
			{
                // Detaches the pending download callback before leaving the page, so a later
                // completion neither calls jsFace.setDownloadDone on the next page nor leaves
                // set-as data from the old one.
                cleanupCallbacksAndSetAs();
				_webView.goBack();
				toReturn = true;
			}
			else
			{
				// Kept so that a later JavaScript goBack can replay the same event.
				_lastKeyEvent = event;

				toReturn = super.onKeyDown(keyCode, event);
			}
		}
		else
		{
			toReturn = super.onKeyDown(keyCode, event);
		}

		return toReturn;
	}

    /**
     * lastRequestedUrl itself is kept, so a repeated call just unregisters the same URL again.
     */
    private void cleanupCallbacksAndSetAs() {
        if (lastRequestedUrl != null) {
            DownloadService.removeDownloadCompletionCallback(lastRequestedUrl);
        }
        _lastDownloadedContent_uri = null;
        _lastDownloadedContent_artistName = null;
    }

    /**
     * Skips the WebView history check and hands a back press straight to the superclass; it builds
     * a fresh ACTION_DOWN event when no real one has been stored yet.
     */
    public void sendBack()
	{

		super.onKeyDown(KeyEvent.KEYCODE_BACK, _lastKeyEvent != null ? _lastKeyEvent : new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Resetting returns the player to idle; clearing _playingURL makes the next playAudio
		// count as a new source, because "".contains(url) is false for any non-empty url.
		if (_mediaPlayer != null) _mediaPlayer.reset();
		_playingURL = "";
		_isPlaying = false;
		_isPreped = false;
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// After release the player cannot be reused; nothing in this class creates a new one.
		if (_mediaPlayer != null) _mediaPlayer.release();
	}

	private void loadMembersFromBundle(Bundle bun)
	{
		// Intent extras take precedence over the saved state; the saved bundle is used only when
		// the intent carries no extras.
		Bundle data = getIntent().getExtras();

		if (data != null)
		{
			bun = data;
		}
		else if (bun == null)
		{
			return;
		}

		// Missing keys read as null, 0 or false and overwrite the field defaults; for example, a
		// missing cost key makes _price null, and loadUrl then sends "Paid".
		_listContent	= bun.getString("BUNDLE_KEY_PLAYLIST_CONTENT");
		_listSort		= bun.getString("BUNDLE_KEY_PLAYLIST_SORT");
		_price			= bun.getString("BUNDLE_KEY_PLAYLIST_COST");
		_searchTerm		= bun.getString("query");
		_category		= bun.getString("BUNDLE_KEY_CATEGORY");
		_artistId		= bun.getInt("BUNDLE_KEY_ARTIST_PROFILE_ID");
		_featured		= bun.getBoolean("BUNDLE_KEY_PLAYLIST_FEATURED", false);
		_contentType	= bun.getString("BUNDLE_KEY_CONTENT_TYPE");
		_webPageName	= bun.getString("BUNDLE_KEY_WEB_PAGE_NAME");
	}

	@Override
	protected void onSaveInstanceState(Bundle outState)
	{
		// Writes the same keys loadMembersFromBundle reads; _albumId, _channelId and _pageNumber
		// are not saved.
		super.onSaveInstanceState(outState);

		outState.putString("query",							_searchTerm);
		outState.putString("BUNDLE_KEY_CATEGORY",			_category);
		outState.putString("BUNDLE_KEY_PLAYLIST_CONTENT",	_listContent);
		outState.putString("BUNDLE_KEY_PLAYLIST_SORT",		_listSort);
		outState.putString("BUNDLE_KEY_PLAYLIST_COST",		_price);
		outState.putString("BUNDLE_KEY_CONTENT_TYPE",		_contentType);
		outState.putString("BUNDLE_KEY_WEB_PAGE_NAME",		_webPageName);
				
		outState.putBoolean("BUNDLE_KEY_PLAYLIST_FEATURED",	_featured);
		outState.putInt("BUNDLE_KEY_ARTIST_PROFILE_ID",		_artistId);
		
	}

	private void initControls()
	{

		// Clients, settings and the bridge are installed before loadUrl so the first page already
		// has androidJsInterface and its callbacks.
		getWebView().setWebViewClient(new BrowseWebViewClient());
		getWebView().setWebChromeClient(new MyWebChromeClient());

		_webSettings = getWebView().getSettings();

		_webSettings.setSavePassword(false);
		_webSettings.setSaveFormData(false);

		_webSettings.setJavaScriptEnabled(true);

		_webSettings.setSupportZoom(false);

		_webSettings.setBuiltInZoomControls(false);

		// A fully transparent background lets the activity's own background show behind the page.
		getWebView().setBackgroundColor(0x00000000);
		// The page reaches JavaScriptInterface's public methods through the global name
		// androidJsInterface.
		getWebView().addJavascriptInterface(new JavaScriptInterface(), "androidJsInterface");

		_searchMode = _searchTerm != null;

		if (_searchMode)
		{
			// Search overrides whatever page name came from the bundle.
			this._webPageName = Constants.WebPageName.search.toString();
		}

		loadUrl();

		setupMediaPlayer();
		_isInit = true;
	}

	/**
	 * Builds base + page name + ".aspx?platform=android", then an optional ct, then exactly one
	 * selector in the order album, artist, search, featured, category, "cat=All", followed by
	 * content, price, sort, page and version. For example, page "browseCatalog", category "Rock &
	 * Pop", other fields unset and _price null give
	 * "...browseCatalog.aspx?platform=android&cat=Rock+%26+Pop&price=Paid&page=1&v=" plus the
	 * version code.
	 */
	public void loadUrl()
	{
		StringBuilder sb = new StringBuilder();

		sb.append(Constants.WEB_PATH_BASE).append(_webPageName).append(".aspx?platform=android");
		
		if(_contentType != null && !"".equals(_contentType)){
			sb.append("&ct=").append(_contentType);
		}

		if (_albumId > 0)
		{
			sb.append("&al=").append(_albumId);
		}
		else if (_artistId > 0)
		{
			sb.append("&a=").append(_artistId);
		}
		else if (_searchTerm != null)
		{
			String searchTerm = null;
			try {
				// Only the search term and category are URL-encoded; contentType, content, price
				// and sort are appended as they are. UTF-8 is always supported, so the catch does
				// not run.
				searchTerm = URLEncoder.encode(_searchTerm, "UTF-8");
			} catch (UnsupportedEncodingException e) {			}
			
			sb.append("&q=").append(searchTerm);
		}
		else if (_featured)
		{
			// A positive channel id asks for that channel, otherwise for the list of featured
			// channels.
			if (_channelId > 0)
			{
				sb.append("&featured=" + _channelId);
			}
			else
			{
				sb.append("&featured=list");
			}
		}
		else if (_category != null)
		{
			try {
				sb.append("&cat=").append(URLEncoder.encode(_category, "UTF-8"));
			} catch (UnsupportedEncodingException e) {			}
		}
		else
		{
			sb.append("&cat=All");
		}

		if (_listContent != null)
		{
			sb.append("&content=").append(_listContent);
		}

		if (_price != null)
		{
			sb.append("&price=").append(_price);
		}
		else
		{
			sb.append("&price=").append("Paid");
		}

		if (_listSort != null)
		{
			sb.append("&sort=").append(_listSort);
		}
		else
		{
			// When no sort is set, the first URL has no sort parameter, but the field becomes
			// "Popular", so later reloads such as genreChanged send sort=Popular.
			_listSort = "Popular";
		}

		sb.append("&page=").append(_pageNumber);
		sb.append("&v=").append(CyrilorApplication.getVersionCode());
		
		String finalUrl = sb.toString();

		if (_listContent == null)
		{
			// Assigned after the URL is built, so only later reloads send content=Songs.
			_listContent = "Songs";
		}

		Log.i(LOG_TAG, "LoadingUrl: " + finalUrl);
		// Paired with hideSpinner in onPageFinished.
		showSpinner();
		Log.d(LOG_TAG, "load url: " + finalUrl);
		getWebView().loadUrl(finalUrl);
	}

	/**
	 * Creates a mediaplayer object and set's it up for this class
	 */
	private void setupMediaPlayer()
	{
		_mediaPlayer = new MediaPlayer();

		_mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

		// Buffer percent goes to the page as jsFace.setBuffer(percent); the alert in the script
		// only reaches MyWebChromeClient.onJsAlert, which logs it.
		_mediaPlayer.setOnBufferingUpdateListener(new MediaPlayer.OnBufferingUpdateListener()
		{
			public void onBufferingUpdate(MediaPlayer mp, int percent)
			{
				Log.i(LOG_TAG, "onBufferingUpdate: " + percent);
				getWebView().loadUrl("javascript:(function(){alert( 'JSPercent: " + percent + "'); jsFace.setBuffer(" + percent + ");})();");
			}
		});

		_mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener()
		{
			public void onPrepared(MediaPlayer mp)
			{
				// prepareAsync ends here, so a new source starts playing without a second tap, and
				// the progress loop starts with it.
				mp.start();
				_isPreped = true;
				_isPlaying = true;

				startPlayProgressUpdater();
			}
		});

		_mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
		{
			public void onCompletion(MediaPlayer mp)
			{
				// Clearing the state makes a repeat tap on the same preview load it again from
				// scratch.
				_playingURL = "";
				_isPlaying = false;
				_isPreped = false;

				Runnable notification = new Runnable()
				{
					public void run()
					{
						getWebView().loadUrl("javascript:jsFace.setPlayDone();");
					}
				};

				_handler.postDelayed(notification, 500);
			}
		});

		_mediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener()
		{
			public boolean onError(MediaPlayer mp, int what, int extra)
			{
				Log.d(LOG_TAG, "what: " + what + " - extra:" + extra);
				// Returning false makes MediaPlayer then call the completion listener, which
				// clears the playback flags and tells the page playback is done.
				return false;
			}
		});
	}

	private void playMediaFromURL(final String url)
	{
		// Runs on a new thread so reset and setDataSource do not block the UI thread that posted
		// playAudio.
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				playMediaFromURL_ASYNC(url);
			}
		}).start();
		
	}
	
	private void playMediaFromURL_ASYNC(String url)
	{
		Log.i(LOG_TAG, "StreamURL: " + url);

		// A match is containment, not equality: if _playingURL ends with "/a.mp3", then url
		// "a.mp3" counts as the same source.
		boolean isSameUrl = _playingURL.contains(url);

		try
		{
			// Because contains("") is always true, an empty url never reaches the new-source
			// branch; it just stops and resets the player.
			if ("".equals(url))
			{
				_playingURL = "";
				_mediaPlayer.stop();
				_mediaPlayer.reset();
			}

			// A different url always replaces the source; onPrepared starts it later, so _isPreped
			// stays false until then.
			if (isSameUrl == false)
			{
				_mediaPlayer.reset();
				_mediaPlayer.setDataSource(url);
				_mediaPlayer.prepareAsync();
				_playingURL = url;
				_isPreped = false;
			}
			else if (isSameUrl == true && _isPlaying == true)
			{
				Log.i(LOG_TAG, "Pause URL: " + url);
				_mediaPlayer.pause();
				_isPlaying = !_isPlaying;
			}
			else if (isSameUrl == true && _isPlaying == false && _isPreped == true)
			{
				Log.i(LOG_TAG, "Start URL: " + url);
				_mediaPlayer.start();
				// Posted because this runs on a worker thread, and the updater calls
				// WebView.loadUrl, which must run on the UI thread.
				_handler.post(new Runnable()
				{
					public void run()
					{
						startPlayProgressUpdater();
					}
				});
				_isPlaying = !_isPlaying;
			}

			if(_isPlaying == false){
			}
		}
		catch (IllegalArgumentException e)
		{
		}
		catch (IllegalStateException e)
		{
		}
		catch (IOException e)
		{
		}
	}

	/**
	 * Every 250 ms while the player is playing, sends position/duration as a whole percent to the
	 * page; for example, 30000 ms of 120000 ms gives 0.25, so 25. The loop stops by itself once
	 * isPlaying is false after a pause, reset or completion. An IllegalStateException from a
	 * player in a bad state ends it without rescheduling.
	 */
	public void startPlayProgressUpdater()
	{
		try
		{
			if (_mediaPlayer.isPlaying())
			{
				float mediaPosition = (float) _mediaPlayer.getCurrentPosition();
				float mediaDuration = (float) _mediaPlayer.getDuration();
				float progress = mediaPosition / mediaDuration;
				int intProgress = (int) (progress * 100);

				getWebView().loadUrl("javascript:jsFace.setProgress(" + intProgress + ");");

				Log.i(LOG_TAG, "" + "startPlayProgressUpdater: " + intProgress);

				Runnable notification = new Runnable()
				{
					public void run()
					{
						startPlayProgressUpdater();
					}
				};

				_handler.postDelayed(notification, 250);
			}
		}
		catch (IllegalArgumentException e)
		{
		}
		catch (IllegalStateException e)
		{
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		Log.d(LOG_TAG, "scrollY: " + getWebView().getScrollY());

		// Only a page that was at the top is pinned back there, 800 ms later, after relayout for
		// the new configuration.
		if (getWebView().getScrollY() == 0)
		{
			Runnable r = new Runnable()
			{
				@Override
				public void run()
				{
					getWebView().scrollTo(0, 0);
				}
			};

			_handler.postDelayed(r, 800);
		}
	}

	/**
	 * Routes links, hides failed pages, keeps the spinner in step with page loads and stops
	 * preview audio whenever a new page starts.
	 */
	protected class BrowseWebViewClient extends WebViewClient
	{
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			// Links to the site stay in this WebView with the app version added; anything else
			// goes to an external ACTION_VIEW handler. Returning true in both cases means the
			// WebView never loads the original url itself.
			if (isSiteUrl(url))
			{
				url = CyrilorApplication.addAppVersionToUrl(url);
				view.loadUrl(url);
			}
			else
			{
				try
				{
					Intent external = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
					external.addCategory(Intent.CATEGORY_BROWSABLE);
					startActivity(external);
				}
				catch (ActivityNotFoundException e)
				{
					// With no app to handle the link, it is logged and the page stays where it is.
					Log.e(LOG_TAG, "no activity for url: " + url, e);
				}
			}
			return true;
		}

		/**
		 * True only for http or https on the same host as WEB_PATH_BASE, compared ignoring case;
		 * other schemes, and hosts that differ even by a subdomain prefix, count as external.
		 */
		private boolean isSiteUrl(String url)
		{
			if (url == null)
			{
				return false;
			}
			Uri target = Uri.parse(url);
			String scheme = target.getScheme();
			String baseHost = Uri.parse(Constants.WEB_PATH_BASE).getHost();
			return scheme != null
					&& ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme))
					&& baseHost != null
					&& baseHost.equalsIgnoreCase(target.getHost());
		}
		
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			// The view is hidden so the WebView's own error page is not shown; onPageStarted makes
			// it visible on the next load.
			view.setVisibility(View.INVISIBLE);
		
			String msg;

			// Timeout and connect failures get a connectivity hint; every other code shows the
			// WebView's description.
			switch(errorCode) {
			    case ERROR_TIMEOUT:
			    case ERROR_CONNECT:
			        msg = "Please check your internet connection and try again.";
			        break;
			    default:
			        msg = "Error: " + description;
			}
			
			Analytics.reportError(String.format("WebViewClient:onReceivedError:%s", errorCode), msg, "BaseWebActivity");
		
			Toast.makeText(_activity, msg, Toast.LENGTH_LONG).show();
		}
		
		@Override
		public void onPageFinished(WebView view, String url)
		{
			Log.i(LOG_TAG, "onPageFinished:");
			Log.i(LOG_TAG, "- url:" + url);
		
			// With carrier billing on, the script hides the customize link for items whose price
			// attribute is not '0'; its alert is only logged by onJsAlert.
			if(CyrilorApplication.IsCarrierBilling)
			{
				// hide the customize button for paid content
				getWebView().loadUrl("javascript:(function(){ if( $('div.actionButtons a.item-action').attr('price') !== '0' ) { $('div.actionButtons a.customize').hide(); alert('hide customize'); } })();");
			}

			hideSpinner();
			// Flushes the page's cookies to persistent storage after every completed load.
			CookieSyncManager.getInstance().sync();
		}
		
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon)
		{
			view.setVisibility(View.VISIBLE);
			showSpinner();
			
			// Each new page stops any preview still playing; the catch absorbs any exception the
			// player throws from its current state.
			try
			{
				_mediaPlayer.reset();
				_playingURL = "";
				_isPlaying = false;
				_isPreped = false;
			}
			catch (Exception e)
			{			
			}
		}
		
		@TargetApi(Build.VERSION_CODES.FROYO)
		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error)
		{
			String errMsg = "SSL Error: " + error.getPrimaryError();
		
			Toast.makeText(_activity, errMsg, Toast.LENGTH_SHORT).show();
			
			Log.e(LOG_TAG, errMsg);
		
			// Cancelling aborts the load instead of continuing on a bad certificate; the toast
			// shows only the primary error code.
			handler.cancel();
		}
	}

	/**
	 * Bridge called from page JavaScript on a non-UI thread. Methods that touch views or
	 * activities post to _handler; postAtFrontOfQueue runs ahead of messages already waiting,
	 * while post keeps queue order.
	 */
	final class JavaScriptInterface
	{
		/*****
		 * Spinner management - call to setTitle, showSpinner, and hideSpinner can be called by the Javascript on the page. Since the JavaScript cannot modify GUI elements,
		 * they must be executed in a Runnable on the main GUI thread.
		 *****/
		public void setTitle(final  String title)
		{
			Log.d(LOG_TAG, "setTitle: " + title);
			
			_handler.post(new Runnable()
			{
				public void run()
				{
					BaseWebActivity.this.setTitle(title);
				}
			
			});
		}
		
		public void showSpinner()
		{
			Log.d(LOG_TAG, "showSpinner");
			
			_handler.post(new Runnable()
			{
				public void run()
				{
					BaseWebActivity.this.showSpinner();
				}
			
			});
		}
		
		public void hideSpinner()
		{
			Log.d(LOG_TAG, "hideSpinner");
			
			_handler.post(new Runnable()
			{
				public void run()
				{
					BaseWebActivity.this.hideSpinner();
				}
			});
		}
		
		public void startDownload(final String downloadUrl, final String artist, final String albumName, final String trackName,
				final String contentType, final String contentData)
		{
			_handler.post(new Runnable()
			{
				public void run()
				{
					Log.i(LOG_TAG, "clickBuy - downloadUrl: " + downloadUrl + "  albumName: " + albumName + "  trackName: " + trackName
							+ " contentType:" + contentType + " contentData: " + contentData);
		
					try
					{
						lastRequestedUrl = new URL(downloadUrl);

                        int contentId = 0;

                        try {
                            contentId = new JSONObject(contentData).getInt("ContentId");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // The callback is registered before the download starts, so a quick
                        // completion is not missed; a malformed downloadUrl is logged and nothing
                        // starts.
                        DownloadService.registerDownloadCompletionCallback(lastRequestedUrl, getDownloadCompletionCallback(contentId));
						DownloadService.startDownload(lastRequestedUrl, trackName, artist, contentType, contentData);
                        DownloadService.showInterstitialAd(Ads);
					}
					catch (MalformedURLException e)
					{
						Log.e(LOG_TAG, "download failed", e);
					}
				}
			
			});
		}

		/**********************************************************************
	     * Called by the JavaScript interface when the user clicks on the buy button initiating a purchase
	     * @param purchaseUrl
	     * @param contentData 
	     **********************************************************************/
	    public void launchPurchase(final String purchaseUrl, final boolean firstTimeUser, final boolean isCustomize, final String contentData )
	    {
			_handler.post(new Runnable()
			{
				public void run()
				{
					Log.i(LOG_TAG, "launchPurchase - contentData: " + contentData);
		
					ArrayList<Content> existingContent = null;
					 
					try {
			
					    JSONObject jsonResponse = new JSONObject(contentData);
			
					    if (jsonResponse.getInt("ContentId") > 0)
					    {
					    	existingContent = CyrilorApplication.getDownloadsDBA().getContent(jsonResponse.getInt("ContentId"));
					    }
			
					    
					} catch (JSONException e) {
						Log.i(LOG_TAG, "JSONObject error: " + e.getMessage());
			
					}
					 
					if(existingContent != null && existingContent.size() > 0)
					{
						AlertDialog.Builder builder = new AlertDialog.Builder(BaseWebActivity.this);
						
						builder.setMessage(getResources().getText(R.string.download_already_purchased))
						       .setNeutralButton("Ok", new DialogInterface.OnClickListener() {
						           public void onClick(DialogInterface dialog, int id) {
						                dialog.cancel();
						           }
						       });
						AlertDialog alert = builder.create();
						alert.show();
					}
					else
					{
						 new PaymentDialog(BaseWebActivity.this, purchaseUrl, firstTimeUser, isCustomize, contentData);
					}
		
				}
			});
		}
			
		/**
		 * Reloads with the new category, which only affects the URL when no album, artist, search
		 * or featured selector takes precedence.
		 */
		public void genreChanged(final String genre)
		{				
			Log.i(LOG_TAG, "genreChanged:" + genre);
			_handler.post(new Runnable()
			{
				
				public void run()
				{
					_category = genre;
					loadUrl();
				}
			});
		}
		
		/**
		 * Reloads in place with the new content value as the content parameter.
		 */
		public void clickTab(final String content)
		{
			Log.i(LOG_TAG, "clickTab:" + content);
			_handler.post(new Runnable()
			{
				
				public void run()
				{
					_listContent = content;
					loadUrl();
				}
			});
		}
		
		/**
		 * Hands the preview URL to the player toggle, so tapping the same preview again pauses or
		 * resumes it.
		 */
		public void playAudio(final int contentId, final String previewURL)
		{
			_handler.postAtFrontOfQueue(new Runnable()
			{
				public void run()
				{
					Log.i(LOG_TAG, "clickBadge - url:" + previewURL);
					playMediaFromURL(previewURL);
				}
			
			});
		}

		public void provideZAG(String userId, String zip, String age, String gender)
		{
			// Passing null as carrier keeps any CARRIER value already stored.
			provideZAG(userId, zip, age, gender, null);
		}
		
		/**
		 * Runs directly on the bridge thread without posting; targetInfo.reloadParams comes last
		 * so it can pick up the values just stored.
		 */
		public void provideZAG(String userId, String zip, String age, String gender, String carrier)
		{
			UserSettings.setBoolean("IS_KNOWN_USER", true);
			
			UserSettings.setString("ZIP", zip);
			UserSettings.setString("USER_ID", userId);
			UserSettings.setString("AGE", age);
			UserSettings.setString("GENDER", gender);
			
			if(carrier!=null)
				UserSettings.setString("CARRIER", carrier);
			
			targetInfo.reloadParams();
		}

		/**
		 * Opens the save dialog for the last finished download; the URI and artist name are null
		 * if no download has finished or after a back navigation cleared them. The content data
		 * extra is added only when it can be built.
		 */
		public void kickOffSetAs()
		{
			_handler.postAtFrontOfQueue(new Runnable()
			{
				public void run()
				{
					Toast.makeText(BaseWebActivity.this, "Set as", Toast.LENGTH_SHORT).show();
					
					Intent ringdroidIntent = new Intent(BaseWebActivity.this, RingdroidSaveDialogActivity.class);
					
					ringdroidIntent.setData(_lastDownloadedContent_uri);
					ringdroidIntent.putExtra("BUNDLE_KEY_SAVE_ACTION", true);
					ringdroidIntent.putExtra("BUNDLE_KEY_ARTIST_NAME", _lastDownloadedContent_artistName);
                    String contentData = getContentDataToForward();
                    if (contentData != null)
                        ringdroidIntent.putExtra("BUNDLE_KEY_CONTENT_DATA", contentData);
					ringdroidIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					startActivity(ringdroidIntent);
				}
			});
		}
		
		/**********************************************************************
	     * Called by the JavaScript interface when the content has been purchased; 
	     * starts its download
	     * @param contentId
	     **********************************************************************/
		public void getContent(final int contentId, final String contentTitle, final String artistName, final String contentType, final boolean isAuth)
		{
			_handler.postAtFrontOfQueue(new Runnable()
			{
				public void run()
				{
					Log.i(LOG_TAG, "getContent  contentId: " +  contentId);

	                lastRequestedUrl = DownloadService.buildRingtoneUrlFromContentId(contentId, contentTitle);
					DownloadService.registerDownloadCompletionCallback(lastRequestedUrl, getDownloadCompletionCallback(contentId));

                    String contentData = getContentDataToForward();

	                Log.d(LOG_TAG, "- contentData: " + contentData);

					DownloadService.startDownload(lastRequestedUrl, contentTitle, artistName, contentType, contentData);
                    DownloadService.showInterstitialAd(Ads);
				}
			});
		}
		
		/**
		 * Opens the editor with the content id as both the data URI and an extra; content type,
		 * category, profile and theme come from targetInfo as last filled by getAd.
		 */
		public void customizeContent(final int contentId, final String contentTitle, final String artistName)
		{
			_handler.postAtFrontOfQueue(new Runnable()
			{
				public void run()
				{
					Log.i(LOG_TAG, "customizeContent " +  
							" contentId: " + contentId +
							" title: " + contentTitle +
							" artistName: " + artistName);
					
			        Intent ringdroidIntent = new Intent(_context, RingdroidEditActivity.class);
			        
			        ringdroidIntent.setData(Uri.parse("" + contentId));        
			        ringdroidIntent.putExtra("BUNDLE_KEY_CONTENT_ID", contentId);
					ringdroidIntent.putExtra("BUNDLE_KEY_CONTENT_TITLE", contentTitle);
			        ringdroidIntent.putExtra("BUNDLE_KEY_ARTIST_NAME", artistName);
			        
			        ringdroidIntent.putExtra("BUNDLE_KEY_CONTENT_TYPE", targetInfo.contentType);
					ringdroidIntent.putExtra("BUNDLE_KEY_CATEGORY", targetInfo.category);
					ringdroidIntent.putExtra("BUNDLE_KEY_ARTIST_PROFILE_ID", targetInfo.profile);
					ringdroidIntent.putExtra("BUNDLE_KEY_THEME_ID", targetInfo.themeId);
					
					Bundle extras = ringdroidIntent.getExtras();
					for(String key : extras.keySet()){
						Log.d(LOG_TAG, "- " + key + ": " + extras.get(key));
					}
					
					startActivity(ringdroidIntent);
				}
			});
		}
		
		
		/**
		 * Opens the album in a new activity on the mp3 page instead of reloading this one.
		 */
		public void clickSeeAlbum(final int albumId, final int artistId)
		{
			Log.i(LOG_TAG, "clickSeeAlbum - albumId: " + albumId + "artistId: " + artistId);
			_handler.postAtFrontOfQueue(new Runnable()
			{
				public void run()
				{
					Intent goToAlbum = new Intent(_context, AlbumActivity.class);
					goToAlbum.putExtra("BUNDLE_KEY_ARTIST_ALBUM_ID", albumId);
					goToAlbum.putExtra("BUNDLE_KEY_ARTIST_PROFILE_ID", artistId);
					goToAlbum.putExtra("BUNDLE_KEY_WEB_PAGE_NAME", Constants.WebPageName.mp3.toString());
					
					BaseWebActivity.this.startActivity(goToAlbum);
				}
			});
		}
		
		/**
		 * Reloads in place on the featured channel; the featured branch in loadUrl is reached only
		 * when album, artist and search are not set.
		 */
		public void clickSeeChannel(final int channelId)
		{
			Log.i(LOG_TAG, "clickSeeChannel - channelId: " + channelId);
			_handler.postAtFrontOfQueue(new Runnable()
			{
				public void run()
				{
					_channelId = channelId;
					_featured = true;
					loadUrl();
				}
			});
		}
		
		public void clickSeeArtist(final int profileId)
		{
			_handler.postAtFrontOfQueue(new Runnable()
			{
				public void run()
				{
					Log.i(LOG_TAG, "clickSeeArtist - artistId: " + profileId);
					Intent goToArtist = new Intent(_context, ArtistActivity.class);
					goToArtist.putExtra("BUNDLE_KEY_ARTIST_PROFILE_ID", profileId);
					goToArtist.putExtra("BUNDLE_KEY_WEB_PAGE_NAME", Constants.WebPageName.mp3.toString());
					
					BaseWebActivity.this.startActivity(goToArtist);
				}
			});
		}
		
		/**
		 * Unlike the hardware back key, this skips WebView history and goes straight to the
		 * superclass through sendBack.
		 */
		public void goBack()
		{
			Log.i(LOG_TAG, "goBack()");
			_handler.postAtFrontOfQueue(new Runnable()
			{
				public void run()
				{
					sendBack();
				}
			});	
		}
				
		
		public void repaint()
		{
			_handler.postAtFrontOfQueue(new Runnable()
			{
				public void run()
				{
				}
			});
		}
		
		/**********************************************************************
	     * Called by the JavaScript interface to get an ad
	     * @param contentId
	     * @param contentType 
	     * @param profile
	     * @param categoryId 
	     * @param channelId 
	     * @param siteArea 
	     **********************************************************************/
		public void getAd(final String contentId, final String contentType, final String profile, final String categoryId, final String channelId, final String siteArea) {
			Log.d(LOG_TAG, "getAd " +
						   "[contentId = " + contentId + ", " +
						   "contentType = " + contentType + ", " +
						   "profile = " + profile + ", " +
						   "category = " + categoryId + ", " +
						   "channel = " + channelId + ", " +
						   "siteArea = " + siteArea + "]");

			_handler.postAtFrontOfQueue(new Runnable()
			{
				public void run() {
 					targetInfo.contentId = contentId;
					targetInfo.contentType = contentType;
					targetInfo.profile = profile;
					targetInfo.category = categoryId;
					targetInfo.themeId = channelId;
					targetInfo.siteArea = siteArea;

					Uri url = Uri.parse(getWebView().getUrl());
					Log.d(LOG_TAG, "getAd [fromUrl = " + url + "]");
					
					String siteId = Constants.ADMARVEL_SITE_ID_ANY;
					
					String urlRef = url.getFragment();
					String urlPath = url.getLastPathSegment() != null ? url.getLastPathSegment() : "";
					
					Log.d(LOG_TAG, "getAd [path = " + urlPath + ", ref = " + urlRef + "]");
					
					// resolve site id based on fragment or last path value
					if(urlRef != null && urlRef.startsWith("item"))
						siteId = Constants.ADMARVEL_SITE_ID_ITEM;
					else if(urlPath.equals("contentType.aspx"))
						siteId = Constants.ADMARVEL_SITE_ID_CATEGORY;
					else if(urlPath.equals("pagedView.aspx"))
						siteId = Constants.ADMARVEL_SITE_ID_CATEGORY;
					else if(urlPath.equals("mp3.aspx"))
						siteId = Constants.ADMARVEL_SITE_ID_CATEGORY;
					else if(urlPath.equals("mp3More.aspx"))
						siteId = Constants.ADMARVEL_SITE_ID_CATEGORY;
					else if(urlPath.equals("home.aspx"))
						siteId = Constants.ADMARVEL_SITE_ID_HOME;
					else if(urlPath.equals("artist.aspx"))
						siteId = Constants.ADMARVEL_SITE_ID_PROFILE;		
					else if(urlPath.equals("theme.aspx"))
						siteId = Constants.ADMARVEL_SITE_ID_PROFILE;		
					else if(urlPath.equals("album.aspx"))
						siteId = Constants.ADMARVEL_SITE_ID_ALBUM;
					else if(urlPath.equals("search.aspx")) {
						siteId = Constants.ADMARVEL_SITE_ID_SEARCH;
						targetInfo.searchTerm = url.getQueryParameter("q");
					}
					
					
					// With no Ads object, nothing is shown; the error report names the concrete
					// subclass.
					if(Ads != null) 
						Ads.showAd(siteId);
					else 
						Analytics.reportError("Ads null in BaseWebActivity", "child class was:  " + BaseWebActivity.this.getClass().toString(), BaseWebActivity.this.getClass().toString());

					
				}
			});
		}
		
		public void setAuthStatus(final boolean isAuth)
		{
			_handler.post(new Runnable()
			{
				public void run()
				{
					UserSettings.setBoolean("IS_AUTH", isAuth);
				}
			});
		}

		/**
		 * On success, ignores the result if the activity is finishing; otherwise records the
		 * artist and URI for kickOffSetAs before telling the page with
		 * jsFace.setDownloadDone(contentId). On failure, shows a toast. The fields are written on
		 * the callback's thread, and only the page update is posted to the UI.
		 */
		private DownloadCompletionCallback getDownloadCompletionCallback(final int contentId){
            return new DownloadCompletionCallback() {

                @Override
                public void hasfinishedDownloading(
                        DownloadableItem downloadedItem, final URL requestedUrl,
                        Uri contentUri) {
                    if (BaseWebActivity.this == null || BaseWebActivity.this.isFinishing()){
                        Log.d(LOG_TAG, "Activity finishing");
                        return;
                    }

                    _lastDownloadedContent_artistName = downloadedItem.get_artistName();
                    _lastDownloadedContent_uri = contentUri;

                    _handler.postAtFrontOfQueue(new Runnable()
                    {
                        public void run()
                        {
                            getWebView().loadUrl("javascript:jsFace.setDownloadDone(" + contentId + ");");
                            Log.i(LOG_TAG, "Download completed for: ContentId=" + contentId + ", URL: " + requestedUrl);
                        }
                    });
                }

                @Override
                public void failedDownloading(DownloadableItem downloadedItem,
                        URL requestedUrl, Uri contentUri) {

                    _handler.postAtFrontOfQueue(new Runnable()
                    {
                        public void run()
                        {
                            Toast.makeText(BaseWebActivity.this, "Failed to download", Toast.LENGTH_LONG).show();
                        }
                    });
                }
            };
        
        }

	    /**
	     * Returns null when getContentData throws JSONException, so callers leave the extra out.
	     */
	    private String getContentDataToForward() {
	    	String contentData = null;
	    	try {
	    		contentData = getContentData();
	    	} catch (JSONException e) {
	    		/* Could not parse, omit it from intent */
	    		e.printStackTrace();
	    	}
	    
	    	return contentData;
	    }
	}

	/**
	 * Logs page dialogs, progress and console output instead of showing them.
	 */
	final class MyWebChromeClient extends WebChromeClient
	{
		@Override
		public boolean onJsAlert(WebView view, String url, String message, final JsResult result)
		{
			Log.d(LOG_TAG, "JSAlert: " + message);
			// Confirming right away and returning true means no alert dialog is ever shown; page
			// alerts, including those in this class's injected scripts, only reach the log.
			result.confirm();
			return true;
		}
		
		@Override
		public void onProgressChanged(WebView view, int newProgress) 
		{
			Log.d(LOG_TAG, "progress: " + newProgress);
		}
		
		@TargetApi(Build.VERSION_CODES.FROYO)
		@Override
		public boolean onConsoleMessage(ConsoleMessage consoleMessage) 
		{
			Log.v(LOG_TAG, "Console: " + consoleMessage.message());
			// Returning true marks the message as handled, so it appears only under LOG_TAG at
			// verbose level.
			return true;
		}
	}
}
