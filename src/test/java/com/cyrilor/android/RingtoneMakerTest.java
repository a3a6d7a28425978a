/*
 * Robolectric tests of the ringtone maker screens against a media store served by
 * TestMediaProvider, which setUp() seeds with one 20-second MP3. Each test builds a screen, drives
 * it with clicks and typed text, and polls with waitFor(), because loading and saving finish on
 * the main looper later. saveAsRingtone() is the shared ending: it presses save in the open dialog
 * and reads back the media store row the save registered. tearDown() clears the ringtone maker
 * held by MXRFragmentController, because these activities are never paused.
 */
package com.cyrilor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.webkit.WebView;

import com.cyrilor.android.rd.RingdroidEditActivity;
import com.cyrilor.android.rd.RingdroidSaveDialogActivity;
import com.cyrilor.android.rd.RingdroidSelectActivity;
import com.cyrilor.android.ringdroid.AfterSaveActionDialog;
import com.cyrilor.android.ringdroid.CheapSoundFileTest;
import com.cyrilor.android.ringdroid.soundfile.CheapSoundFile;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class RingtoneMakerTest {
	/**
	 * The seeded MP3. Tests pass its path or file URI to the screens, then check whether it still
	 * exists.
	 */
	private File song;

	/** A 20-second MP3 on the card, in the device's media store. */
	@Before
	public void setUp() throws Exception {
		// Registers TestMediaProvider under the "media" authority so MediaStore URIs resolve to
		// it. The insert below makes this song the one sound the select screen finds, unless a
		// test adds more.
		Robolectric.setupContentProvider(TestMediaProvider.class, "media");
		song = new File(Environment.getExternalStorageDirectory(), "Music/Song.mp3");
		// The Music directory does not exist yet on the empty card, and Files.write would fail
		// without it.
		song.getParentFile().mkdirs();
		Files.write(song.toPath(), StandInServer.mp3(20));
		ContentValues v = new ContentValues();
		v.put("_data", song.getPath());
		v.put("title", "Song");
		v.put("artist", "Band");
		v.put("is_music", 1);
		RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
	}

	/** The maker's screens stay resumed in these tests: let go of them as their pause would. */
	@After
	public void tearDown() {
		MXRFragmentController.setRingtoneMaker(null);
	}

	private static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Up to 100 rounds of 50 ms, about 5 s. Each round idles the main looper so posted results
		// land, and the final assertion fails the test if the condition never held.
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/** Saves through the open MXRFileSaveDialog as a ringtone, the named file; returns its media store row (_id, title, is_ringtone, _data). */
	private Cursor saveAsRingtone(String name) throws Exception {
		// The after-save dialog replacing the save dialog is the sign that the file was written
		// and registered.
		ShadowDialog.getLatestDialog().findViewById(R.id.save).performClick();
		waitFor(() -> ShadowDialog.getLatestDialog() instanceof AfterSaveActionDialog);
		// The expected path is the storage root plus media/audio/ringtones plus the given name, so
		// callers must pass the name the save produces from the source title.
		File saved = new File(Environment.getExternalStorageDirectory(), "media/audio/ringtones/" + name);
		// getContentUriForPath picks the media store collection for this path, and the row is
		// matched on its _data path. Column 2, is_ringtone, must be 1. The cursor is left open on
		// that row for the caller.
		Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(MediaStore.Audio.Media.getContentUriForPath(saved.getPath()),
				new String[] { "_id", "title", "is_ringtone", "_data" }, "_data = ?", new String[] { saved.getPath() }, null);
		assertTrue(c.moveToFirst());
		assertEquals(1, c.getInt(2));
		return c;
	}

	@Test
	public void makeYourOwnListsTheDevicesAudioAndFilters() throws Exception {
		// The adapter is filled after setup() returns, which is why the test waits for exactly one
		// row: the seeded song.
		RingdroidSelectActivity select = Robolectric.buildActivity(RingdroidSelectActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		ListView list = select.findViewById(R.id.songList);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		assertEquals("Song", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.row_title)).getText().toString());
		// Only the started intent's target class is checked; the editor itself is never built
		// here.
		list.performItemClick(null, 0, 0);
		assertEquals(RingdroidEditActivity.class.getName(), shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
		((EditText) select.findViewById(R.id.rd_filter)).setText("Other");
		waitFor(() -> list.getAdapter().getCount() == 0);
	}

	/** A row's Delete deletes that row's sound, even when other rows are drawn while the confirmation is up. */
	@Test
	public void deleteFromARowsOptionsDeletesThatSound() throws Exception {
		// Tune.mp3 is a second sound, added so the test can show that only the chosen row's file
		// is removed.
		File tune = new File(song.getParentFile(), "Tune.mp3");
		Files.write(tune.toPath(), StandInServer.mp3(20));
		ContentValues v = new ContentValues();
		v.put("_data", tune.getPath());
		v.put("title", "Tune");
		RuntimeEnvironment.getApplication().getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, v);
		RingdroidSelectActivity select = Robolectric.buildActivity(RingdroidSelectActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
		ListView list = select.findViewById(R.id.songList);
		waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		list.getAdapter().getView(0, null, list).findViewById(R.id.row_options_button).performClick(); // Song's
		((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1); // Delete
		list.getAdapter().getView(1, null, list); // Tune's row drawn meanwhile
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling runs the deletion queued by the positive button before the files are checked.
		// Tune surviving shows the dialog acted on the row whose options were opened, not on the
		// row drawn last.
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(song.exists());
		assertTrue(tune.exists());
		// The requery after deletion leaves only Tune.
		waitFor(() -> list.getAdapter().getCount() == 1);
	}

	@Test
	public void editingWritesTheSelectionAndRegistersIt() throws Exception {
		// ACTION_EDIT with a file URI opens the editor on the song. The test takes save becoming
		// enabled as the sign that loading has finished.
		RingdroidEditActivity edit = Robolectric.buildActivity(RingdroidEditActivity.class, new Intent(Intent.ACTION_EDIT, Uri.fromFile(song))).setup().get();
		waitFor(() -> edit.findViewById(R.id.rd_save).isEnabled());
		((EditText) edit.findViewById(R.id.rd_start)).setText("5");
		((EditText) edit.findViewById(R.id.rd_end)).setText("10");
		edit.findViewById(R.id.rd_save).performClick();
		Cursor row = saveAsRingtone("SongRingtone.mp3");
		// The row's title is the source title, a space, then Ringtone, while the file name has no
		// space.
		assertEquals("Song Ringtone", row.getString(1));
		// 5 s to 10 s at 44.1 kHz, 1152 samples a frame: frames 191 to 383
		assertEquals(192, CheapSoundFile.create(row.getString(3), null).getNumFrames());
		ShadowDialog.getLatestDialog().findViewById(R.id.button_choose_contact).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Choose contact starts a pick for a result, so the editor stays waiting for the chosen
		// contact.
		assertEquals(Intent.ACTION_PICK, shadowOf(edit).getNextStartedActivityForResult().intent.getAction());
	}

	@Test
	public void saveActionFromADownloadSetsTheRingtone() throws Exception {
		// The data is a plain path, not a file URI. With BUNDLE_KEY_SAVE_ACTION the save dialog
		// opens at once, and the length check below shows the whole file was copied.
		Intent intent = new Intent().setData(Uri.parse(song.getPath())).putExtra("BUNDLE_KEY_SAVE_ACTION", true).putExtra("BUNDLE_KEY_ARTIST_NAME", "Band");
		RingdroidSaveDialogActivity save = Robolectric.buildActivity(RingdroidSaveDialogActivity.class, intent).setup().get();
		Cursor row = saveAsRingtone("SongRingtone.mp3");
		assertEquals(song.length(), new File(row.getString(3)).length());
		ShadowDialog.getLatestDialog().findViewById(R.id.button_make_default).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The default ringtone URI ends in the media store _id, which is compared with column 0 of
		// the saved row.
		assertEquals(row.getLong(0), Long.parseLong(RingtoneManager.getActualDefaultRingtoneUri(save, RingtoneManager.TYPE_RINGTONE).getLastPathSegment()));
		assertTrue(save.isFinishing());
	}

	/** After a save-as, "Assign to contact": the screen waits for the picked contact, gives it the tone, then closes. */
	@Test
	public void saveActionThenAssignToContactGivesItTheTone() throws Exception {
		Intent intent = new Intent().setData(Uri.parse(song.getPath())).putExtra("BUNDLE_KEY_SAVE_ACTION", true);
		RingdroidSaveDialogActivity save = Robolectric.buildActivity(RingdroidSaveDialogActivity.class, intent).setup().get();
		Cursor row = saveAsRingtone("SongRingtone.mp3");
		ShadowDialog.getLatestDialog().findViewById(R.id.button_choose_contact).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Unlike make default, this does not finish the screen, which must still receive the
		// picker's result.
		assertFalse(save.isFinishing());
		Uri contact = Uri.parse("content://com.android.contacts/contacts/7");
		// receiveResult hands the contact URI back as the result of the pick this activity
		// started.
		shadowOf(save).receiveResult(shadowOf(save).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(contact));
		// Only the first recorded update is checked. It must target the picked contact, and its
		// CUSTOM_RINGTONE value must be a URI ending in the saved row's _id.
		ShadowContentResolver.UpdateStatement update = shadowOf(save.getContentResolver()).getUpdateStatements().get(0);
		assertEquals(contact, update.getUri());
		assertEquals(row.getLong(0), ContentUris.parseId(Uri.parse(update.getContentValues().getAsString(ContactsContract.Contacts.CUSTOM_RINGTONE))));
		assertTrue(save.isFinishing());
	}

	/** A recording (the device's part: the recorder's 3GPP file, 4 s of AMR-WB) opens in the editor; 1 s to 3 s saves as a 3GPP file of 100 frames. */
	@Test
	public void aRecordingIsEditedAndSavedAs3gpp() throws Exception {
		File recording = new File(Environment.getExternalStorageDirectory(), "cyrilor1.3gpp");
		// The arguments to recording() are used as they stand; the test relies only on the 4.0 s
		// length shown in rd_info.
		Files.write(recording.toPath(), CheapSoundFileTest.recording("sawb", 200, 8, 61));
		RingdroidEditActivity edit = Robolectric.buildActivity(RingdroidEditActivity.class, new Intent(Intent.ACTION_EDIT, Uri.fromFile(recording))).setup().get();
		waitFor(() -> edit.findViewById(R.id.rd_save).isEnabled());
		// rd_info shows the file name without its extension and the length with one decimal.
		assertEquals("cyrilor1 (4.0 s)", ((TextView) edit.findViewById(R.id.rd_info)).getText().toString());
		((EditText) edit.findViewById(R.id.rd_start)).setText("1");
		((EditText) edit.findViewById(R.id.rd_end)).setText("3");
		edit.findViewById(R.id.rd_save).performClick();
		Cursor row = saveAsRingtone("cyrilor1Ringtone.3gpp");
		// 100 frames over the 2 s from 1 to 3 is 50 frames a second.
		assertEquals(100, CheapSoundFile.create(row.getString(3), null).getNumFrames());
	}

	/** A page's Customize on a 214-second song: the server suggests three 30-second segments; picking the second selects it. */
	@Test
	public void customizeFetchesTheSegmentsAndAppliesOne() throws Exception {
		// This class does not extend RadioScreenTest, so it starts the server itself for Home's
		// page and the segment lookup.
		StandInServer.start(StandInServer.DEFAULT_PORT);
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		// The object registered under androidJsInterface is fetched from the web view and called
		// directly, the way page script would call it.
		BaseWebActivity.JavaScriptInterface js = (BaseWebActivity.JavaScriptInterface) shadowOf((WebView) home.findViewById(R.id.webviewHome)).getJavascriptInterface("androidJsInterface");
		js.customizeContent(201, "Lamplight Roads", "The Copper Lanterns");
		// Idling lets Home start the editor, and the test then reads that intent.
		shadowOf(Looper.getMainLooper()).idle();
		// The editor is built from the exact intent Home started, so it receives Home's extras.
		RingdroidEditActivity edit = Robolectric.buildActivity(RingdroidEditActivity.class, shadowOf(home).getNextStartedActivity()).setup().get();
		waitFor(() -> edit.findViewById(R.id.rd_save).isEnabled());
		Spinner segments = edit.findViewById(R.id.rd_segments);
		assertEquals(3, segments.getCount());
		// Index 1 is the second segment. The fields show it as 92.0 to 122.0, 30 seconds apart,
		// with one decimal place.
		segments.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("92.0", ((EditText) edit.findViewById(R.id.rd_start)).getText().toString());
		assertEquals("122.0", ((EditText) edit.findViewById(R.id.rd_end)).getText().toString());
	}
}
