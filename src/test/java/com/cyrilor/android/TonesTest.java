package com.cyrilor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.media.MediaRecorder;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.AutoCompleteTextView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrilor.android.api.interfaces.IMXRAutocompleteObject;
import com.cyrilor.android.api.models.MXRRingtone;
import com.cyrilor.android.fragments.MXRRingdroidSelectFragment;
import com.cyrilor.android.fragments.MXRRingtoneFragment;
import com.cyrilor.android.fragments.MXRTonesListFragment;
import com.cyrilor.android.rd.RingdroidEditActivity;
import com.cyrilor.android.ringdroid.AfterSaveActionDialog;
import com.cyrilor.android.utils.MXRFileSaveDialog;
import com.cyrilor.android.utils.NetUtility;
import com.cyrilor.android.widgets.MXRListView;
import com.facebook.Request;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import server.StandInServer;

/** The tones screens in MXRActivity, against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class TonesTest {
	private MXRActivity activity;

	/** Opens the tones home from the drawer and waits for its seven slots. */
	@Before
	public void open() throws Exception {
		StandInServer.start(StandInServer.DEFAULT_PORT);
		// Launched as from the home screen. Drawer item 2 opens the tones home, whose list must
		// reach seven slots.
		activity = Robolectric.buildActivity(MXRActivity.class, new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		((ListView) activity.findViewById(R.id.drawer_list)).performItemClick(null, 2, 0);
		waitFor(() -> rows(R.id.tonesList) == 7);
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		// At most 100 rounds of 50 ms each, idling the main looper every round so posts from
		// loading threads run; the final assert fails the test on a timeout.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	private Object current() {
		// The controller is one shared instance; the current fragment is the screen on top.
		return MXRFragmentController.getFragmentController().getCurrentFragment();
	}

	private int rows(int listId) {
		MXRListView l = (MXRListView) activity.findViewById(listId);
		// -1 while the list or its adapter doesn't exist yet, kept apart from an empty list's 0.
		return l == null || l.getAdapter() == null ? -1 : l.getAdapter().getCount();
	}

	private ListView list(View mxrListView) {
		// An MXRListView holds its ListView under mxr_listview_list.
		return (ListView) mxrListView.findViewById(R.id.mxr_listview_list);
	}

	/** The footer of the list the current fragment shows, once it says the results ended. */
	private String endOfResults(View root) {
		TextView end = (TextView) root.findViewById(R.id.footer_end_of_results);
		// Null while the footer is hidden, which is what waitFor conditions test for.
		return end.getVisibility() == View.VISIBLE ? end.getText().toString() : null;
	}

	/** Scrolls the list to its end, where it asks for the next page. */
	private static void scrollToEnd(ListView l) {
		// Twenty scrolls of 200 pixels reach the end. The listener is then called directly with
		// SCROLL_STATE_IDLE, the state in which it asks for the next page.
		for (int i = 0; i < 20; i++) l.scrollListBy(200);
		shadowOf(l).getOnScrollListener().onScrollStateChanged(l, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	@Test
	public void aSlotListsItsTagsTonesOnce() throws Exception {
		// Slot 1 of the tones home: its tag's tones must be listed once, 11 in all, first among
		// them Rooster Wake Up.
		list(activity.findViewById(R.id.tonesList)).performItemClick(null, 1, 0);
		shadowOf(Looper.getMainLooper()).idle();
		View root = ((MXRTonesListFragment) current()).getView();
		waitFor(() -> endOfResults(root) != null);
		assertEquals("End of results (11)", endOfResults(root));
		assertEquals("Rooster Wake Up", ((MXRRingtone) list(root).getItemAtPosition(0)).name);
	}

	private AutoCompleteTextView searchBox() {
		// The search button shows the autocomplete box, which the idle lays out.
		activity.findViewById(R.id.search_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return (AutoCompleteTextView) activity.findViewById(R.id.search_autocomplete);
	}

	@Test
	public void searchSuggestsThenPagesTheMatches() throws Exception {
		AutoCompleteTextView box = searchBox();
		box.setText("ri");
		// "ri" brings three suggestions, "ring" first; suggestions load in the background, hence
		// the wait.
		waitFor(() -> box.getAdapter() != null && box.getAdapter().getCount() == 3);
		assertEquals("ring", ((IMXRAutocompleteObject) box.getAdapter().getItem(0)).getDisplayText());
		box.setText("in");
		// The search action submits "in" and opens a tones list fragment for its matches.
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		shadowOf(Looper.getMainLooper()).idle();
		View root = ((MXRTonesListFragment) current()).getView();
		ListView l = list(root);
		// The first page shows 21 matches; scrolling to the end loads the rest, and the footer
		// then counts 22.
		waitFor(() -> l.getAdapter() != null && l.getAdapter().getCount() == 21);
		scrollToEnd(l);
		waitFor(() -> endOfResults(root) != null);
		assertEquals("End of results (22)", endOfResults(root));
	}

	@Test
	public void moreByAnAuthorOfTwentyTwoTonesListsTheOtherTwentyOneOnce() throws Exception {
		AutoCompleteTextView box = searchBox();
		box.setText("sample sam");
		box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		shadowOf(Looper.getMainLooper()).idle();
		ListView tones = list(((MXRTonesListFragment) current()).getView());
		waitFor(() -> tones.getAdapter() != null && tones.getAdapter().getCount() > 0);
		// Clicking a row's view opens that tone's page.
		tones.getAdapter().getView(0, null, tones).performClick(); // one of Sample Sam's 22
		shadowOf(Looper.getMainLooper()).idle();
		activity.findViewById(R.id.ringtone_moretones_button).performClick();
		// The first page of Sample Sam's other tones shows 19 rows.
		waitFor(() -> rows(R.id.ringtone_moretones) == 19);
		// Going home and back makes the page build its view again; the 19 rows must come back
		// without being fetched or added a second time.
		MXRFragmentController.getFragmentController().navigateToTonesHome(); // and back: the page's view is built again
		shadowOf(Looper.getMainLooper()).idle();
		activity.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		View more = activity.findViewById(R.id.ringtone_moretones);
		assertEquals(19, rows(R.id.ringtone_moretones));
		scrollToEnd(list(more));
		waitFor(() -> endOfResults(more) != null);
		// 21 in all: the author's 22 tones minus the one whose page is open.
		assertEquals("End of results (21)", endOfResults(more));
	}

	/** Opens the first tone of the Featured slot: Rooster Wake Up, one of RingMaster Flex's ten; returns the page's tone. */
	private MXRRingtone openRoosterWakeUp() {
		// Slot 0 is Featured; its first tone is opened.
		list(activity.findViewById(R.id.tonesList)).performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		ListView tones = list(((MXRTonesListFragment) current()).getView());
		tones.getAdapter().getView(0, null, tones).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return (MXRRingtone) tones.getAdapter().getItem(0);
	}

	private String text(int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void aTonesPageShowsItAndMoreByItsAuthor() throws Exception {
		openRoosterWakeUp();
		assertEquals("Rooster Wake Up", text(R.id.ringtone_title));
		assertEquals("By RingMaster Flex", text(R.id.ringtone_details));
		activity.findViewById(R.id.ringtone_moretones_button).performClick();
		// 9 more tones: RingMaster Flex's ten minus the one shown.
		waitFor(() -> rows(R.id.ringtone_moretones) == 9);
		// Two backs: from the tone page to the slot's list, then to the tones home.
		activity.onBackPressed();
		activity.onBackPressed();
		shadowOf(Looper.getMainLooper()).idle();
		openRoosterWakeUp();
		// Opened again, the page must show 9 more tones, not the earlier 9 twice.
		waitFor(() -> rows(R.id.ringtone_moretones) == 9);
		// A page made with no tone shows the last tone seen, here Rooster Wake Up.
		MXRRingtoneFragment last = MXRRingtoneFragment.newInstance(null);
		MXRFragmentController.getFragmentController().navigateTo(last);
		waitFor(() -> last.getView() != null && "Rooster Wake Up".equals(((TextView) last.getView().findViewById(R.id.ringtone_title)).getText().toString()));
	}

	@Test
	public void previewPlaysTheDownloadedToneAndStops() throws Exception {
		DataSource preview = DataSource.toDataSource(new File(Environment.getExternalStorageDirectory(), "cyrilor/preview/preview_temp.mp3").getPath());
		// The shadow player needs media info for a data source before it can play it: 20000 ms
		// long, no preparation delay. The path is where the preview download is written.
		ShadowMediaPlayer.addMediaInfo(preview, new ShadowMediaPlayer.MediaInfo(20000, 0));
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// Every player created is collected, since the app makes its own.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		openRoosterWakeUp();
		TextView button = (TextView) activity.findViewById(R.id.ringtone_preview);
		button.performClick();
		// The label turns to Stop on the click itself, before playback begins.
		assertEquals("Stop", button.getText().toString());
		waitFor(() -> players.stream().anyMatch(p -> preview.equals(p.getDataSource()) && p.getState() == ShadowMediaPlayer.State.STARTED));
		button.performClick();
		assertEquals("Preview", button.getText().toString());
		// Stopping a preview pauses the player rather than stopping it.
		assertTrue(players.stream().anyMatch(p -> preview.equals(p.getDataSource()) && p.getState() == ShadowMediaPlayer.State.PAUSED));
	}

	/** Saves through the open MXRFileSaveDialog as a ringtone; returns the file's media store row (_id, title, is_ringtone). */
	private Cursor saveAsRingtone(String name) throws Exception {
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof MXRFileSaveDialog);
		ShadowDialog.getLatestDialog().findViewById(R.id.save).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AfterSaveActionDialog);
		File saved = new File(Environment.getExternalStorageDirectory(), "media/audio/ringtones/" + name);
		// The saved file has exactly the length of the server's mp3(20) body.
		assertEquals(StandInServer.mp3(20).length, saved.length());
		// getContentUriForPath picks the media volume from the file's path; the row is found by
		// its _data path.
		Cursor c = activity.getContentResolver().query(MediaStore.Audio.Media.getContentUriForPath(saved.getPath()),
				new String[] { "_id", "title", "is_ringtone" }, "_data = ?", new String[] { saved.getPath() }, null);
		assertTrue(c.moveToFirst());
		// The media store title is the tone's name with " Ringtone" appended, flagged as a
		// ringtone.
		assertEquals("Rooster Wake Up Ringtone", c.getString(1));
		assertEquals(1, c.getInt(2));
		return c;
	}

	@Test
	public void getToneSavesItMakesItDefaultOrGivesItToAContact() throws Exception {
		// Registers TestMediaProvider as the media store, so saves insert rows into it.
		Robolectric.setupContentProvider(TestMediaProvider.class, "media");
		openRoosterWakeUp();
		activity.findViewById(R.id.ringtone_gettone).performClick();
		Cursor row = saveAsRingtone("RoosterWakeUpRingtone.mp3");
		ShadowDialog.getLatestDialog().findViewById(R.id.button_make_default).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Make default sets the default ringtone to the saved row; parseId compares the ids.
		assertEquals(row.getLong(0), ContentUris.parseId(RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE)));
		activity.findViewById(R.id.ringtone_gettone).performClick();
		// Saved a second time, the file takes a "1" before its extension, since the first name is
		// taken.
		saveAsRingtone("RoosterWakeUpRingtone1.mp3");
		ShadowDialog.getLatestDialog().findViewById(R.id.button_choose_contact).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent pick = shadowOf(activity).getNextStartedActivity();
		// Choose contact starts a pick over the contacts list.
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(ContactsContract.Contacts.CONTENT_URI, pick.getData());
		activity.findViewById(R.id.ringtone_edittone).performClick();
		Intent edit = shadowOf(activity).getNextStartedActivity();
		assertEquals(RingdroidEditActivity.class.getName(), edit.getComponent().getClassName());
		// The editor is given the downloaded file under cyrilor/, with the folder named after the
		// title and the file after the artist.
		assertEquals(new File(Environment.getExternalStorageDirectory(), "cyrilor/Rooster_Wake_Up/RingMaster_Flex.mp3"), new File(edit.getData().getPath()));
	}

	/** Get Tone downloads by the tone's ext_id: a tone without a preview address is got all the same. */
	@Test
	public void getToneNeedsNoPreviewAddress() throws Exception {
		Robolectric.setupContentProvider(TestMediaProvider.class, "media");
		// The preview address is dropped from the tone the page shows, before Get Tone is tapped.
		openRoosterWakeUp().preview_url = null;
		activity.findViewById(R.id.ringtone_gettone).performClick();
		saveAsRingtone("RoosterWakeUpRingtone.mp3");
	}

	/** A tone page opened with no tone and none seen before: its buttons wait for a tone. */
	@Test
	public void aTonePageWithNoToneYetIgnoresItsButtons() throws Exception {
		MXRRingtoneFragment page = MXRRingtoneFragment.newInstance(null);
		MXRFragmentController.getFragmentController().navigateTo(page);
		shadowOf(Looper.getMainLooper()).idle();
		for (int id : new int[] { R.id.ringtone_gettone, R.id.ringtone_edittone, R.id.ringtone_share, R.id.ringtone_moretones_button })
			page.getView().findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// No dialog may appear, since the buttons have no tone to act on.
		assertNull(ShadowDialog.getLatestDialog());
		activity.onBackPressed(); // off the bus, as leaving the page does
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The tones' downloads: a preview that the server redirects is still the preview; an answer asking to sign in again says so by its type. */
	@Test
	public void aRedirectedPreviewStaysThePreviewAndSignInIsToldApart() throws Exception {
		File card = Environment.getExternalStorageDirectory();
		// The last argument true downloads as a preview: the redirected answer lands in the
		// preview file, and nothing is saved under the album and track names.
		File preview = NetUtility.DownloadMp3(activity, new URL(Constants.WEB_PATH_BASE + "redirectDownload.ashx?c=108"), "Album", "Track", true);
		assertEquals(new File(card, "cyrilor/preview/preview_temp.mp3"), preview);
		assertFalse(new File(card, "cyrilor/Album/Track.mp3").exists());
		try {
			// Item 101 needs sign-in and there is none, so the download must throw
			// AuthenticationRequiredDownloadException without leaving a file behind.
			NetUtility.DownloadMp3(activity, new URL(Constants.WEB_PATH_BASE + "download.ashx?c=101"), "Album", "Paid");
			fail();
		} catch (NetUtility.AuthenticationRequiredDownloadException e) {
			assertFalse(new File(card, "cyrilor/Album/Paid.mp3").exists());
		}
	}

	/**
	 * Taps Share and picks an option from its list dialog; returns the next started activity, or
	 * null if the option started none.
	 */
	private Intent share(int option) {
		activity.findViewById(R.id.ringtone_share).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, option, option);
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void shareGoesToFacebookTwitterSmsAndEmail() throws Exception {
		String text = "Listen to Rooster Wake Up by RingMaster Flex: http://127.0.0.1:8642/tones/ringtone/7004";
		openRoosterWakeUp();
		// The first share comes before login; the fbook button then logs in, awaited through
		// isLoggedIn, and the second share shows the post dialog.
		share(0);
		activity.findViewById(R.id.fbook).performClick();
		waitFor(activity::isLoggedIn);
		share(0);
		AlertDialog post = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(text, ((TextView) post.findViewById(R.id.facebook_message)).getText().toString());
		post.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The stubbed Request records posted messages; the last one must be the share text.
		assertEquals(text, Request.POSTED_MESSAGES.get(Request.POSTED_MESSAGES.size() - 1));
		ResolveInfo twitter = new ResolveInfo();
		twitter.activityInfo = new ActivityInfo();
		twitter.activityInfo.packageName = "com.twitter.android";
		twitter.activityInfo.name = "com.twitter.android.PostActivity";
		// Registers an app for ACTION_SEND with image/jpeg, so option 1 finds that package; the
		// intent it starts carries the target intent under EXTRA_INTENT.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/jpeg"), twitter);
		Intent tweet = share(1).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.twitter.android", tweet.getPackage());
		assertEquals(text, tweet.getStringExtra(Intent.EXTRA_TEXT));
		Intent sms = share(2);
		assertEquals(Intent.ACTION_SEND, sms.getAction());
		assertEquals(text, sms.getStringExtra(Intent.EXTRA_TEXT));
		Intent mail = share(3);
		// Email uses a mailto: intent with its own subject and body.
		assertEquals("mailto:", mail.getDataString());
		assertEquals("Ringtone: Rooster Wake Up", mail.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Get it here: http://127.0.0.1:8642/tones/ringtone/7004", mail.getStringExtra(Intent.EXTRA_TEXT));
		// Logging out leaves the login state as it was before the test.
		activity.logout();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void createToneListsTheDevicesAudioAndRecordsIntoTheEditor() throws Exception {
		// Storage must be mounted for the device's audio to be listed and a recording to be made.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(TestMediaProvider.class, "media");
		ContentValues song = new ContentValues();
		song.put("_data", "/sdcard/Music/Song.mp3");
		song.put("title", "Song");
		// One song in the media store; the select screen must list exactly it.
		activity.getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, song);
		activity.findViewById(R.id.create_tone_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(current() instanceof MXRRingdroidSelectFragment);
		ListView songs = (ListView) activity.findViewById(R.id.songList);
		waitFor(() -> songs.getAdapter() != null && songs.getAdapter().getCount() == 1);
		assertEquals("Song", ((TextView) songs.getAdapter().getView(0, null, songs).findViewById(R.id.row_title)).getText().toString());
		// Record opens a progress dialog; its positive button stops the recording and opens the
		// editor on the new file.
		shadowOf(activity).clickMenuItem(R.id.action_record);
		ProgressDialog recording = (ProgressDialog) ShadowDialog.getLatestDialog();
		recording.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent edit = shadowOf(activity).getNextStartedActivity();
		assertEquals(RingdroidEditActivity.class.getName(), edit.getComponent().getClassName());
		Cursor c = activity.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				new String[] { "mime_type" }, "_data = ?", new String[] { edit.getData().getPath() }, null);
		assertTrue(c.moveToFirst());
		// The recording is registered in the media store with type audio/3gpp.
		assertEquals("audio/3gpp", c.getString(0));
	}

	/** A device's recorder whose prepare fails ("prepare failed.", whatever the encoder) once prepareFails is set, and whose stop finds no audio yet (as just after start). */
	@Implements(MediaRecorder.class)
	public static class FailingRecorder extends ShadowMediaRecorder {
		/**
		 * Static, so a test sets and clears these before it uses them.
		 */
		static boolean prepareFails;
		static final List<FailingRecorder> made = new ArrayList<>();

		@Implementation
		protected void prepare() {
			// Every prepare is counted, failed ones too.
			made.add(this);
			if (prepareFails) throw new IllegalStateException("prepare failed.");
			super.prepare();
		}

		@Implementation
		protected void stop() {
			// Always throws, so every stop in these tests fails.
			throw new RuntimeException("stop failed.");
		}
	}

	/** Stop tapped at once lets go of the recorder and its empty file; a recorder that can't be prepared is retried once, then an alert. */
	@Test
	@Config(shadows = FailingRecorder.class)
	public void recordingStoppedAtOnceOrUnpreparedLetsGoOfTheRecorder() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Robolectric.setupContentProvider(TestMediaProvider.class, "media");
		// Reset here, since statics keep their values from one test to the next.
		FailingRecorder.made.clear();
		FailingRecorder.prepareFails = false;
		activity.findViewById(R.id.create_tone_button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		shadowOf(activity).clickMenuItem(R.id.action_record);
		((ProgressDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Even though stop threw, the first recorder ends released.
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, FailingRecorder.made.get(0).getState());
		FailingRecorder.prepareFails = true;
		shadowOf(activity).clickMenuItem(R.id.action_record);
		shadowOf(Looper.getMainLooper()).idle();
		// Three recorders in all: the first recording's one, then a failed prepare and its one
		// retry.
		assertEquals(3, FailingRecorder.made.size());
		assertEquals("Recording could not be started", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// No .3gpp file is left directly under external storage.
		assertEquals(0, Environment.getExternalStorageDirectory().list((dir, name) -> name.endsWith(".3gpp")).length);
	}
}
