/*
 * Tests the store's browsing screens under Robolectric against the StandInServer that server()
 * starts before each test. It covers the drawer and More menu, the androidJsInterface bridge each
 * web screen exposes, link handling, search suggestions, audio previews and ads. What a page's
 * script would do is played by calling bridge methods reflectively and then reading the URL each
 * web view last loaded. Screens are opened by taking the intent that one activity started and
 * building the target from it, so every hop checks the intent as well as the screen.
 */
package com.cyrilor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.SearchManager;
import android.app.SearchableInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import com.admarvel.android.ads.AdMarvelActivity;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.URL;
import java.time.Duration;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class StoreBrowseTest {
	/**
	 * The port is written out, so these URLs only match if server() starts the server on 8642.
	 */
	private static final String PAGES = "http://127.0.0.1:8642/nativeapps/cyrilor/";

	@Before
	public void server() throws Exception {
		StandInServer.start(StandInServer.DEFAULT_PORT);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Calls a bridge method as the page's script does (some bridge classes are private). */
	private static void call(WebView web, String name, Object... args) throws Exception {
		Object js = shadowOf(web).getJavascriptInterface("androidJsInterface");
		// Every declared method with this name and argument count is invoked. setAccessible
		// reaches methods of private bridge classes. Arguments are boxed, so an int reaches an int
		// parameter through invoke's unboxing.
		for (Method m : js.getClass().getDeclaredMethods())
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				m.invoke(js, args);
			}
		// The idle lets UI work that the bridge posted finish before the caller checks the screen.
		idle();
	}

	private static String url(WebView web) {
		return shadowOf(web).getLastLoadedUrl();
	}

	private static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static String banner(Activity a) {
		// The banner is the first child of the ad container, read as text.
		return ((TextView) ((ViewGroup) a.findViewById(R.id.ad)).getChildAt(0)).getText().toString();
	}

	/** Opens the drawer with the Menu key's callback and taps an item; returns the intent it started. */
	private static Intent menu(Activity a, CyrilorMenuItem item) {
		// onPrepareOptionsMenu is the Menu key's callback, and it must leave the drawer visible.
		a.onPrepareOptionsMenu(null);
		assertEquals(View.VISIBLE, a.findViewById(R.id.drawerNav).getVisibility());
		GridView grid = a.findViewById(R.id.content);
		// The grid position is the item's enum ordinal, so CyrilorMenuItem's order must match the
		// drawer's. getNextStartedActivity gives null when the tap starts nothing, as with More.
		grid.performItemClick(grid.getAdapter().getView(item.ordinal(), null, grid), item.ordinal(), 0);
		idle();
		return shadowOf(a).getNextStartedActivity();
	}

	private static <T extends Activity> T open(Class<T> c, Intent i) {
		// The component is checked before building, so a wrong target fails here rather than
		// opening another screen.
		assertEquals(c.getName(), i.getComponent().getClassName());
		return Robolectric.buildActivity(c, i).setup().get();
	}

	private static String get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}

	@Test
	public void drawerAndMoreOpenTheirScreens() throws Exception {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		String[][] pages = { { "Ringtones", "contentType.aspx?platform=android&ct=Ringtone&cat=All&price=Paid&page=1&v=1" },
				{ "MP3s", "mp3.aspx?platform=android&ct=MP3&cat=All&price=Paid&page=1&v=1" }, { "MyContent", "myContent.aspx?platform=android&cat=All&price=Paid&page=1&v=1" } };
		for (String[] p : pages) {
			WebNativeActivity screen = open(WebNativeActivity.class, menu(home, CyrilorMenuItem.valueOf(p[0])));
			// Each drawer item opens WebNativeActivity with its own page. The expected URLs fix
			// the order in which the app writes the query parameters.
			assertEquals(PAGES + p[1], url(screen.findViewById(R.id.webviewNative)));
		}
		open(Home.class, menu(home, CyrilorMenuItem.Home));
		// Wallpapers and Videos start intents with their URL as data. Apps is checked only for
		// ACTION_VIEW.
		assertEquals(Constants.WEB_URL_WALLPAPERS, menu(home, CyrilorMenuItem.Wallpapers).getDataString());
		assertEquals(Constants.WEB_URL_VIDEOS, menu(home, CyrilorMenuItem.Videos).getDataString());
		assertEquals(Intent.ACTION_VIEW, menu(home, CyrilorMenuItem.Apps).getAction());

		menu(home, CyrilorMenuItem.More);
		AlertDialog more = ShadowAlertDialog.getLatestAlertDialog();
		String[] opens = { "/.LoginRegisterActivity", "/.DownloadManagerActivity", "/.rd.RingdroidSelectActivity", "/.AboutAppActivity",
				Constants.WEB_URL_HOME, Intent.ACTION_CHOOSER, Constants.WEB_URL_TERMS };
		for (int i = 0; i < opens.length; i++) {
			shadowOf(more).clickOnItem(i);
			Intent next = shadowOf(home).getNextStartedActivity();
			// toUri(0) writes the component, data or action into one string, so a single contains
			// check fits every item. Item 7 opens a licence dialog instead of an activity.
			assertTrue(opens[i] + " " + next, next.toUri(0).contains(opens[i]));
		}
		shadowOf(more).clickOnItem(7);
		assertTrue(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().contains("Apache License"));
	}

	@Test
	public void bridgeCallsReloadListsAndOpenArtistAndAlbum() throws Exception {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		WebNativeActivity mp3s = open(WebNativeActivity.class, menu(home, CyrilorMenuItem.MP3s));
		WebView web = mp3s.findViewById(R.id.webviewNative);
		call(web, "setTitle", "MP3s");
		assertEquals("MP3s", text(mp3s, R.id.title));
		call(web, "showSpinner");
		assertEquals(View.VISIBLE, mp3s.findViewById(R.id.spinner).getVisibility());
		call(web, "hideSpinner");
		assertEquals(View.INVISIBLE, mp3s.findViewById(R.id.spinner).getVisibility());
		call(web, "goBack"); // before any Back key
		call(web, "genreChanged", "Rock");
		// Each bridge call reloads the list. contains checks only the parameter that changed, not
		// where it sits.
		assertTrue(url(web), url(web).contains("&cat=Rock&"));
		call(web, "clickTab", "Albums");
		assertTrue(url(web), url(web).contains("&content=Albums&"));
		call(web, "clickSeeChannel", 31);
		assertTrue(url(web), url(web).contains("mp3.aspx?platform=android&ct=MP3&featured=31&"));

		call(web, "clickSeeArtist", 11);
		ArtistActivity artist = open(ArtistActivity.class, shadowOf(mp3s).getNextStartedActivity());
		WebView head = artist.findViewById(R.id.webviewArtistHeader), list = artist.findViewById(R.id.webviewArtistContent);
		// clickSeeArtist(11) starts ArtistActivity. Its header view loads the nav page and its
		// list view loads the songs of artist 11.
		assertEquals(PAGES + "artist.aspx?view=nav&activeTab=songs&a=11&v=1", url(head));
		assertEquals(PAGES + "mp3.aspx?platform=android&a=11&content=Songs&price=Paid&page=1&v=1", url(list));
		call(head, "pageLoad", "<p>Bio</p>", "The Copper Lanterns");
		assertEquals("The Copper Lanterns", text(artist, R.id.title));
		call(head, "clickTab", "albums");
		assertTrue(url(list), url(list).contains("&a=11&content=Albums&"));
		call(head, "clickTab", "info");
		// pageLoad hands over the bio and the title. The info tab then shows the bio as loaded
		// data in the list view rather than loading a URL.
		assertEquals("<p>Bio</p>", shadowOf(list).getLastLoadData().data);
		call(list, "getAd", "", "", "11", "", "", "mp3");
		// A last argument of "mp3" picks the category site id for the banner.
		assertEquals("Ad " + Constants.ADMARVEL_SITE_ID_CATEGORY, banner(artist));

		call(list, "clickSeeAlbum", 21, 11);
		AlbumActivity album = open(AlbumActivity.class, shadowOf(artist).getNextStartedActivity());
		// clickSeeAlbum passes the album id first and the artist id second, which appear as m=21
		// and a=11 in the header URL.
		assertEquals(PAGES + "album.aspx?&m=21&a=11&v=1", url(album.findViewById(R.id.webviewAlbumHeader)));
		assertTrue(url(album.findViewById(R.id.webviewAlbumContent)).contains("mp3.aspx?platform=android&al=21&"));
		call(album.findViewById(R.id.webviewAlbumHeader), "pageLoad", "Lamplight Roads", "The Copper Lanterns");
		assertEquals("Lamplight Roads", text(album, R.id.title));
	}

	@Test
	public void genreWithAmpersandListsItsRingtones() throws Exception {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		WebView web = open(WebNativeActivity.class, menu(home, CyrilorMenuItem.Ringtones)).findViewById(R.id.webviewNative);
		call(web, "genreChanged", "R&B");
		// The page is fetched from the URL the view loaded. The two ringtones appear only if the
		// server received the whole genre "R&B" in the cat parameter.
		String page = get(url(web));
		assertTrue(page, page.contains("<b>Velvet Hours (Bridge)</b>") && page.contains("<b>Slow Burn (Hook)</b>"));
	}

	@Test
	public void linksStayOnSiteOrOpenTheBrowser() throws Exception {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		WebView web = home.findViewById(R.id.webviewHome);
		assertTrue(get(url(web)).contains("href='mp3.aspx?featured=31'"));
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, PAGES + "mp3.aspx?featured=31");
		// An on-site link reloads in the same view with v=1 and platform=android appended. An
		// off-site link starts an activity with the URL as its data instead.
		assertEquals(PAGES + "mp3.aspx?featured=31&v=1&platform=android", url(web));
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "http://example.org/a");
		assertEquals("http://example.org/a", shadowOf(home).getNextStartedActivity().getDataString());

		// The artist's and album's headers do the same.
		Intent ids = new Intent().putExtra("BUNDLE_KEY_ARTIST_PROFILE_ID", 11).putExtra("BUNDLE_KEY_ARTIST_ALBUM_ID", 21);
		// Each header activity gets its own copy of ids. The BROWSABLE category in toUri shows
		// that off-site links open as a browser would open them.
		for (WebView head : new WebView[] { Robolectric.buildActivity(ArtistActivity.class, new Intent(ids)).setup().get().findViewById(R.id.webviewArtistHeader),
				Robolectric.buildActivity(AlbumActivity.class, new Intent(ids)).setup().get().findViewById(R.id.webviewAlbumHeader) }) {
			shadowOf(head).getWebViewClient().shouldOverrideUrlLoading(head, PAGES + "mp3.aspx?featured=31");
			shadowOf(head).getWebViewClient().shouldOverrideUrlLoading(head, "http://example.org/b");
			assertEquals(PAGES + "mp3.aspx?featured=31&v=1&platform=android", url(head));
			assertEquals("http://example.org/b#Intent;category=android.intent.category.BROWSABLE;end", StoreDriver.started(Intent.ACTION_VIEW).toUri(0));
		}
		// An ad's links and click open the browser as a browser would.
		home.Ads.showCyrilorAd();
		// showCyrilorAd creates adWebView. Both a link inside the ad and followAdClick from its
		// script start ACTION_VIEW with BROWSABLE.
		WebView ad = home.Ads.adWebView;
		shadowOf(ad).getWebViewClient().shouldOverrideUrlLoading(ad, "http://example.org/c");
		assertEquals("http://example.org/c#Intent;category=android.intent.category.BROWSABLE;end", StoreDriver.started(Intent.ACTION_VIEW).toUri(0));
		call(ad, "followAdClick", "http://example.org/d");
		assertEquals("http://example.org/d#Intent;category=android.intent.category.BROWSABLE;end", StoreDriver.started(Intent.ACTION_VIEW).toUri(0));
	}

	/** A screen started with neither extras nor saved state opens its default page. */
	@Test
	public void screensStartWithoutExtras() throws Exception {
		// With neither extras nor saved state, each screen's web view must still have loaded a
		// page under PAGES.
		for (Class<? extends BaseWebActivity> c : Arrays.asList(WebNativeActivity.class, ArtistActivity.class, AlbumActivity.class))
			assertTrue(c.getName(), url(Robolectric.buildActivity(c).setup().get().getWebView()).startsWith(PAGES));
	}

	@Test
	public void searchSuggestsFromTheServerAndListsResults() throws Exception {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		menu(home, CyrilorMenuItem.Search); // the system search UI; Robolectric shows none
		// As the search UI does: the app's default searchable, its suggestions, then the search intent.
		PackageManager pm = home.getPackageManager();
		// Finds the searchable the way the platform does. The default_searchable meta-data names
		// an activity relative to the package, and that activity's meta-data gives the
		// SearchableInfo whose provider getSuggestions queries for "lamp".
		String name = pm.getApplicationInfo(home.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("android.app.default_searchable");
		ComponentName target = new ComponentName(home, home.getPackageName() + name);
		SearchableInfo si = SearchableInfo.getActivityMetaData(home, pm.getActivityInfo(target, PackageManager.GET_META_DATA), 0);
		Cursor c = ((SearchManager) home.getSystemService(Context.SEARCH_SERVICE)).getSuggestions(si, "lamp");
		assertEquals(2, c.getCount());
		c.moveToFirst();
		// The query column is what choosing the suggestion searches for, and text 2 is its count
		// line.
		String query = c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_QUERY));
		assertEquals("lamplight roads (1 items)", query + " " + c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_2)));
		c.close();

		SongListActivity results = open(SongListActivity.class,
				new Intent(Intent.ACTION_SEARCH).setComponent(si.getSearchActivity()).putExtra(SearchManager.QUERY, query));
		WebView web = results.findViewById(R.id.webviewPlaylist);
		// The search intent carries the chosen query. Spaces in it reach the server as + in q.
		assertEquals(PAGES + "search.aspx?platform=android&q=lamplight+roads&price=Paid&page=1&v=1", url(web));
		assertEquals("Search Results", text(results, R.id.title));
		assertTrue(get(url(web)).contains("<b>Lamplight Roads</b>"));
	}

	@Test
	public void previewPlaysAndReportsToThePage() throws Exception {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		ActivityController<WebNativeActivity> screen = Robolectric.buildActivity(WebNativeActivity.class, menu(home, CyrilorMenuItem.MP3s)).setup();
		WebNativeActivity mp3s = screen.get();
		WebView web = mp3s.findViewById(R.id.webviewNative);
		// Takes the first track in the page's JSON: group 1 is its id and group 2 its PreviewUrl.
		// The page must hold at least one such track.
		Matcher m = Pattern.compile("\"(\\d+)\":\\{[^}]*\"PreviewUrl\":\"([^\"]+)\"").matcher(get(url(web)));
		assertTrue(m.find());
		// Robolectric's MediaPlayer plays no bytes: it is given the length of the file the server streams.
		int ms = get(m.group(2)).length() / 417 * 1152 * 1000 / 44100;
		// The length is registered for the preview's data source before playAudio, so the player
		// made for that URL finds it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(m.group(2)), new ShadowMediaPlayer.MediaInfo(ms, 0));
		call(web, "playAudio", Integer.parseInt(m.group(1)), m.group(2));
		// Preparation completes off the main thread, so the loop sleeps and idles up to 50 times,
		// about one second, until the first progress call has loaded.
		for (int i = 0; i < 50 && !url(web).startsWith("javascript:jsFace.setProgress"); i++) {
			Thread.sleep(20);
			idle();
		}
		assertEquals("javascript:jsFace.setProgress(0);", url(web));
		// Paused, then resumed, on the bridge's thread: the page hears of it from the main thread.
		web.loadUrl("about:blank");
		// about:blank marks the URL so that a new progress call shows. Each thread is joined
		// before the next starts, so the pause and the resume happen in order.
		for (int i = 0; i < 2; i++) {
			Thread t = new Thread(() -> ReflectionHelpers.callInstanceMethod(mp3s, "playMediaFromURL_ASYNC", ClassParameter.from(String.class, m.group(2))));
			t.start();
			t.join();
		}
		assertEquals("about:blank", url(web));
		idle();
		assertEquals("javascript:jsFace.setProgress(0);", url(web));
		// Stopped by the next page or by leaving the screen, the same preview plays again when tapped.
		for (Runnable stop : new Runnable[] { () -> shadowOf(web).getWebViewClient().onPageStarted(web, PAGES + "home.aspx", null), () -> screen.pause().resume() }) {
			// Both ways of stopping are tried in turn: a new page starting, and the screen pausing
			// and resuming. After each, playAudio on the same track must reach progress 0 again.
			web.loadUrl("about:blank");
			stop.run();
			call(web, "playAudio", Integer.parseInt(m.group(1)), m.group(2));
			StoreDriver.await(() -> url(web).equals("javascript:jsFace.setProgress(0);"));
		}
		// Advancing the main looper's clock by half the length must give a progress of 49 or 50,
		// since ms / 2 is truncated. A further full length passes the end, which ends in
		// setPlayDone.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms / 2));
		assertTrue(url(web), url(web).matches("javascript:jsFace.setProgress\\((49|50)\\);"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		assertEquals("javascript:jsFace.setPlayDone();", url(web));
	}

	@Test
	public void homeShowsInterstitialAndBanners() throws Exception {
		// The static field keeps its value across tests in one JVM. Clearing it makes Home behave
		// as on a first start and launch the interstitial.
		Field last = BaseActivity.class.getDeclaredField("_lastInterstitialSiteId");
		last.setAccessible(true);
		last.set(null, null); // a new process: no interstitial shown yet
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		idle();
		assertEquals(AdMarvelActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
		// The page asks for its banner; the site id follows the page.
		call(home.findViewById(R.id.webviewHome), "getAd", "", "", "", "", "", "home");
		assertEquals("Ad " + Constants.ADMARVEL_SITE_ID_HOME, banner(home));
	}
}
