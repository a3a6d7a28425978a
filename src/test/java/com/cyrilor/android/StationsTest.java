/*
 * Drives MXRActivity under Robolectric against a StandInServer that open() starts before each
 * test. Screens are reached as a user reaches them: through the home slot list, then a slot's
 * grid, then the station pager. Every step that waits on the network passes a condition to the
 * inherited until and idles the main looper, so nothing assumes a load has already finished. The
 * server's copy of the demo account is read separately over java.net.http, with a fresh sign-in
 * each time, so assertions check what was stored rather than what the app cached. close() signs
 * out and pauses after each test so session and bus state do not carry into the next one.
 */
package com.cyrilor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyrilor.android.adapters.MXRAutocompleteArrayAdapter;
import com.cyrilor.android.api.MXRApiController;
import com.cyrilor.android.api.models.MXRAppConfig;
import com.cyrilor.android.api.models.MXRArtist;
import com.cyrilor.android.api.models.MXRStation;
import com.cyrilor.android.api.models.MXRStationSlot;
import com.cyrilor.android.api.models.MXRTrack;
import com.cyrilor.android.auth.MXRLoginSessionManager;
import com.cyrilor.android.auth.providers.MXRProviderType;
import com.cyrilor.android.events.ArtistsLoadedEvent;
import com.cyrilor.android.events.StationLoadedEvent;
import com.cyrilor.android.fragments.MXRArtistFragment;
import com.cyrilor.android.fragments.MXRFavoriteGridFragment;
import com.cyrilor.android.fragments.MXRStationFragment;
import com.cyrilor.android.fragments.MXRStationGridFragment;
import com.cyrilor.android.fragments.tabhosted.MXRPersonalizableListFragment;
import com.cyrilor.android.fragments.tabhosted.MXRPlaceholderFragment;
import com.cyrilor.android.utils.BusProvider;
import com.cyrilor.android.volley.MXRNetworkImageView;
import com.cyrilor.android.widgets.MXRListView;
import com.cyrilor.android.widgets.MXRStationGrid;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import server.Json;
import server.StandInServer;

/** Radio search, the station and artist pages and favourites, from MXRActivity against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class StationsTest extends RadioScreenTest {

	/**
	 * Base of every separate server call in http(). It uses the same port that open() starts the
	 * server on, so the test and the app talk to one server.
	 */
	private static final String API = "http://127.0.0.1:" + StandInServer.DEFAULT_PORT + "/api/client/";
	private ActivityController<MXRActivity> controller;
	private MXRActivity activity;

	@Before
	public void open() throws Exception {
		// The launcher intent starts the app the way the home screen does. setup() takes the
		// activity through create, start and resume, so the home slots begin loading as soon as
		// the test begins.
		StandInServer.start(StandInServer.DEFAULT_PORT);
		Intent widget = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		activity = (controller = Robolectric.buildActivity(MXRActivity.class, widget).setup()).get();
	}

	/** The session and the bus outlive a test: sign out, and pause so the fragments leave the bus. */
	@After
	public void close() {
		MXRLoginSessionManager.clearUserProfileAndCredentials();
		controller.pause();
	}

	/**
	 * Runs every task queued on the main looper. Work that a click or a response posts has then
	 * taken effect before the next lookup or assertion.
	 */
	private void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Signs in as the e-mail login dialog does. */
	private void login(String email, String password) throws Exception {
		// Uses the controller call that the dialog makes rather than the dialog's views. The reply
		// comes back later, so the wait on isLoggedIn is what makes the session ready when this
		// method returns.
		MXRApiController.getInstance().login(activity, MXRProviderType.EMAIL, email, password);
		until(activity::isLoggedIn);
	}

	/**
	 * The fragment that MXRFragmentController holds as current. Tests use it to check which screen
	 * a click led to.
	 */
	private Object current() {
		return MXRFragmentController.getFragmentController().getCurrentFragment();
	}

	/**
	 * Waits for exactly n slots, not at least n. With an exact count, a list that is still
	 * filling, or one that has gained the favourites slot, keeps the wait going. The count is 5
	 * when signed out and 6 when signed in.
	 */
	private MXRListView slots(int n) throws Exception {
		MXRListView slots = (MXRListView) activity.findViewById(R.id.stationsList);
		until(() -> slots.getAdapter() != null && slots.getAdapter().getCount() == n);
		return slots;
	}

	/**
	 * A null view is passed, so the list's item listener gets only the position and must not need
	 * the row view. The idle lets any fragment change the listener posts finish before the caller
	 * looks again.
	 */
	private void click(View list, int position) {
		((AdapterView<?>) list).performItemClick(null, position, 0);
		idle();
	}

	/**
	 * The grid is looked up afresh on each check, because a fragment change can replace it. The
	 * view returned is the one found after the count matched.
	 */
	private GridView grid(int n) throws Exception {
		until(() -> {
			GridView grid = (GridView) activity.findViewById(R.id.mxrgrid_grid);
			return grid != null && grid.getAdapter() != null && grid.getAdapter().getCount() == n;
		});
		return (GridView) activity.findViewById(R.id.mxrgrid_grid);
	}

	/** Radio home, the Genres slot (after the favourites slot when signed in), then the station at the position in its grid. */
	private void openStation(int position) throws Exception {
		// Worked example: signed in, favourites is 1, so the list must hold 6 slots and Genres is
		// at position 3. Signed out, the list holds 5 slots and Genres is at position 2.
		int favourites = activity.isLoggedIn() ? 1 : 0;
		click(slots(5 + favourites).findViewById(R.id.mxr_listview_list), 2 + favourites);
		// The Genres grid must hold all 15 stations before the click, so that the position picks
		// the same station on every run.
		click(grid(15), position);
		assertTrue(current() instanceof MXRStationFragment);
	}

	private ViewPager pager() {
		return (ViewPager) activity.findViewById(R.id.pager);
	}

	/** The list or grid of the tab the user turns to, once it shows at least n rows. */
	private AdapterView<?> tab(int index, int n) throws Exception {
		// A one-element array lets the lambda hand the view out, because locals captured by a
		// lambda must be effectively final.
		AdapterView<?>[] list = {null};
		until(() -> {
			// The page is selected again on every check, so the right tab is still current if the
			// pager was rebuilt while data loaded.
			pager().setCurrentItem(index);
			idle();
			View v = ((FragmentStatePagerAdapter) pager().getAdapter()).getItem(index).getView();
			// A tab's root view is either the list itself or a layout holding a grid under
			// mxrgrid_grid. A fragment with no view yet gives null, so the check fails and is
			// tried again.
			list[0] = v instanceof AdapterView ? (AdapterView<?>) v : v == null ? null : (AdapterView<?>) v.findViewById(R.id.mxrgrid_grid);
			return list[0] != null && list[0].getAdapter() != null && list[0].getAdapter().getCount() >= n;
		});
		return list[0];
	}

	/** The suggested artists tab once it lists the station's artists (the recommended ones may come first). */
	private AdapterView<?> suggested(int n) throws Exception {
		// Tab 2 holds the suggested artists, and item 0 is a header. An MXRArtist at position 1
		// shows that the station's own artists have arrived. tab is called once more after the
		// wait so that the returned view is the one that settled.
		until(() -> tab(2, n).getAdapter().getItem(1) instanceof MXRArtist);
		return tab(2, n);
	}

	/** Taps a button of the row the list shows at the position. */
	private void tap(AdapterView<?> list, int position, int button) {
		// The row is built fresh with getView(position, null, list) instead of being found among
		// the visible children. The tapped button is therefore bound to that item even if its row
		// is off screen.
		list.getAdapter().getView(position, null, list).findViewById(button).performClick();
		idle();
	}

	/**
	 * The request is a GET, or a form POST when form is non-null, and always carries the given
	 * Cookie header.
	 */
	private static String http(String call, String cookie, String form) throws Exception {
		HttpRequest.Builder b = HttpRequest.newBuilder(URI.create(API + call)).header("Cookie", cookie);
		if (form != null) b.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form));
		HttpResponse<String> r = HttpClient.newHttpClient().send(b.build(), HttpResponse.BodyHandlers.ofString());
		// A POST returns its Set-Cookie header (empty if there is none), a newline, then the body,
		// so callers split on the first newline to get both. A GET returns only the body.
		return form == null ? r.body() : r.headers().firstValue("Set-Cookie").orElse("") + "\n" + r.body();
	}

	/** Whether what the server holds for demo@example.com (its profile for call null, else the call's result) lists the id at the path. */
	@SuppressWarnings("unchecked")
	private static boolean held(long id, String call, String... path) {
		try {
			// Signs in again on every check. in[1] is the login reply's body, which holds the
			// profile. The part of in[0] before the first ';' is the session cookie sent with
			// call.
			String[] in = http("auth/login?v=2&backend=email&access_token=1", "", "email=demo%40example.com&password=demo123").split("\n", 2);
			Object o = ((Map<String, Object>) Json.parse(call == null ? in[1] : http(call, in[0].split(";")[0], null))).get("result");
			// For a null call the profile is the first entry of result.profiles. Otherwise the
			// value is the call's result.
			if (call == null) o = ((List<Object>) ((Map<String, Object>) o).get("profiles")).get(0);
			// Each key in path goes down one map level, and the final value must be a list of
			// numbers. For example, the path user_tastes, artist_ids, fan reads
			// result.user_tastes.artist_ids.fan and looks for the id in it.
			for (String key : path) o = ((Map<String, Object>) o).get(key);
			for (Object x : (List<Object>) o) if (((Number) x).longValue() == id) return true;
			return false;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** Sends tastes as another device would: signed in as demo@example.com, or with no session (the station's own). */
	private static void tastes(boolean signedIn, String call, String json) throws Exception {
		// Splitting on ';' or a newline keeps the text before the first of them, which is the
		// cookie's name=value pair. A reply starting "s=abc; Path=/" followed by a newline gives
		// "s=abc". Signed out, the cookie is empty, so no session is sent.
		String cookie = signedIn ? http("auth/login?v=2&backend=email&access_token=1", "", "email=demo%40example.com&password=demo123").split("[;\n]")[0] : "";
		http("stations/" + call, cookie, json);
	}

	private AutoCompleteTextView searchBox() {
		// The box is looked up only after the click and the idle, so the method returns the box
		// that the click showed.
		activity.findViewById(R.id.search_button).performClick();
		idle();
		return (AutoCompleteTextView) activity.findViewById(R.id.search_autocomplete);
	}

	private void back() {
		// The idle lets the previous screen's views return before the next lookup.
		activity.onBackPressed();
		idle();
	}

	@Test
	public void searchListsArtistsStationsAndTagsOrSaysNotFound() throws Exception {
		// Here slots(5) only waits for the signed-out home to finish loading before search is
		// opened.
		slots(5);
		AutoCompleteTextView box = searchBox();
		box.setText("gran");
		// Suggestions arrive asynchronously. The wait checks that row 0 is an artist, not just
		// that some row exists.
		until(() -> box.getAdapter() != null && box.getAdapter().getCount() > 0 && box.getAdapter().getItem(0) instanceof MXRArtist);
		assertEquals("Granite Hollow", ((MXRArtist) box.getAdapter().getItem(0)).name);
		// The listener is called directly with null parent and view, so only position 0 picks the
		// suggestion.
		box.getOnItemClickListener().onItemClick(null, null, 0, 0);
		grid(4); // the stations seeded with Granite Hollow
		assertTrue(current() instanceof MXRStationGridFragment);

		back();
		AutoCompleteTextView text = searchBox();
		text.setText("road trip");
		// The search action submits the typed text as a full search rather than picking a
		// suggestion. grid(1) below then waits for exactly one station.
		text.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		assertEquals(3016, grid(1).getAdapter().getItemId(0)); // Road Trip
		assertEquals("Results for road trip", activity.getSupportActionBar().getTitle());

		back();
		// The tag list is loaded asynchronously. The wait ensures it exists before the button is
		// pressed and before indexOf is taken from it.
		until(() -> MXRAppConfig.getInstance().station_tags != null);
		activity.findViewById(R.id.genres_button).performClick();
		// The tag grid sits in a popup window, not in the activity's views, so it is reached
		// through the latest popup that Robolectric recorded. The Jazz cell is built and clicked
		// by its index in station_tags.
		GridView tags = (GridView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.grid);
		tags.getAdapter().getView(MXRAppConfig.getInstance().station_tags.indexOf("Jazz"), null, tags).performClick();
		grid(5); // the Jazz stations
		assertEquals("Results for Jazz", activity.getSupportActionBar().getTitle());

		back();
		AutoCompleteTextView none = searchBox();
		none.setText("zzzz");
		// With no matches the adapter holds a single null item, and clicking it below is expected
		// to do nothing.
		until(() -> none.getAdapter() != null && none.getAdapter().getCount() == 1 && none.getAdapter().getItem(0) == null);
		none.getOnItemClickListener().onItemClick(null, null, 0, 0); // "No results found": nothing happens
		none.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().equals("No stations found for search: zzzz"));
	}

	@Test
	public void stationPageListsItsTabsAndSendsThumbsEveryTenSeconds() throws Exception {
		login("demo@example.com", "demo123");
		// Worked example: signed in, the grid is reached through Genres at slot 3, and grid
		// position 4 opens station 3005, the id that held() queries below.
		openStation(4); // Jazz Radio, seeded with artists 213, 214, 215
		assertEquals("The best of jazz, all day.", ((TextView) activity.findViewById(R.id.station_description)).getText().toString());
		tab(3, 1); // related stations
		AdapterView<?> suggested = suggested(5); // two headers, three station artists
		assertEquals(213, ((MXRArtist) suggested.getAdapter().getItem(1)).id);
		// Thumbs-up on the first station artist. The fan tab title counts it at once, while the
		// server copy is polled because the commit reaches the server later.
		tap(suggested, 1, R.id.thumbsup_button);
		assertEquals("Fan artists (1)", pager().getAdapter().getPageTitle(0));
		until(() -> held(213, "stations/get-item-tastes?id=3005&bucket=user_tastes", "user_tastes", "artist_ids", "fan"));

		// Cleared on another device: the next commit sends only what changed since the last one.
		tastes(true, "clear-item-tastes", "{\"id\":3005,\"artist_ids\":[213]}");
		for (Toast t : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) t.setView(new View(activity)); // as at the manifest's target
		// After the server-side clear, the second thumbs-up must send only 214. If the whole local
		// fan list were sent again, 213 would come back on the server and the assertFalse would
		// fail.
		suggested = suggested(5);
		assertEquals(214, ((MXRArtist) suggested.getAdapter().getItem(2)).id);
		tap(suggested, 2, R.id.thumbsup_button);
		until(() -> held(214, "stations/get-item-tastes?id=3005&bucket=user_tastes", "user_tastes", "artist_ids", "fan"));
		assertFalse(held(213, "stations/get-item-tastes?id=3005&bucket=user_tastes", "user_tastes", "artist_ids", "fan"));
	}

	@Test
	public void aFanArtistIsNotAlsoSuggested() throws Exception {
		// Tastes sent without a session belong to the station itself; the signed-in one belongs to
		// the user. Artist 201 is therefore both behind a station track and a user fan artist, so
		// it could turn up in both tabs.
		tastes(false, "set-item-tastes", "{\"id\":3007,\"tastes\":{\"track_ids\":{\"fan\":[10001]}}}"); // a Rusty Hinges song on Latin Radio
		tastes(true, "set-item-tastes", "{\"id\":3007,\"tastes\":{\"artist_ids\":{\"fan\":[201]}}}"); // and the user fans the band there
		login("demo@example.com", "demo123");
		openStation(6); // Latin Radio, seeded with artists 219, 220, 221
		until(() -> "Fan artists (1)".equals(pager().getAdapter().getPageTitle(0)));
		// An artist at position 3 means at least three suggestions are listed before the scan. The
		// loop then walks the artist rows from 1 and stops at the first item that is not an
		// MXRArtist.
		until(() -> suggested(5).getAdapter().getItem(3) instanceof MXRArtist);
		AdapterView<?> list = suggested(5);
		for (int i = 1; list.getAdapter().getItem(i) instanceof MXRArtist; i++)
			assertTrue(((MXRArtist) list.getAdapter().getItem(i)).id != 201);
	}

	@Test
	public void slotGridKeepsItsStationsWhenTheyLoadOneByOneElsewhere() throws Exception {
		// Signed out, so Genres is position 2 of the 5 slots.
		click(slots(5).findViewById(R.id.mxr_listview_list), 2); // Genres
		long first = grid(15).getAdapter().getItemId(0);
		int[] loads = {0};
		// Otto delivers to @Subscribe methods on the registered object. The counter is registered
		// before the two getStation calls and unregistered after, so later events never reach it.
		Object counter = new Object() {
			@Subscribe public void onStationLoaded(StationLoadedEvent event) { loads[0]++; }
		};
		BusProvider.getInstance().register(counter);
		MXRApiController.getInstance().getStation(first); // one the grid shows already
		MXRApiController.getInstance().getStation(3016); // Road Trip, not in the slot
		until(() -> loads[0] == 2);
		BusProvider.getInstance().unregister(counter);
		// The grid must keep its first station after the two separate loads and a visit to a
		// station and back. One of the loads is already in the grid and one is not.
		click(grid(15), 0);
		back();
		assertEquals(first, grid(15).getAdapter().getItemId(0));
	}

	@Test
	public void signingInOnAStationPageListsItsArtistsOnce() throws Exception {
		openStation(0);
		// Signed out, station 0 of Genres. suggested(4) waits for a header plus station artists
		// before signing in, so the reload that login causes is measured against a page that has
		// already filled.
		suggested(4);
		int[] loads = {0};
		Object counter = new Object() {
			@Subscribe public void onArtistsLoaded(ArtistsLoadedEvent event) { loads[0]++; }
		};
		BusProvider.getInstance().register(counter);
		login("demo@example.com", "demo123");
		until(() -> loads[0] > 0); // the artists of the tastes fetched again
		BusProvider.getInstance().unregister(counter);
		AdapterView<?> list = suggested(4);
		// HashSet.add returns false for an id it already holds, so an artist listed twice after
		// the reload fails the assertion.
		Set<Long> shown = new HashSet<>();
		for (int i = 1; list.getAdapter().getItem(i) instanceof MXRArtist; i++)
			assertTrue(shown.add(((MXRArtist) list.getAdapter().getItem(i)).id)); // each station artist once
	}

	@Test
	public void artistPageHandsItsFanSongsBackToTheStation() throws Exception {
		login("demo@example.com", "demo123");
		openStation(9); // Blues Radio, seeded with artists 228, 229, 230
		// Tapping the row layout rather than the thumbs button opens the artist page.
		tap(suggested(4), 1, R.id.personalizable_row_layout);
		assertTrue(current() instanceof MXRArtistFragment);
		// Tab 1 of the artist page lists its songs. A thumbs-up on the first song is counted in
		// tab 0's title.
		AdapterView<?> songs = tab(1, 1);
		long track = ((MXRTrack) songs.getAdapter().getItem(0)).id;
		tap(songs, 0, R.id.thumbsup_button);
		assertEquals("Fan songs (1)", pager().getAdapter().getPageTitle(0));

		back();
		assertTrue(current() instanceof MXRStationFragment);
		// Back on the station page, tab 1 shows the song the artist page handed back. The server
		// then holds it under station 3010's user tastes.
		assertEquals("Fan songs (1)", pager().getAdapter().getPageTitle(1));
		until(() -> held(track, "stations/get-item-tastes?id=3010&bucket=user_tastes", "user_tastes", "track_ids", "fan"));
	}

	@Test
	public void favouritesSlotGridAndStar() throws Exception {
		login("demo@example.com", "demo123");
		// Signed in, the favourites slot comes first and takes its name from the profile.
		assertEquals("Demo User's Favorite Stations", ((MXRStationSlot) slots(6).getAdapter().getItem(0)).name);
		click(slots(6).findViewById(R.id.mxr_listview_list), 0);
		assertTrue(current() instanceof MXRFavoriteGridFragment);
		List<Long> ids = activity.getProfile().getFanStationIds();
		// The grid's order must follow getFanStationIds. The size of that list is also the count
		// that grid() waits for.
		long first = grid(ids.size()).getAdapter().getItemId(0);
		assertEquals((long) ids.get(0), first);

		click(grid(ids.size()), 0);
		// Each toggle is checked against the server's profile through held with a null call, which
		// reads fan_station_ids.
		shadowOf(activity).clickMenuItem(R.id.station_favorite); // un-star
		until(() -> !held(first, null, "fan_station_ids"));
		shadowOf(activity).clickMenuItem(R.id.station_favorite); // star again
		until(() -> held(first, null, "fan_station_ids"));

		// The session ends on the server: the un-star is refused and put back.
		((HttpURLConnection) new URL(API + "auth/logout").openConnection()).getResponseCode();
		// The star clears locally at once, as the assertFalse straight after shows. It is restored
		// when the server refuses, with the unfavorite_failed dialog, and the server copy never
		// changes.
		shadowOf(activity).clickMenuItem(R.id.station_favorite);
		assertFalse(activity.getProfile().isFavoriteStation(first));
		until(() -> activity.getProfile().isFavoriteStation(first));
		assertEquals(activity.getString(R.string.unfavorite_failed), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertTrue(held(first, null, "fan_station_ids"));
	}

	@Test
	public void noFavouritesScreen() throws Exception {
		// nanoTime makes the address different on each run, so create=true always yields an
		// account with no favourites.
		String email = "fresh" + System.nanoTime() + "@example.com";
		http("auth/login?v=2&backend=email&access_token=1&create=true", "", "email=" + email + "&password=secret12");
		login(email, "secret12");
		// A new account still has the favourites slot at position 0 of 6. With nothing in it, a
		// placeholder screen opens instead of a grid.
		click(slots(6).findViewById(R.id.mxr_listview_list), 0);
		assertTrue(current() instanceof MXRPlaceholderFragment);
		assertEquals(activity.getString(R.string.no_favorites), ((TextView) activity.findViewById(R.id.placeholder_text)).getText().toString());
	}

	/** A badge the grid gives again to a station without an image no longer shows the image of the station before. */
	@Test
	public void recycledBadgeShowsNoOldImage() {
		MXRStation rock = new MXRStation(), bare = new MXRStation();
		rock.name = "Rock Radio";
		rock.image_url = "http://127.0.0.1:" + StandInServer.DEFAULT_PORT + "/media/img/s3001-g.jpeg";
		bare.name = "Bare Radio";
		MXRStationGrid stations = new MXRStationGrid(activity);
		stations.init(new ArrayList<>(List.of(rock, bare)));
		GridView grid = (GridView) stations.findViewById(R.id.mxrgrid_grid);
		// Row 0 is built fresh and then passed as convertView for row 1, which has no image_url.
		// Its first child, the image view, must have its URL cleared, not kept from Rock Radio.
		ViewGroup badge = (ViewGroup) grid.getAdapter().getView(0, null, grid);
		grid.getAdapter().getView(1, badge, grid);
		assertNull(((MXRNetworkImageView) badge.getChildAt(0)).getImageURL());
	}

	/** Search rows: a secure thumbnail is loaded, a row with no image (an artist or track without one) hides it, and a recycled row shows it again. */
	@Test
	public void autocompleteRowsShowTheirThumbnails() throws Exception {
		MXRArtist none = new MXRArtist(), secure = new MXRArtist();
		none.name = "No Picture";
		secure.name = "Secure Picture";
		secure.image_url = "https://127.0.0.1/a/7g.jpeg";
		ListView parent = new ListView(activity);
		MXRAutocompleteArrayAdapter<MXRArtist> artists = new MXRAutocompleteArrayAdapter<>(activity, R.layout.list_item_autocomplete_navy, new ArrayList<>(List.of(none, secure)));
		View row = artists.getView(0, null, parent);
		// An artist with no image_url hides the image view.
		assertEquals(View.GONE, row.findViewById(R.id.image).getVisibility());
		assertEquals(row, artists.getView(1, row, parent)); // recycled for the secure one
		assertEquals(View.VISIBLE, row.findViewById(R.id.image).getVisibility());
		// The secure row asks for its URL with s.jpeg in place of g.jpeg. The test reads the field
		// mUrl of the image view through ReflectionHelpers.
		assertEquals("https://127.0.0.1/a/7s.jpeg", ReflectionHelpers.getField(row.findViewById(R.id.image), "mUrl"));
		MXRTrack track = new MXRTrack();
		track.title = "No Cover";
		// A track with no cover hides the image through the same adapter class.
		View trackRow = new MXRAutocompleteArrayAdapter<>(activity, R.layout.list_item_autocomplete_navy, new ArrayList<>(List.of(track))).getView(0, null, parent);
		assertEquals(View.GONE, trackRow.findViewById(R.id.image).getVisibility());
	}

	/** A list tab handed new objects before it is shown shows them; a favourites tab made with no list opens empty. */
	@Test
	public void personalizableTabsTakeTheirObjects() throws Exception {
		MXRTrack old = new MXRTrack(), fresh = new MXRTrack();
		MXRPersonalizableListFragment tab = MXRPersonalizableListFragment.newInstance(new ArrayList<>(List.of(old)), null, false);
		MXRPersonalizableListFragment empty = MXRPersonalizableListFragment.newInstance(null, null, true);
		// updateObjects runs before the fragment has a view, so the list must be kept until the
		// view is made. commitNow attaches both fragments synchronously, so getView is ready for
		// the assertions.
		tab.updateObjects(new ArrayList<>(List.of(fresh)));
		activity.getSupportFragmentManager().beginTransaction().add(tab, "tab").add(empty, "empty").commitNow();
		assertSame(fresh, ((ListView) tab.getView()).getAdapter().getItem(0));
		assertEquals(0, ((ListView) empty.getView()).getAdapter().getCount());
	}
}
