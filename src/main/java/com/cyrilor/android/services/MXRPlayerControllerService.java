package com.cyrilor.android.services;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.text.Html;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.android.myxer.core.utils.L;
import com.google.inject.Inject;
import com.cyrilor.android.MXRActivity;
import com.cyrilor.android.MXRApplication;
import com.cyrilor.android.R;
import com.cyrilor.android.api.MXRApiController;
import com.cyrilor.android.api.dto.TastesResult;
import com.cyrilor.android.api.interfaces.MXRPersonalizableObject;
import com.cyrilor.android.api.models.MXRAppConfig;
import com.cyrilor.android.api.models.MXRStation;
import com.cyrilor.android.api.models.MXRTrack;
import com.cyrilor.android.appwidget.MXRMusicWidgetProvider;
import com.cyrilor.android.events.ItemTastesReadyEvent;
import com.cyrilor.android.events.MXRPlayButtonClickedEvent;
import com.cyrilor.android.events.SongPlaybackStatusEvent;
import com.cyrilor.android.events.UserLoggedOutEvent;
import com.cyrilor.android.radio.MXRMediaContent;
import com.cyrilor.android.radio.MXRMediaPlayerQueue;
import com.cyrilor.android.radio.MXRPlayerItem;
import com.cyrilor.android.radio.MXRRadioErrorStrings;
import com.cyrilor.android.radio.iface.IMXRSongEventListener;
import com.cyrilor.android.radio.receivers.MediaButtonReceiver;
import com.cyrilor.android.radio.threading.MXRAsyncRunnable;
import com.cyrilor.android.radio.util.MXRDeviceInfo;
import com.cyrilor.android.radio.util.MXRRadioConstants;
import com.cyrilor.android.support.MXRAdUserSettings;
import com.cyrilor.android.utils.BusProvider;
import com.cyrilor.android.utils.MXRNotificationController;
import com.cyrilor.android.utils.MXRUserSettings;
import com.cyrilor.android.widgets.MXRPlayButton;
import com.squareup.otto.Subscribe;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import roboguice.service.RoboService;

/**
 * Primary service responsible for the playback of music.
 * <p>
 * This service extends RoboService which makes it possible to have dependencies injected.
 * <p>
 * <p>
 * The internal logic of this class is almost all sync-ed to prevent concurrent operations from
 * firing. Media playback relies heavily on order so it is important to prevent redundant concurrent
 * operations.
 */
@SuppressWarnings("ConstantConditions")
public class MXRPlayerControllerService extends RoboService {

	public enum ActionCommand {
		CRASH,
		START,
		PAUSE,
		SKIP,
		STOP;

		private static final String _prefix = MXRAppConfig.PACKAGE_NAME + ".ACTION_";

		public static ActionCommand fromAction(String action) {
			// Strips the prefix and maps the rest to a constant, e.g. PACKAGE_NAME +
			// ".ACTION_SKIP" gives SKIP.
			return valueOf(action.replace(_prefix, ""));
		}

		public String getAction() {
			return _prefix + name();
		}
	}

	public static final String INTENT_PURPOSE = "intent purpose";
	public static final String EXIT_APP = "exit app";
	public static final String RETURN_APP = "return app";
	private static final String ACTION_PLAY_PAUSE_TAPPED = "widgetPlayButtonTapped";
	private static final String ACTION_OPEN_APP = "widgetAlbumImageTapped";

    // delay in seconds for which non-essential work is paused while a song loads
    private static final int SECONDARY_PROCESSES_DELAY = 60;

    /**
     * This lock guards processingIntent and the static getters' reads of the queue. The
     * synchronized instance methods lock the service instance, not this object.
     */
    private static final Object currentServiceLock = new Object();
    private static boolean processingIntent = false;

	//============================================
	//          Player Service vars
	//============================================

	@Inject private ActivityManager activityManager;

	@Inject private WifiManager wifiManager;
	private WifiManager.WifiLock mWifiLock;

	@Inject private WindowManager windowManager;

	private static MXRPlayerItem currentSong;

	private static boolean isPlaying = false;
	private static boolean isPaused = false;
	private static boolean didArtworkLoad = false;

	private static String currentSongName;
	private static String currentSongImage;
	private static String currentArtistName;
	private static MXRStation currentStation;

	private MediaButtonReceiver mediaButtonReceiver;
	private static MXRMediaPlayerQueue mediaPlayerQueue;

	private static HashSet<Long> mFanTracks;

	//============================================
	//          Notification vars
	//============================================
	private int notId;
	private static Notification mNotification;
	private boolean showingErrorInNotification = false;

	//============================================

    //the variables below are used to get a proper sized image for the user's device
	private int imgHeight = -1;
	private int imgWidth = -1;

	@Override
	public void onCreate() {

		super.onCreate();

		if(MediaButtonReceiver.canUseOnThisDevice())
			mediaButtonReceiver = new MediaButtonReceiver(this);

        mWifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "mylock");

		// The queue is static and outlives a service instance. The previous instance's queue is
		// unregistered so that two queues never report to listeners at once.
		if(mediaPlayerQueue != null)
			mediaPlayerQueue.unregister();
		mediaPlayerQueue = new MXRMediaPlayerQueue(this, playerQueueListener);
		mediaPlayerQueue.register();
		
		BusProvider.getInstance().register(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		String action = (intent != null) ? intent.getAction() : "";
		String lastDeliveredIntentData = MXRUserSettings.getLastPlayerControllerIntent();
        boolean noIntent = (intent == null);
		// Compares against the data string saved by the last handled command, so an intent the
		// system delivers again after a restart is ignored rather than replayed.
		boolean wasDeliveredPreviously =
				(!noIntent && lastDeliveredIntentData.equals(intent.getDataString()));

		boolean isRetry = (false || wasDeliveredPreviously);

		// With START_STICKY_COMPATIBILITY the system may restart the service with a null intent.
		// That case is caught by noIntent below and does nothing.
		int returnVal = START_STICKY_COMPATIBILITY;
		if(noIntent || isRetry) {
			L.v(String.format("onStartCommand: skipping (noIntent: %s, isRetry: %s, " +
							"wasDeliveredPreviously: %s)", noIntent, isRetry, wasDeliveredPreviously));
			return returnVal;
		}

		// This is saved before the command runs, so a command that throws (CRASH, for one) is
		// skipped if the same intent arrives again.
		MXRUserSettings.putLastPlayerControllerIntent(intent.getDataString());

		Bundle bundle = intent.getExtras();
		// The action must be a string built by ActionCommand.getAction(). Any other value makes
		// valueOf throw IllegalArgumentException.
		ActionCommand cmd = ActionCommand.fromAction(action);

		MXRMediaContent playerServiceContent = null;

		switch(cmd) {

			case START:
				if(bundle != null) {
					playerServiceContent =
							(MXRMediaContent)bundle.get(MXRRadioConstants.Intent.EXTRA_PLAYER_SERVICE_CONTENT);
				}

				// A START with no content while paused only resumes. A START with content always
				// restarts the player and queues it. A START that arrives while the queue is
				// already starting is dropped.
				if(isPaused && playerServiceContent == null)
					resumePlayer();
				else if(!mediaPlayerQueue.isStarting()) {
					startPlayer();
					updateQueue(playerServiceContent);
				}

				break;

			case PAUSE:
				pausePlayer();
				break;
			case STOP:
				stopPlayer();
				break;
			case SKIP:
				skipSong();
				break;
			case CRASH:
				throw new RuntimeException("Crashing the service on purpose for testing");
		}

		// The Wi-Fi lock is acquired after the first handled command and is released only in
		// onDestroy.
		if(mWifiLock != null && !mWifiLock.isHeld())
			mWifiLock.acquire();

        // Lets the static senders below issue their next command. They set this flag and drop
        // every call while it is true.
        synchronized(currentServiceLock) {
            processingIntent = false;
        }
		sendSongPlaybackStatusEvent(SongPlaybackStatusEvent.EVENT_PLAYER_STATE_UPDATED);

		return returnVal;
	}

	@Override
	public IBinder onBind(Intent intent) {

		return null; // this service is not intended to be bound to
	}

	@Override
	public void onDestroy() {

		if(mediaButtonReceiver != null)
			mediaButtonReceiver.unregisterMediaButton();

		if(mWifiLock != null && mWifiLock.isHeld())
			mWifiLock.release();

		if(mediaPlayerQueue != null) {
			mediaPlayerQueue.unregister();
			mediaPlayerQueue = null;
		}
		
		BusProvider.getInstance().unregister(this);

		super.onDestroy();
	}

	private IMXRSongEventListener playerQueueListener =
			new IMXRSongEventListener() {

		@Override
		public void onTransition(MXRPlayerItem song, MXRMediaContent.PlayableItem content) {

			if(song != null) {
				updateCurrentPlayableItem(song);
				sendSongPlaybackStatusEvent(SongPlaybackStatusEvent.EVENT_ON_TRANSITION);
			}
		}

		@Override
		public void onSongPaused() {

			sendSongPlaybackStatusEvent(SongPlaybackStatusEvent.EVENT_PLAYER_PAUSED);
		}

		@Override
		public void onSongResumed() {

			sendSongPlaybackStatusEvent(SongPlaybackStatusEvent.EVENT_PLAYER_RESUMED);
		}

		@Override
		public void onLoadingStarted() {

            didArtworkLoad = false;

			sendSongPlaybackStatusEvent(SongPlaybackStatusEvent.EVENT_SONG_LOADING);
			// Non-essential background work is held for up to 60 * 1000 = 60000 ms while a song
			// loads. onLoadingComplete resumes it early.
			MXRAsyncRunnable.pauseNonEssentialExecutor(SECONDARY_PROCESSES_DELAY * 1000);
		}

		@Override
		public void onLoadingComplete() {

			sendSongPlaybackStatusEvent(SongPlaybackStatusEvent.EVENT_SONG_STARTED_PLAYING);
			MXRAsyncRunnable.resumeNonEssentialExecutor();
		}

		@Override
		public void onFullLoadingComplete() {

			// This acts only once notifySongArtworkLoaded has set the flag. onLoadingStarted
			// clears it for each new song. If an error notification is showing, it is replaced by
			// the now-playing one.
			if(didArtworkLoad) {
				sendSongPlaybackStatusEvent(SongPlaybackStatusEvent.EVENT_SONG_LOADED, null);
				if(showingErrorInNotification)
					startServiceWithNotification();
			}
		}

		@Override
		public void onError(MXRRadioErrorStrings.eMXRRadioServiceErrorCodes error, String errorMessage) {

			// These errors stop playback and reset the queue. SKIP_LIMIT_REACHED and the default
			// case only report, so playback continues.
			switch(error) {
				case RAN_OUT_OF_SONGS:
					stopPlayer();
					sendSongPlaybackStatusEvent(SongPlaybackStatusEvent.EVENT_RAN_OUT_OF_SONGS, errorMessage);
					break;
				case SKIP_LIMIT_REACHED:
					sendSongPlaybackStatusEvent(SongPlaybackStatusEvent.EVENT_SONG_SKIP_LIMIT_REACHED_ERROR, errorMessage);
					break;
				case CATALOG_NOT_FOUND:
				case REGION_RESTRICTION_ERROR:
				case UNKNOWN:
				case GENERAL_VOLLEY_ERROR:
					stopPlayer();
					sendSongPlaybackStatusEvent(SongPlaybackStatusEvent.EVENT_FATAL_ERROR, errorMessage);
					break;
				default:
					sendSongPlaybackStatusEvent(SongPlaybackStatusEvent.EVENT_SONG_PLAYBACK_ERROR, errorMessage);
					break;
			}

		}

		@Override
		public void onConnectionInadequate() {

			sendSongPlaybackStatusEvent(SongPlaybackStatusEvent.EVENT_SONG_BUFFERING, null);

			Runnable showError = new Runnable() {
				@Override
				public void run() {
					String err = MXRRadioErrorStrings.OOPS_INTERNET_TOO_SLOW_FOR_PLAYBACK;
					// The counter numbers the listed causes. On Sprint both causes are added as
					// "1." and "2.". On any other carrier only the second is added, as "1.". The
					// "Possible causes:" header is added once, only while err still equals the
					// base message.
					int optionsAvailable = 1;
					if(MXRDeviceInfo.isOnCarrierNetwork() &&
							MXRDeviceInfo.isCarrier(MXRDeviceInfo.CARRIER_SPRINT)) {
						if(err.equals(MXRRadioErrorStrings.OOPS_INTERNET_TOO_SLOW_FOR_PLAYBACK))
							err += "\n\nPossible causes:";

						err += "\n\n" + optionsAvailable++ + ". " +
								MXRRadioErrorStrings.OOPS_CARRIER_SPRINT_HTTP_PD_PROXY;
					}

					if(MXRDeviceInfo.isOnCarrierNetwork()) {
						if(err.equals(MXRRadioErrorStrings.OOPS_INTERNET_TOO_SLOW_FOR_PLAYBACK))
							err += "\n\nPossible causes:";

						err += "\n\n" + optionsAvailable + ". " +
								MXRRadioErrorStrings.OOPS_CARRIER_SLOW_USE_WIFI;
					}

					// The retry is reported to listeners and shown in the notification only when
					// the queue accepts the forced retry and says a retry should be announced.
					if(mediaPlayerQueue != null &&
							mediaPlayerQueue.forceError(MXRMediaPlayerQueue.MediaError.BUFFER_RETRY)) {
						if(mediaPlayerQueue.shouldNotifyRetry()) {
							sendSongPlaybackStatusEvent(SongPlaybackStatusEvent.EVENT_ERROR_CONNECTION_INADEQUATE,
									err);
							startServiceWithNotificationWithError(SongPlaybackStatusEvent.EVENT_ERROR_CONNECTION_INADEQUATE,
									err);
						}
					}
				}
			};
			// This runs synchronously on the thread that delivered the callback.
			showError.run();
		}

		@Override
		public void onMediaResolutionError() {
		}
	};

	private void updateCurrentPlayableItem(MXRPlayerItem song) {

		// A null artist or title is stored as "" so the notification text never shows "null".
		currentArtistName = (song.artist == null) ? "" : song.artist;
		currentSongName = (song.title == null) ? "" : song.title;
		currentSong = song;

		try {
			// If the URL is malformed, the exception is logged and currentSongImage keeps the
			// previous song's value.
			currentSongImage = (song != null && song.imageUrl != null)
					? getProperSizeImageURL(song) : null;
		} catch (MalformedURLException e) {
			L.e("Error setting current song image", e);
		}

		startServiceWithNotification();
	}

	private String getProperSizeImageURL(MXRPlayerItem song) throws MalformedURLException {
		String imgURL;
		String networkName = MXRDeviceInfo.getNetworkName();
		// MXRDeviceInfo.getNetworkName() must not return null here.
		boolean isOnWifi = networkName.equals(MXRDeviceInfo.NETWORK_NAME_WIFI);

		// The size is computed once per service instance and then cached. Examples: 1080x1920 is
		// above 384000 pixels, giving min(1824, 1026) = 1026. 480x800 equals 384000 exactly, so it
		// falls to the next branch: min(400, 456) = 400. 240x320 gives min(300, 228) = 228. Images
		// are square, so the height equals the width.
		if(imgWidth < 0 || imgHeight < 0) {
			Display display = windowManager.getDefaultDisplay();
			DisplayMetrics metrics = new DisplayMetrics();
			display.getMetrics(metrics);
			//Check the size of the screen and choose the appropriate image to fit
			if (metrics.widthPixels * metrics.heightPixels > (800 * 480)) {
				imgWidth = (int) Math.min(metrics.heightPixels
						* .95, metrics.widthPixels * .95);
			} else if (metrics.widthPixels * metrics.heightPixels > (400 * 376)) {
				imgWidth = (int) Math.min(400, metrics.widthPixels * .95);
			} else {
				imgWidth = (int) Math.min(300, metrics.widthPixels * .95);
			}
			imgHeight = imgWidth;
		}

		// the large image is only used on wifi; otherwise the medium variant is requested
		if(isOnWifi && imgWidth > 300)
			imgURL = new URL(song.imageUrl).toString();
		else
			imgURL = new URL(song.imageUrl
					.replace("g.jpeg", "m.jpeg")).toString();
		return imgURL;
	}

	/**
	 * Registers the media button, shows the notification and marks the player as playing.
	 */
	private synchronized void startPlayer() {

		if(mediaButtonReceiver != null)
			mediaButtonReceiver.registerMediaButton();
		currentArtistName = "";
		currentSongName = "";

		// The service goes to the foreground before it is marked as playing. The names were just
		// cleared, so the notification shows only the app name until the first song transition.
		startServiceWithNotification();

		isPlaying = true;
		isPaused = false;

		MXRAsyncRunnable.pauseNonEssentialExecutor(SECONDARY_PROCESSES_DELAY * 1000);
	}

	/**
	 * Queues the given content on the media player queue.
	 *
	 * @param playerServiceContent content to play
	 */
	private synchronized void updateQueue(MXRMediaContent playerServiceContent) {
		// Only content holding a PlayableItem is queued. A START without content starts the player
		// but leaves the queue untouched.
		if(playerServiceContent != null && (playerServiceContent.content instanceof MXRMediaContent.PlayableItem)) {
			MXRMediaContent.PlayableItem con = (MXRMediaContent.PlayableItem)playerServiceContent.content;
			String startingMediaId = playerServiceContent.getId();

			List<String> idArray = Arrays.asList(startingMediaId);
			Map<String, MXRMediaContent.PlayableItem> playablesMap = new LinkedHashMap<String, MXRMediaContent.PlayableItem>();
			playablesMap.put(playerServiceContent.getId(), con);

			// The queue receives a single id, starting at position 0. If it reports nothing
			// played, it moves on to the next item while keeping its position.
			boolean played = mediaPlayerQueue.update(idArray, playablesMap, 0L);
			if(!played)
				mediaPlayerQueue.skipSongAndKeepPosition();
		}
	}

	private void startServiceWithNotification() {

		showingErrorInNotification = false;

		// pending intents
		Intent intent = new Intent(this, MXRActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		// Request codes 0 and 1 keep the now-playing and error PendingIntents apart.
		// FLAG_CANCEL_CURRENT rebuilds the now-playing one each time.
		PendingIntent pendIntent = PendingIntent.getActivity(this, 0, intent,
				PendingIntent.FLAG_CANCEL_CURRENT);

		// notification text & ticker
		String tickerText = getResources().getString(R.string.app_name);
		// Formats "Title - Artist". With no artist it is just "Title". With neither, the text is
		// empty and the ticker stays the bare app name.
		String nowPlayingText = String.format("%s%s%s",
				TextUtils.isEmpty(currentSongName) ? "" : currentSongName,
				TextUtils.isEmpty(currentArtistName) ? "" : " - ",
				TextUtils.isEmpty(currentArtistName) ? "" : currentArtistName);
		if(!TextUtils.isEmpty(nowPlayingText)) {
			tickerText += ": " + nowPlayingText;
		}

		startServiceWithNotification(pendIntent, nowPlayingText, tickerText);
	}

	private void startServiceWithNotificationWithError(int errorCode, String errorString) {
		showingErrorInNotification = true;

		// pending intents
		Intent intent = new Intent(this, MXRActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra(MXRRadioConstants.Intent.EXTRA_PLAYER_SERVICE_EVENT, errorCode);
		intent.putExtra(MXRRadioConstants.Intent.EXTRA_PLAYER_SERVICE_MESSAGE, errorString);

		PendingIntent pendIntent = PendingIntent.getActivity(this, 1, intent, 0);

		// Newlines are turned into <br> so the line breaks survive Html.fromHtml.
		CharSequence text = Html.fromHtml(errorString.replaceAll("\n", "<br>"));

		// notification text & ticker
		startServiceWithNotification(pendIntent, text,
				String.format("%s: %s", getResources().getString(R.string.app_name), text));
	}

	private void startServiceWithNotification(PendingIntent intent, CharSequence nowPlayingText,
											  String tickerText) {

		NotificationCompat.Builder builder =
				new NotificationCompat.Builder(this)
						.setSmallIcon(R.drawable.notification_icon)
						.setContentTitle(getString(R.string.app_name))
						.setContentText(nowPlayingText)
						.setTicker(tickerText)
						.setContentIntent(intent);

		mNotification = builder.build();
		// The same id is passed to startForeground and used by the static updates, so later
		// updates replace the foreground notification instead of adding a second one.
		notId = MXRNotificationController.getNOTIFICATION_ID();

		MXRNotificationController.updateNotification(this, mNotification);

		startForeground(notId, mNotification);
	}
	
	/**
	 * Synchronised on pause()
	 */
	private synchronized void pausePlayer() {

		isPaused = true;
		if(mediaPlayerQueue != null)
			mediaPlayerQueue.pause();
	}

	/**
	 * Synchronised on resume()
	 */
	private synchronized void resumePlayer() {

		isPaused = false;
		if(mediaPlayerQueue != null)
			mediaPlayerQueue.resume();
	}

	/**
	 * Synchronised on MXRMediaPlayerQueue.stop()
	 */
	private synchronized void stopPlayer() {

		// This does nothing when not playing. The old queue is replaced with a fresh registered
		// one so a later START can play again. stopForeground(true) also removes the notification,
		// which is then dropped so that later events don't post it again.
		if(isPlaying) {
			clearPlayerStateData();

			if(mediaButtonReceiver != null)
				mediaButtonReceiver.unregisterMediaButton();

			if(mediaPlayerQueue != null) {
				mediaPlayerQueue.stop();
				mediaPlayerQueue.unregister();
				mediaPlayerQueue = new MXRMediaPlayerQueue(this, playerQueueListener);
				mediaPlayerQueue.register();
			}

			sendSongPlaybackStatusEvent(SongPlaybackStatusEvent.EVENT_PLAYER_STOPPED);
			stopForeground(true);
			mNotification = null;
		}
	}

	private void clearPlayerStateData() {

		isPlaying = false;
		isPaused = false;
		didArtworkLoad = false;
        // Resetting this here lets new commands through after a stop, even one triggered by an
        // error or a logout.
        processingIntent = false;

		currentSong = null;
		currentSongName = null;
		currentSongImage = null;
		currentArtistName = null;
		currentStation = null;
	}

	/**
	 * Causes current song to be skipped and the mediaPlayerQueue queue to resume
	 * <p/>
	 * Synchronised on mediaPlayerQueue.skipSong()
	 */
	private void skipSong() {

		// When nothing is playing, an error is sent only if there is also no station. With a
		// station set, the skip is ignored.
		if(!isPlaying) {

			// nothing is playing; report an error if there is no station either
			if(currentStation == null) {
				sendSongPlaybackStatusEvent(SongPlaybackStatusEvent.EVENT_SKIP_FAILED,
						"No station was found when attempting to skip.");
			}

		}
		else
		{
			/* This will dequeue the current song in the queue so that the next song can be played.  */
			if(mediaPlayerQueue != null) {
				mediaPlayerQueue.skipSong();
			}
		}
	}

	/**
	 * @param playbackStatus the status code to send to attached listeners
	 */

	private static void sendSongPlaybackStatusEvent(int playbackStatus) {

		sendSongPlaybackStatusEvent(playbackStatus, null);
	}

	private static void sendSongPlaybackStatusEvent(int playbackStatus, String description) {

		BusProvider.getInstance().post(new SongPlaybackStatusEvent(playbackStatus, description));

		updateWidgets();

        // While the notification controller reports a forced close, events still post and widgets
        // still update, but the notification is left alone. So too while there is no notification:
        // none is built before the first START, and a stop drops it.
        if(!MXRNotificationController.getForceClose() && mNotification != null)
		    updateNotification(MXRApplication.getAppContext(), mNotification, MXRNotificationController.getNOTIFICATION_ID());
	}

	/**
	 * Updates our home screen widget
	 */
	private static void updateWidgets() {

		MXRMusicWidgetProvider.updateWidgets(MXRApplication.getAppContext());
	}

	//============================================
	//          static methods below
	//============================================

	/**
	 * Creates an Intent to kick-off a player service action
	 *
	 * @param ctx Context
	 * @param cmd ActionCommand
	 * @return Intent
	 */
	private static Intent createCommandIntent(Context ctx, ActionCommand cmd) {
		Intent i = new Intent(ctx, MXRPlayerControllerService.class);
		i.setAction(cmd.getAction());
		// The data URI carries the current time in milliseconds, so every command intent has a
		// distinct data string. onStartCommand relies on that to tell a new command from a
		// redelivered one. Without it, every command after the first would be skipped as a retry.
		i.setData(ContentUris.withAppendedId(Uri.EMPTY, System.currentTimeMillis()));
		i.putExtra(MXRRadioConstants.Intent.EXTRA_PLAYER_SERVICE_CMD_CALLER_STACK_TRACE, MXRApplication.getCurrentStackTrace());
		return i;
	}

	/**
	 * Prepares the list used in checking if a song is a fan
	 *
	 * @param result TastesResult
	 */
	private static void createFanTracksSet(TastesResult result) {

		// The set is replaced as a whole. result.user_tastes.track_ids.fan must not be null.
		mFanTracks = new HashSet<Long>();

		for(Long aLong : result.user_tastes.track_ids.fan) {
			mFanTracks.add(aLong);
		}

		// trigger a call to update widget/notification
		sendSongPlaybackStatusEvent(SongPlaybackStatusEvent.EVENT_PLAYER_STATE_UPDATED);
	}

	/**
	 * Asynchronously starts radio. Sends an event when radio successfully started.
	 *
	 * @param playerServiceContent content to play
	 */
	public static void startPlayback(final MXRMediaContent playerServiceContent) {

        // Only one command intent may be in flight at a time. A call made while one is pending
        // returns without doing anything. onStartCommand or clearPlayerStateData resets the flag.
        synchronized(currentServiceLock) {
            if(processingIntent) return;
            else processingIntent = true;
        }

        Intent i = createCommandIntent(MXRApplication.getInstance(), ActionCommand.START);
        if(playerServiceContent != null)
            i.putExtra(MXRRadioConstants.Intent.EXTRA_PLAYER_SERVICE_CONTENT, playerServiceContent);
        MXRApplication.getInstance().startService(i);
	}

	/**
	 * Stops radio.
	 */
	public static void stopPlayback() {

        // Stop and pause are sent only while playing, so they never start the service just to do
        // nothing.
        synchronized(currentServiceLock) {
            if(processingIntent) return;
            else if(!isPlaying()) return;
            else processingIntent = true;
        }

		Intent i = createCommandIntent(MXRApplication.getInstance(), ActionCommand.STOP);
		MXRApplication.getInstance().startService(i);
	}

	/**
	 * Pauses radio.
	 */
	public static void pausePlayback() {

        synchronized(currentServiceLock) {
            if(processingIntent) return;
            else if(!isPlaying()) return;
            else processingIntent = true;
        }

		Intent i = createCommandIntent(MXRApplication.getInstance(), ActionCommand.PAUSE);
		MXRApplication.getInstance().startService(i);
	}

	/**
	 * Skips current song
	 */
	public static void skipCurrentSong() {

		synchronized(currentServiceLock) {
			if(processingIntent) return;
			else processingIntent = true;
		}

		Intent i = createCommandIntent(MXRApplication.getInstance(), ActionCommand.SKIP);
		MXRApplication.getInstance().startService(i);
	}

	/**
	 * @return current position of playback
	 * <p/>
	 * Synchronised for safety on mediaPlayerQueue.getCurrentPosition()
	 */
	public static int getCurrentPlaybackPosition() {

		synchronized(currentServiceLock) {
			int pos = 0;
			if(mediaPlayerQueue != null)
				pos = mediaPlayerQueue.getCurrentPosition();
			return pos;
		}
	}

	/**
	 * @return duration of playback
	 * <p/>
	 * Synchronised for safety on mediaPlayerQueue.getCurrentDuration()
	 */
	public static int getCurrentPlaybackDuration() {

		synchronized(currentServiceLock) {
			int duration = 0;
			if(mediaPlayerQueue != null)
				duration = mediaPlayerQueue.getCurrentDuration();
			return duration;
		}
	}

	/**
	 * Notify that the song artwork has loaded.
	 */
	public static void notifySongArtworkLoaded() {
        // The flag must be set before the callback, because onFullLoadingComplete ignores the call
        // while it is false.
        didArtworkLoad = true;
		if(mediaPlayerQueue != null && mediaPlayerQueue.songEventListener != null)
			mediaPlayerQueue.songEventListener.onFullLoadingComplete();
	}

    /**
     *  Change the warning loading time interval (in ms).
     */
    public static void setBufferTimeoutThreshold(int bufferTimeoutThresholdMS) {
        MXRMediaPlayerQueue.RetryHandler.resetWarningTimeout(bufferTimeoutThresholdMS);
    }

    public static int getBufferTimeoutThreshold() {
        return MXRMediaPlayerQueue.RetryHandler.getWarningTimeout();
    }

    public static int getDefaultBufferTimeoutThreshold() {
        return MXRMediaPlayerQueue.RetryHandler.DEFAULT_BUFFER_WARNING_TIMEOUT;
    }

	/**
	 * Check to see if the service has been stuck buffering.
	 */
	public static boolean isServiceBuffering() {
		return (mediaPlayerQueue != null && mediaPlayerQueue.bufferingStats.isStuckWhileBuffering);
	}

	/**
	 * @return current buffer percentage of playback
	 * <p/>
	 * Synchronised for safety on mediaPlayerQueue.getCurrentBufferPercentage()
	 */
	public static int getCurrentBufferPercentage() {

		synchronized(currentServiceLock) {
			int bufferPercent = 0;
			if(mediaPlayerQueue != null)
				bufferPercent = mediaPlayerQueue.getCurrentBufferPercentage();
			return bufferPercent;
		}
	}

	/**
	 * @return the current song's artist name
	 */
	public static String getCurrentArtistName() {

		return currentArtistName;
	}

	/**
	 * @return the current song's name
	 */
	public static String getCurrentSongName() {

		return currentSongName;
	}

	/**
	 * @return the id of the current song
	 */
	public static long getCurrentSongId() {

		// Returns 0 when no song has been set.
		return currentSong == null ? 0 : currentSong.id;
	}

	/**
	 * @return MXRTrack object built from the current song's properties
	 */
	public static MXRTrack getCurrentTrack() {

		MXRTrack track = null;
		// A song with id 0 is treated as no track.
		if(currentSong != null && currentSong.id != 0) {
			track = new MXRTrack();
			track.id = currentSong.id;
			track.title = currentSongName;
			track.artist = currentArtistName;
			track.image_url = currentSongImage;
		}
		return track;
	}

	/**
	 * @return the image uri of the current song
	 */
	public static String getCurrentSongImageURL() {

		return currentSongImage;
	}

	/**
	 * Sets <code>currentStation</code> and persists the current station so that it is the last
	 * opened station next time the application is opened.
	 */
	public static void setCurrentStation(MXRStation station) {

		// The station must not be null. Its id is persisted before it becomes current.
		MXRUserSettings.putLastPlayedStationId(station.id);

		currentStation = station;

		// store station data for ad support
        MXRAdUserSettings
                .setString(MXRAdUserSettings.STATION_ID, String.valueOf(currentStation.id));

        MXRAdUserSettings.setString(MXRAdUserSettings.STATION_GENRE,
				String.valueOf(currentStation.tags));
	}

	/**
	 * Sets <code>currentStation</code> and persists the current station so that it is the last
	 * opened station next time the application is opened.
	 *
	 * @param stationTastes set the tastes for station when we already have them.
	 */
	public static void setCurrentStation(MXRStation station, TastesResult stationTastes) {

		setCurrentStation(station);

		createFanTracksSet(stationTastes);
	}

	/**
	 * Sets <code>currentStation</code> and persists the current station so that it is the last
	 * opened station next time the application is opened.
	 * Loads the user's tastes for the station asynchronously from web service
	 */
	public static void setCurrentStationAndLoadUserTastes(MXRStation station) {

		setCurrentStation(station);

		MXRApiController.getInstance().getStationAndUserTastes(currentStation.id);
	}

	/**
	 * @return current radio station
	 */
	public static MXRStation getCurrentStation() {

		return currentStation;
	}

	/**
	 * @return the player's current state
	 */
	public static boolean isPlaying() {

		return isPlaying;
	}

	public static boolean isPaused() {

		return isPaused;
	}

    public static boolean didArtworkLoad() {
        return didArtworkLoad;
    }

	public static boolean isCurrentSongFanned() {

		return mFanTracks != null && currentSong != null && mFanTracks.contains(currentSong.id);
	}

	/**
	 * Keeps the fanned tracks of the current station up to date.
	 */
	public static void updateFanTrackList(long stationId, MXRTrack trackOfInterest) {

		// Changes are applied only for the current station and only after its fan set has been
		// built. Otherwise they are dropped.
		if(currentStation != null && currentStation.id == stationId && mFanTracks != null) {
			if(trackOfInterest.getStatus() == MXRPersonalizableObject.Status.FAN) {
				mFanTracks.add(trackOfInterest.id);
			}
			else {
				mFanTracks.remove(trackOfInterest.id);
			}
		}
	}

	@Subscribe
	public void onLogout(UserLoggedOutEvent event) {
		// The player is stopped first, so its state is cleared and the notification removed before
		// stopSelf leads to onDestroy.
		stopPlayer();
		stopSelf();
	}

	@Subscribe
	public void onStationTastesReady(ItemTastesReadyEvent event) {
		// ensure that even if the station being played changes while loading the user tastes for a
		// different station, the correct station is loaded.
		// either set the stations tastes if event is for the current station.
		if(currentStation != null && event.stationId == currentStation.id)
			createFanTracksSet(event.result);
	}

	/**
	 * The notification is updated through the controller, then posted under the given id.
	 */
	public static void updateNotification(Context currContext, Notification notification, int notId){
		MXRNotificationController.updateNotification(MXRApplication.getAppContext(),notification);

		NotificationManager mNotificationManager = (NotificationManager) currContext.getSystemService(
				Context.NOTIFICATION_SERVICE);
		mNotificationManager.notify(notId,notification);
	}

	public static void playPauseClickedExternally(MXRPlayButton.PlayerState mPlayerState) {
		BusProvider.getInstance().post(new MXRPlayButtonClickedEvent(currentStation, mPlayerState));
	}
}
