package com.cyrilor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.media.AudioManager;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import com.cyrilor.android.api.MXRApiController;
import com.cyrilor.android.api.dto.TastesResult;
import com.cyrilor.android.api.models.MXRStation;
import com.cyrilor.android.appwidget.MXRMusicWidgetProvider;
import com.cyrilor.android.auth.providers.MXRProviderType;
import com.cyrilor.android.db.MXRPlayHistoryDBItem;
import com.cyrilor.android.db.MXRTrackHistorySQLiteHelper;
import com.cyrilor.android.events.ItemTastesReadyEvent;
import com.cyrilor.android.events.SongPlaybackStatusEvent;
import com.cyrilor.android.radio.MXRMediaContent;
import com.cyrilor.android.radio.MXRMediaPlayerQueue;
import com.cyrilor.android.radio.MXRRadioErrorStrings;
import com.cyrilor.android.radio.threading.ErrorAwareExecutor;
import com.cyrilor.android.services.MXRPlayerControllerService;
import com.cyrilor.android.utils.BusProvider;
import com.cyrilor.android.utils.MXRNotificationController;
import com.cyrilor.android.volley.MXRNetworkImageView;
import com.cyrilor.android.widgets.MXRPlayButton;
import com.cyrilor.android.widgets.MXRSlideUpPlayer;
import com.squareup.otto.Subscribe;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import server.Json;
import server.StandInServer;

/** A station played from its page through the player service, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class RadioPlayerTest {

	private StandInServer server;
	private ActivityController<MXRActivity> controller;
	private MXRActivity activity;
	private MXRPlayerControllerService service;
	/**
	 * startId counts commands handed to the service, so each gets the next id; delivered is how
	 * many recorded broadcasts have already gone out, kept across until calls.
	 */
	private int startId, delivered;
	/**
	 * The data source last given to the MediaPlayer, captured by the media info provider.
	 */
	private String dataSource;
	/**
	 * Set from an ItemTastesReadyEvent; null until one arrives.
	 */
	private TastesResult tastes;
	/** The player's status events, as the app's screens receive them; and the station tastes loaded. */
	private final List<SongPlaybackStatusEvent> events = new ArrayList<>();
	private final Object listener = new Object() {
		@Subscribe
		public void on(SongPlaybackStatusEvent e) {
			events.add(e);
		}

		@Subscribe
		public void on(ItemTastesReadyEvent e) {
			tastes = e.result;
		}
	};

	@Before
	public void open() throws Exception {
		// The server is kept for its track list and root URL.
		server = StandInServer.start(StandInServer.DEFAULT_PORT);
		// As in a new process: no player command in flight, no notification built (the service's statics outlive a Robolectric test).
		ReflectionHelpers.setStaticField(MXRPlayerControllerService.class, "processingIntent", false);
		ReflectionHelpers.setStaticField(MXRPlayerControllerService.class, "mNotification", null);
		// The MediaPlayer is given the proxied stream; it plays for the track's duration.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> {
			// Read by reflection from the shadow's data source; the duration then comes from the
			// server's entry for the current song, e.g. duration_ms 215000 plays 215 s, with a
			// preparation delay of 0.
			dataSource = ReflectionHelpers.getField(ds, "dataSource");
			return new ShadowMediaPlayer.MediaInfo(((Number) track(MXRPlayerControllerService.getCurrentSongId()).get("duration_ms")).intValue(), 0);
		});
		// A plain MAIN intent; setup runs create, start and resume.
		controller = Robolectric.buildActivity(MXRActivity.class, new Intent(Intent.ACTION_MAIN)).setup();
		activity = controller.get();
		BusProvider.getInstance().register(listener);
	}

	@After
	public void close() throws Exception {
		// Unregistered first so events from stopping are not recorded; playback is stopped and
		// waited out so it does not go on into the next test.
		BusProvider.getInstance().unregister(listener);
		MXRPlayerControllerService.stopPlayback();
		until(() -> !MXRPlayerControllerService.isPlaying());
		// Some tests destroy the activity themselves, so it is destroyed here only when still
		// alive.
		if (!activity.isDestroyed()) controller.pause().stop().destroy();
		// The service was built by hand, so it is destroyed by hand too.
		if (service != null) service.onDestroy();
	}

	@SuppressWarnings("unchecked")
	private Map<String, Object> track(long id) {
		// A linear search of the server's tracks; ids are compared through Number, and an unknown
		// id gives null.
		for (Map<String, Object> t : (List<Map<String, Object>>) server.radio.get("tracks"))
			if (((Number) t.get("id")).longValue() == id) return t;
		return null;
	}

	/**
	 * Runs the main looper and does what the system would, until done (10 s at most): hands the started service its
	 * commands and the manifest's receivers their broadcasts (Robolectric delivers only to registered receivers).
	 */
	private void until(Callable<Boolean> done) throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// done is checked before each round, so it returns at once when already true; otherwise it
		// runs up to 200 rounds of 50 ms, about 10 s.
		for (int i = 0; i < 200 && !done.call(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			// Drains every started service intent: the first builds and creates the service, then
			// each command goes to that one instance with startId 1, 2, 3 and so on.
			for (Intent c; (c = shadowOf(app).getNextStartedService()) != null; ) {
				if (service == null) service = Robolectric.buildService(MXRPlayerControllerService.class, c).create().get();
				service.onStartCommand(c, 0, ++startId);
			}
			// The shadow keeps past broadcasts in this list, so delivered marks where the last
			// call stopped and each broadcast reaches its receivers once.
			for (List<Intent> sent = shadowOf(app).getBroadcastIntents(); delivered < sent.size(); delivered++) {
				Intent b = sent.get(delivered);
				List<String> to = new ArrayList<>();
				// An explicit component goes to that class; otherwise every manifest receiver
				// whose filter matches is resolved from the package manager.
				if (b.getComponent() != null) to.add(b.getComponent().getClassName());
				else for (ResolveInfo r : app.getPackageManager().queryBroadcastReceivers(b, 0)) to.add(r.activityInfo.name);
				// Each receiver is a new instance made by its no-argument constructor, as the
				// system makes manifest receivers.
				for (String r : to) ((BroadcastReceiver) Class.forName(r).getConstructor().newInstance()).onReceive(app, b);
			}
		}
		// Fails the test if done is still false after the last round.
		assertTrue(done.call());
	}

	/** The next activity the app starts. */
	private Intent started() throws Exception {
		// Peeks so the intent stays queued for the get below.
		until(() -> shadowOf(activity.getApplication()).peekNextStartedActivity() != null);
		return shadowOf(activity.getApplication()).getNextStartedActivity();
	}

	private String shown(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/** Opens the station's page and taps its play button. */
	private void tapPlay(long id, String name) throws Exception {
		MXRStation station = new MXRStation();
		station.id = id;
		station.name = name;
		MXRFragmentController.getFragmentController().navigateToStation(station);
		shadowOf(Looper.getMainLooper()).idle();
		// The page is idled into place before its play button is looked up.
		tap(activity, R.id.station_play_button);
	}

	/** Taps the station's play button; returns once the first track plays. */
	private void play(long id, String name) throws Exception {
		tapPlay(id, name);
		until(this::playing);
	}

	private boolean playing() {
		// Needs the position to move as well as the flags; stands() advances the main looper clock
		// by 1 s, so each call to playing or paused moves time on.
		return MXRPlayerControllerService.isPlaying() && !MXRPlayerControllerService.isPaused() && !stands();
	}

	/** Taps a view (a play button's own button) and runs what the tap sent. */
	private static void tap(View root, int id) {
		// Clears earlier started activities, so started() sees what this tap sends.
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		// An MXRPlayButton is clicked through its inner mxrtoneplay_button view.
		View v = root.findViewById(id);
		(v instanceof MXRPlayButton ? v.findViewById(R.id.mxrtoneplay_button) : v).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void tap(Activity a, int id) {
		tap(a.getWindow().getDecorView(), id);
	}

	/** The signed-in user's track tastes for the station, as the server keeps them. */
	@SuppressWarnings("unchecked")
	private Map<String, List<Object>> tastes(long station) throws Exception {
		// Reads the user_tastes bucket for the station straight from the server, in a fresh
		// request.
		try (InputStream in = new URL(server.root() + "/api/client/stations/get-item-tastes?bucket=user_tastes&id=" + station).openStream()) {
			Map<String, Object> r = (Map<String, Object>) ((Map<String, Object>) Json.parse(new String(in.readAllBytes(), "UTF-8"))).get("result");
			// The path result.user_tastes.track_ids, a map from a taste such as fan or ban to its
			// track ids.
			return (Map<String, List<Object>>) ((Map<String, Object>) r.get("user_tastes")).get("track_ids");
		}
	}

	/** Whether the player's skip has ended: the next track plays. */
	private boolean skipped() {
		// The skip loading indicator hidden while a track plays means the skip has finished.
		return activity.findViewById(R.id.sup_skip_loading).getVisibility() != View.VISIBLE && playing();
	}

	private static boolean paused() {
		return MXRPlayerControllerService.isPaused() && stands();
	}

	/** Whether playback stands still over a second. */
	private static boolean stands() {
		// Samples the position, lets 1 s of looper time pass, and compares: equal means nothing
		// played.
		int at = MXRPlayerControllerService.getCurrentPlaybackPosition();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return at == MXRPlayerControllerService.getCurrentPlaybackPosition();
	}

	private static long id() {
		return MXRPlayerControllerService.getCurrentSongId();
	}

	private static MXRMediaPlayerQueue queue() {
		// The queue lives in a private static field, reached by reflection.
		return ReflectionHelpers.getStaticField(MXRPlayerControllerService.class, "mediaPlayerQueue");
	}

	/** In a developer build the player writes the play history. */
	@Test
	@Config(shadows = RadioScreenTest.DeveloperBuild.class)
	public void stationPlaysItsTracksInThePlayer() throws Exception {
		// 3005 is the station id; play returns once the first track is playing.
		play(3005, "Jazz Radio");
		List<Integer> ids = new ArrayList<>();
		// Event ids in arrival order.
		for (SongPlaybackStatusEvent e : events) ids.add(e.eventId);

		Map<String, Object> t = track(MXRPlayerControllerService.getCurrentSongId());
		assertEquals(t.get("title"), shown(R.id.sup_header_title));
		assertEquals(MXRPlayerControllerService.getCurrentArtistName(), shown(R.id.sup_header_artist));
		assertEquals("Jazz Radio", shown(R.id.sup_station_name));
		// Only the order of the event ids is checked: the first 3 before the first 14, which comes
		// before the last 4.
		assertTrue(ids.toString(), ids.indexOf(3) < ids.indexOf(14) && ids.indexOf(14) < ids.lastIndexOf(4));
		String art = ((MXRNetworkImageView) activity.findViewById(R.id.sup_image)).getImageURL();
		// The art URL begins with the server root, /media/img/l and the track's album id.
		assertTrue(art, art.startsWith(server.root() + "/media/img/l" + ((Number) t.get("album_id")).longValue()));
		try (InputStream in = new URL(art).openStream()) {
			assertTrue(in.readAllBytes().length > 0);
		}

		int ms = ((Number) t.get("duration_ms")).intValue();
		// For example, 215000 ms gives 215000 / 60000 = 3 minutes and 215000 / 1000 % 60 = 35
		// seconds, so " / 03:35".
		String total = String.format(" / %02d:%02d", ms / 60000, ms / 1000 % 60);
		// Waits until the elapsed label shows the total and has moved past 00:00.
		until(() -> shown(R.id.sup_elapsed).endsWith(total) && !shown(R.id.sup_elapsed).startsWith("00:00"));

		// What the MediaPlayer is given: the proxy, which streams the track's audio from the server.
		assertTrue(dataSource, dataSource.startsWith("http://localhost:"));
		try (InputStream in = new URL(dataSource).openStream()) {
			// The proxied stream has exactly the length the server's mp3 generator gives for the
			// duration in seconds.
			assertEquals(StandInServer.mp3(ms / 1000.0).length, in.readAllBytes().length);
		}

		// The developer build records the played track, with its title and station 3005.
		MXRPlayHistoryDBItem row = new MXRTrackHistorySQLiteHelper(activity).getAllTracks().get(0);
		assertEquals(t.get("title"), row.trackTitle);
		assertEquals(3005, row.stationId);
	}

	@Test
	public void skipThumbsAndPauseInThePlayer() throws Exception {
		// Thumbs are stored per user, so the test signs in first.
		MXRApiController.getInstance().login(activity, MXRProviderType.EMAIL, "demo@example.com", "demo123");
		until(activity::isLoggedIn);
		play(3004, "Country Radio");
		activity.onBackPressed(); // away from the station's page, the player sends the thumbs itself
		// Held final for the lambda below.
		final long first = id();
		tap(activity, R.id.sup_skip);
		until(() -> id() != first && skipped());

		long fanned = id();
		tap(activity, R.id.sup_thumbsup);
		// Compared as a double, the type the test expects in the parsed lists.
		until(() -> tastes(3004).get("fan").contains((double) fanned));
		assertTrue(activity.findViewById(R.id.sup_thumbsup).isSelected());
		// A second tap on thumbs up takes the fan taste back.
		tap(activity, R.id.sup_thumbsup);
		until(() -> !tastes(3004).get("fan").contains((double) fanned));

		// A ban also skips to the next track; the server keeps the ban.
		tap(activity, R.id.sup_thumbsdown);
		// The ban moves playback off the banned track.
		until(() -> id() != fanned && skipped());
		assertTrue(tastes(3004).get("ban").contains((double) fanned));

		// The same button pauses, then resumes.
		tap(activity, R.id.sup_play_button);
		until(RadioPlayerTest::paused);
		tap(activity, R.id.sup_play_button);
		until(this::playing);
	}

	/** The seventh skip in an hour is refused (the server's error 101): the track plays on and the player says why. */
	@Test
	public void skipLimitKeepsTheTrackPlaying() throws Exception {
		play(3013, "Metal Radio");
		// Six skips go through, each to a new track.
		for (int i = 0; i < 6; i++) {
			final long was = id();
			tap(activity, R.id.sup_skip);
			until(() -> id() != was && skipped());
		}
		// Cleared so the last event seen comes from the seventh skip.
		events.clear();
		tap(activity, R.id.sup_skip);
		// Waits until event id 10 is the last one recorded.
		until(() -> !events.isEmpty() && events.get(events.size() - 1).eventId == 10);
		assertEquals("The hourly skip count has been reached for this station.", events.get(events.size() - 1).userFriendlyErrorMessage);
		// No skip is pending and the same track still plays.
		assertTrue(skipped());
	}

	@Test
	public void notificationShowsTheTrackAndControlsThePlayer() throws Exception {
		play(3003, "Hip Hop Radio");
		// The notification the service last put in the foreground; its content intent opens
		// MXRActivity.
		Notification n = shadowOf(service).getLastForegroundNotification();
		assertEquals(MXRActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
		// Each update posts new views, as the status bar shows them.
		View v = n.contentView.apply(activity.getApplication(), null);
		assertEquals(MXRPlayerControllerService.getCurrentSongName(), ((TextView) v.findViewById(R.id.notificationSongTitle)).getText().toString());

		// Tapping the album image starts MXRActivity.
		tap(v, R.id.notificationAlbumImage);
		assertEquals(MXRActivity.class.getName(), started().getComponent().getClassName());
		tap(n.contentView.apply(activity.getApplication(), null), R.id.notificationPlayButton);
		until(RadioPlayerTest::paused);

		tap(n.contentView.apply(activity.getApplication(), null), R.id.notificationExitButton);
		// The exit tap starts MXRActivity again; newIntent hands that intent to the running
		// activity, which then finishes and stops the player.
		controller.newIntent(started());
		until(() -> !MXRPlayerControllerService.isPlaying());
		assertTrue(activity.isFinishing());
		// The service leaves the foreground once the player stops.
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	/** Signed in, a station plays with the tastes its page loaded, before any notification was built; stopped, it leaves no notification. */
	@Test
	public void notificationOnlyWhilePlaying() throws Exception {
		// Signed in, the tastes request loads the user's tastes for station 3006.
		MXRApiController.getInstance().login(activity, MXRProviderType.EMAIL, "demo@example.com", "demo123");
		until(activity::isLoggedIn);
		MXRApiController.getInstance().getStationAndUserTastes(3006);
		// Set by the listener's ItemTastesReadyEvent handler.
		until(() -> tastes != null);
		MXRStation station = new MXRStation();
		station.id = 3006;
		station.name = "Electronic Radio";
		activity.playStationIfNotPlaying(station, tastes);
		until(this::playing);
		MXRPlayerControllerService.stopPlayback();
		until(() -> !MXRPlayerControllerService.isPlaying());
		// After the stop, no notification remains under the controller's id.
		assertNull(shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(MXRNotificationController.getNOTIFICATION_ID()));
	}

	/** The queue runs out (its one station is interrupted by itself, and ends); the next station plays. */
	@Test
	public void nextStationPlaysAfterTheQueueRanOut() throws Exception {
		play(3001, "Rock Radio");
		// Content for station 3001, the one already playing; the chained assignment sets both
		// foreignKey and the item id to "3001".
		MXRMediaContent again = new MXRMediaContent();
		again.content = new MXRMediaContent.Station();
		again.foreignKey = ((MXRMediaContent.PlayableItem) again.content).id = "3001";
		((MXRMediaContent.PlayableItem) again.content).station_id = 3001;
		MXRPlayerControllerService.startPlayback(again);
		// Waits until the queue has no current item.
		until(() -> queue().getCurrentPlayableItem() == null);
		// A new station then starts and plays normally.
		play(3002, "Pop Radio");
	}

	/** Under a locale with other digits, the station's content keeps its id. */
	@Test
	public void stationKeepsItsIdInAnyLocale() throws Exception {
		Locale was = Locale.getDefault();
		// Switched for this test only; under a locale whose digits differ, the id must still read
		// "3001".
		Locale.setDefault(new Locale("ar"));
		try {
			tapPlay(3001, "Rock Radio");
			until(() -> queue() != null && queue().getCurrentPlayableItem() != null);
			assertEquals("3001", queue().getCurrentPlayableItem().id);
			until(() -> !MXRPlayerControllerService.getCurrentSongName().isEmpty());
		} finally {
			// Restored in finally, so later tests run under the original locale.
			Locale.setDefault(was);
		}
	}

	/** A task repeated on the app's pool runs again and again. */
	@Test
	public void periodicTaskRunsOnThePool() throws Exception {
		// The app's pool, with one thread and the default thread factory.
		ScheduledThreadPoolExecutor pool = ErrorAwareExecutor.newScheduledThreadPool(1, Executors.defaultThreadFactory());
		AtomicInteger runs = new AtomicInteger();
		// No initial delay and 10 ms between runs; until only sleeps and idles here while the
		// pool's thread runs the task.
		pool.scheduleWithFixedDelay(runs::incrementAndGet, 0, 10, TimeUnit.MILLISECONDS);
		until(() -> runs.get() >= 3);
		// shutdownNow stops further runs.
		pool.shutdownNow();
	}

	@Test
	public void stalledStreamShowsAnErrorNotification() throws Exception {
		// Replaces the provider set in open: every track is 1 s long, with a preparation delay of
		// -1.
		ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, -1));
		// The buffer timeout drops to 2000 ms, so the stall is acted on quickly.
		MXRPlayerControllerService.setBufferTimeoutThreshold(2000);
		try {
			tapPlay(3002, "Pop Radio");
			// Waits until the service exists and a song name is known.
			until(() -> service != null && !MXRPlayerControllerService.getCurrentSongName().isEmpty());
			// The stalls, retries and warning run on the app's threads. The main looper is left alone meanwhile: the next
			// track it would hand the player (fetched as the warning goes up) puts the now-playing notification back.
			for (int i = 0; i < 200 && !shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent().hasExtra("PLAYER_SERVICE_EVENT"); i++)
				Thread.sleep(50);
		} finally {
			// Restored in finally, as the threshold is set through a static call and outlives the
			// test.
			MXRPlayerControllerService.setBufferTimeoutThreshold(MXRPlayerControllerService.getDefaultBufferTimeoutThreshold());
		}
		Intent error = shadowOf(shadowOf(service).getLastForegroundNotification().contentIntent).getSavedIntent();
		// The error notification's intent carries event 6.
		assertEquals(6, error.getIntExtra("PLAYER_SERVICE_EVENT", 0));
		// Delivered to the activity as a new intent; it then shows an alert with the slow-internet
		// message.
		controller.newIntent(error);
		String shown = shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
		assertTrue(shown, shown.startsWith(MXRRadioErrorStrings.OOPS_INTERNET_TOO_SLOW_FOR_PLAYBACK));
	}

	@Test
	public void widgetFollowsThePlayerAndDrivesIt() throws Exception {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(activity));
		// A widget of the music provider with the player layout; before any playback its title is
		// the no_song string.
		int w = widgets.createWidget(MXRMusicWidgetProvider.class, R.layout.mxr_player_appwidget);
		assertEquals(activity.getString(R.string.no_song), ((TextView) widgets.getViewFor(w).findViewById(R.id.widgetSongTitle)).getText().toString());
		tap(widgets.getViewFor(w), R.id.widgetPlayButton);
		// Tapping play on the idle widget opens MXRActivity with ACTION_MAIN.
		Intent open = started();
		assertEquals(Intent.ACTION_MAIN, open.getAction());
		assertEquals(MXRActivity.class.getName(), open.getComponent().getClassName());

		play(3001, "Rock Radio");
		// Once a track plays, the widget shows the current song and artist.
		assertEquals(MXRPlayerControllerService.getCurrentSongName(), ((TextView) widgets.getViewFor(w).findViewById(R.id.widgetSongTitle)).getText().toString());
		assertEquals(MXRPlayerControllerService.getCurrentArtistName(), ((TextView) widgets.getViewFor(w).findViewById(R.id.widgetArtistName)).getText().toString());
		// The widget's play button then pauses and resumes.
		tap(widgets.getViewFor(w), R.id.widgetPlayButton);
		until(RadioPlayerTest::paused);
		tap(widgets.getViewFor(w), R.id.widgetPlayButton);
		until(this::playing);

		// The activity goes with its window: the player's progress ticks stop.
		MXRSlideUpPlayer player = (MXRSlideUpPlayer) activity.findViewById(R.id.slide_up_player);
		// The controller takes the activity through pause, stop and destroy; the slide-up player's
		// timer field is null afterwards.
		controller.pause().stop().destroy();
		assertNull(ReflectionHelpers.getField(player, "mProgressUpdateTimer"));
	}

	/** Back at the top leaves the app in the background: the widget and the notification still pause and play. */
	@Test
	public void backAtTheTopKeepsTheWidgetAndNotificationControls() throws Exception {
		ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(activity));
		int w = widgets.createWidget(MXRMusicWidgetProvider.class, R.layout.mxr_player_appwidget);
		play(3001, "Rock Radio");
		activity.onBackPressed(); // the station's page, back to the radio home
		activity.onBackPressed();
		if (activity.isFinishing()) controller.pause().stop().destroy(); // as the system ends a finished activity
		tap(widgets.getViewFor(w), R.id.widgetPlayButton);
		until(RadioPlayerTest::paused);
		// The notification's play button resumes, with the activity possibly gone.
		tap(shadowOf(service).getLastForegroundNotification().contentView.apply(activity.getApplication(), null), R.id.notificationPlayButton);
		until(this::playing);
	}

	@Test
	public void callsAndUnpluggedHeadphonesPause() throws Exception {
		play(3001, "Rock Radio");
		// One intent reused: putExtra replaces the state, RINGING then IDLE, and until delivers it
		// to the manifest receivers.
		Intent call = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		activity.sendBroadcast(call.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
		until(RadioPlayerTest::paused);
		activity.sendBroadcast(call.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
		until(this::playing);
		// Headphones unplugged: the noisy broadcast pauses playback.
		activity.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		until(RadioPlayerTest::paused);
	}
}
