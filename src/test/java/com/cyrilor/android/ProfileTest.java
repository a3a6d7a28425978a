package com.cyrilor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.cyrilor.android.api.models.MXRStation;
import com.cyrilor.android.db.MXRTrackHistorySQLiteHelper;
import com.cyrilor.android.events.NextStreamableTrackReadyEvent;
import com.cyrilor.android.fragments.MXRDiagnosticsFragment;
import com.cyrilor.android.radio.MXRPlayerItem;
import com.cyrilor.android.services.MXRPlayerControllerService;
import com.cyrilor.android.utils.BusProvider;
import com.cyrilor.android.utils.MXRConstants;
import com.cyrilor.android.utils.MXRUserSettings;
import com.cyrilor.android.utils.NetUtility;
import com.cyrilor.android.widgets.MXRWallpaperDialog;
import com.squareup.otto.Subscribe;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest extends RadioScreenTest {

	/** Starts signed in as ava, the session restored from the saved e-mail login. */
	private MXRActivity signedIn() throws Exception {
		// The credentials and the "email" provider in the "Cyrilor" preferences are all stored
		// before start, so the activity comes up with them in place; commit writes synchronously.
		MXRUserSettings.setLastAttemptedEmailLogin("ava@example.com");
		MXRUserSettings.setLastAttemptedEmailPassword("ava12345");
		RuntimeEnvironment.getApplication().getSharedPreferences("Cyrilor", 0).edit().putString("login_provider", "email").commit();
		MXRActivity a = start();
		until(a::isLoggedIn);
		return a;
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Header and tabs from the server's profile; logout from the menu ends the server's session and the player. */
	@Test
	public void profileHeaderTabsAndLogout() throws Exception {
		MXRActivity a = signedIn();
		// Drawer position 0 is the profile page, as the header assertions that follow expect.
		drawer(a, 0);
		assertEquals("Ava Studio", shown(a, R.id.profile_username_text));
		// The format string is filled with 1, the one station the server's profile lists as
		// favorited.
		assertEquals(String.format(a.getString(R.string.number_of_stations_favorited_profile), 1), shown(a, R.id.number_of_favorited_stations));
		ViewPager tabs = (ViewPager) a.findViewById(R.id.pager);
		// The first three page titles joined with spaces.
		assertEquals("FAVORITE STATIONS CREATED TONES SETTINGS", tabs.getAdapter().getPageTitle(0) + " " + tabs.getAdapter().getPageTitle(1) + " " + tabs.getAdapter().getPageTitle(2));
		// Kept from before logout so the old session can be searched for in the logs and replayed
		// against the server afterwards.
		String cookie = NetUtility.getSessionCookies();
		// Created before the logout so the test can see the service stop itself.
		ServiceController<MXRPlayerControllerService> player = Robolectric.buildService(MXRPlayerControllerService.class).create();
		shadowOf(a).clickMenuItem(R.id.action_logout);
		// Logout completes asynchronously; the emptied cookie store marks its end.
		until(() -> NetUtility.getSessionCookies() == null);
		assertEquals(View.VISIBLE, a.findViewById(R.id.not_logged_in_header_view).getVisibility());
		assertTrue(shadowOf(player.get()).isStoppedBySelf());
		// split("=")[1] is the cookie's value, e.g. "abc" from "sessionid=abc"; no log hit tagged
		// "GA " may contain it.
		for (ShadowLog.LogItem hit : ShadowLog.getLogs()) // the analytics events (logout's among them) carry no session
			assertTrue(hit.msg, !hit.tag.startsWith("GA ") || !hit.msg.contains(cookie.split("=")[1]));
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:8642/api/client/auth/logout").openConnection();
		c.setRequestProperty("Cookie", cookie);
		// Replaying the old cookie gets 400, so the server no longer takes it as a session.
		assertEquals(400, c.getResponseCode());
	}

	/** The settings tab's HQ switch: the next song request asks for high quality, and the server hands out its HQ stream. */
	@Test
	public void hqStreamingGoesIntoTheNextSongRequest() throws Exception {
		MXRActivity a = start();
		drawer(a, 0);
		((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(2);
		// Page 2 is the settings tab; idling lets the pager create it before its switch is looked
		// up.
		idle();
		a.findViewById(R.id.hqStreaming).performClick();
		// A one-element array lets the anonymous listener hand the URL back to the test.
		String[] url = new String[1];
		Object listener = new Object() {
			@Subscribe
			public void onSong(NextStreamableTrackReadyEvent e) {
				url[0] = e.streamableTrackModel.url;
			}
		};
		BusProvider.getInstance().register(listener);
		MXRStation station = new MXRStation();
		station.id = 3001;
		a.playStationIfNotPlaying(station);
		// Robolectric only records the start request; the test builds the service with it and
		// delivers the command as startId 1.
		Intent command = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		ServiceController<MXRPlayerControllerService> service = Robolectric.buildService(MXRPlayerControllerService.class, command).create().startCommand(0, 1);
		until(() -> url[0] != null);
		BusProvider.getInstance().unregister(listener);
		assertTrue(url[0], url[0].contains("/media/stream/hq/"));
		// The player goes on fetching in the background: stop it, or its replies reach the next test.
		MXRPlayerControllerService.stopPlayback();
		// stopPlayback starts another command, delivered to the same service instance as startId
		// 2.
		service.withIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()).startCommand(0, 2);
		until(() -> !MXRPlayerControllerService.isPlaying());
	}

	/** Feedback in a developer build: the e-mail chooser carries the device and network report (an '&' in it intact) and the play history as a CSV file. */
	@Test
	@Config(shadows = DeveloperBuild.class)
	public void feedbackMailsReportAndPlayHistory() throws Exception {
		MXRActivity a = start();
		MXRStation station = new MXRStation();
		station.id = 3001;
		station.name = "Morning Jazz";
		MXRPlayerItem track = new MXRPlayerItem();
		track.title = "Blue Hour";
		new MXRTrackHistorySQLiteHelper(a).addTrack(track, station, 0, 0);
		// An ampersand in the carrier name, to show the report survives the mailto query encoding.
		shadowOf((TelephonyManager) a.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("AT&T");
		drawer(a, 5);
		a.findViewById(R.id.email).performClick();
		// The started activity is a chooser; the mail intent rides in its EXTRA_INTENT.
		Intent mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		Uri query = Uri.parse("mail://x" + mail.getData().getEncodedSchemeSpecificPart()); // read as a mail app reads it
		String body = query.getQueryParameter("body");
		// The subject ends with ", user 0", and the body must hold the carrier unbroken as
		// "Carrier: AT&T (".
		assertTrue(body, mail.getData().toString().startsWith("mailto:?subject=") && query.getQueryParameter("subject").endsWith(", user 0")
				&& body.contains("Carrier: AT&T (") && body.contains("Network: ") && body.contains("Signal: ") && "bugs@feedback.example".equals(query.getQueryParameter("to")));
		File csv = new File(((Uri) mail.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		// Per station, a header with its name and id, a song count, then numbered CSV rows.
		assertTrue(new String(Files.readAllBytes(csv.toPath()), "UTF-8").contains("===== Morning Jazz(3001) =====\n1 songs.\n1),Blue Hour,"));
	}

	/** Diagnostics: the session cookie, a custom API root kept only once confirmed, the fake radio error, clearing the cache. */
	@Test
	public void diagnostics() throws Exception {
		MXRActivity a = signedIn();
		MXRFragmentController.getFragmentController().navigateTo(new MXRDiagnosticsFragment());
		idle();
		// The device id field shows the session cookie, name first.
		assertTrue(shown(a, R.id.device_id).startsWith("sessionid="));
		((Spinner) a.findViewById(R.id.api_root_spinner)).setSelection(4);
		// Selecting entry 4 of the API root spinner opens a prompt for a custom root.
		idle();
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		// Nothing is stored while the prompt is open, so the preference still reads 0.
		assertEquals(0, a.getSharedPreferences("Cyrilor", 0).getInt("API_ROOT", 0));
		((EditText) shadowOf(prompt).getView()).setText("http://127.0.0.1:8642/");
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		// The default here is -1, so reading 4 proves it was written on confirm.
		assertEquals(4, a.getSharedPreferences("Cyrilor", 0).getInt("API_ROOT", -1));
		// The entered root replaces slot 4 of the roots array.
		assertEquals("http://127.0.0.1:8642/", MXRConstants.MXR_API_ROOTS[4]);
		a.findViewById(R.id.error_toggleButton).performClick();
		((Spinner) a.findViewById(R.id.radio_api_selection_spinner)).setSelection(1);
		idle();
		// The error toggle and spinner entry 1 both land in the user settings.
		assertTrue(MXRUserSettings.getRadioAPIPlayerErrorEnabled() && MXRUserSettings.getIndexForAPIErrorTest() == 1);
		a.findViewById(R.id.clear_cache_button).performClick();
		// The label reads 0 right after the click, with no idling in between.
		assertEquals("Volley Cache Size (bytes): 0", shown(a, R.id.volley_cache_size_text_view));
	}

	/** Wallpapers from the drawer: the dialog, "don't show again", the page in the browser; next time the page at once. */
	@Test
	public void wallpapers() throws Exception {
		MXRActivity a = start();
		drawer(a, 4);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(a.getString(R.string.dialog_wallpaper_title), shadowOf(d).getTitle().toString());
		((CheckBox) d.findViewById(R.id.wallpaper_checkBox)).setChecked(true);
		// Confirming with the box checked opens the wallpaper page; the assertion reads the
		// started activity's data.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(MXRWallpaperDialog.WALLPAPER_URL, shadowOf(a).getNextStartedActivity().getDataString());
		drawer(a, 4);
		// No new dialog appears the second time: the latest is still the first one, and the page
		// opens directly.
		assertEquals(d, ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(MXRWallpaperDialog.WALLPAPER_URL, shadowOf(a).getNextStartedActivity().getDataString());
	}
}
