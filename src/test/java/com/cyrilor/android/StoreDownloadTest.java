package com.cyrilor.android;

import static com.cyrilor.android.StoreDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Environment;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.cyrilor.android.db.CyrilorDbAdapter;
import com.cyrilor.android.db.CyrilorDbHelper;
import com.cyrilor.android.db.DbConstants;
import com.cyrilor.android.models.Content;
import com.cyrilor.android.rd.RingdroidSaveDialogActivity;

import java.io.File;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class StoreDownloadTest {

	@Before
	public void server() throws Exception {
		// Runs before every test, so each starts with the server answering on the default port
		// that the app's store URLs use.
		StandInServer.start(StandInServer.DEFAULT_PORT);
	}

	/**
	 * Returns the object the activity registered on the WebView under "androidJsInterface", the
	 * name the page's script calls, cast so a test can make the page's bridge calls with typed
	 * arguments.
	 */
	private static BaseWebActivity.JavaScriptInterface page(WebView web) {
		return (BaseWebActivity.JavaScriptInterface) shadowOf(web).getJavascriptInterface("androidJsInterface");
	}

	/** A free ringtone: file, row, notification, the page told; asked again, the "already downloaded" dialog offers to save it. */
	@Test
	public void freeRingtoneDownloadsOnce() throws Exception {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		WebView web = home.findViewById(R.id.webviewHome);
		// This only queues the download service; nothing is fetched until runService below runs
		// the started service.
		page(web).getContent(108, "Orchard Hum", "Static Orchard", "ringtone", false);
		runService();
		// The app tells the page that a download is done by loading a javascript: URL with the
		// content id, so this URL appearing means the download thread has finished and reported
		// back.
		await(() -> "javascript:jsFace.setDownloadDone(108);".equals(shadowOf(web).getLastLoadedUrl()));
		Content c = row(108);
		assertEquals(1, (int) c.status);
		// The expected path shows the naming rule for this call: folder "Unknown", and the title
		// with its space turned into an underscore plus ".mp3".
		assertEquals(new File(Environment.getExternalStorageDirectory(), "cyrilor/Unknown/Orchard_Hum.mp3").getPath(), c.file);
		// More than 100000 bytes shows the whole song was written, not just a few bytes.
		assertTrue(new File(c.file).length() > 100000);
		NotificationManager nm = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
		// Polled because the notification may still change after the page was told; title and text
		// are joined with ": " so one condition checks both.
		await(() -> "Orchard Hum: Download complete".equals(shadowOf(nm.getActiveNotifications()[0].getNotification()).getContentTitle() + ": "
				+ shadowOf(nm.getActiveNotifications()[0].getNotification()).getContentText()));

		// The same request a second time must not download again: its service run ends in
		// DownloadManagerActivity being started, and started() returns that intent so the activity
		// can be built with it.
		page(web).getContent(108, "Orchard Hum", "Static Orchard", "ringtone", false);
		runService();
		Robolectric.buildActivity(DownloadManagerActivity.class, started(DownloadManagerActivity.class.getName())).setup();
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("This ringtone has already been downloaded successfully.", shadowOf(d).getMessage());
		// Accepting the dialog hands the file from the first download to the save dialog activity
		// as its data, so the second request reuses that file.
		d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(c.file, started(RingdroidSaveDialogActivity.class.getName()).getData().toString());
	}

	/**
	 * A free ringtone fails while the server is down (ten tries), each try's progress receiver gone with it; its
	 * notification, tapped once the server answers, downloads it.
	 */
	@Test
	public void failedSingleDownloadRetriesFromItsNotification() throws Exception {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		// Brings the server down, so every download try below fails.
		StandInServer.start(StandInServer.DEFAULT_PORT).stop();
		page(home.findViewById(R.id.webviewHome)).getContent(109, "Nightjar Classic Ring", "Nightjar Collective", "ringtone", false);
		runService();
		// The service waits before each retry; each call ends one such wait, ten calls for the ten
		// tries.
		for (int i = 0; i < 10; i++) skipRetryWait();
		NotificationManager nm = (NotificationManager) home.getSystemService(Context.NOTIFICATION_SERVICE);
		await(() -> "Download failed: Nightjar Classic Ring".equals(shadowOf(nm.getActiveNotifications()[0].getNotification()).getContentTitle()));
		// The intent behind the failed notification's tap. Exactly one receiver may answer it
		// here: the receivers of the failed tries must not pile up.
		Intent tap = shadowOf(nm.getActiveNotifications()[0].getNotification().contentIntent).getSavedIntent();
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(tap).size());
		StandInServer.start(StandInServer.DEFAULT_PORT);
		// Sending the tap's PendingIntent makes the app start the download service again, which
		// runService runs.
		nm.getActiveNotifications()[0].getNotification().contentIntent.send();
		runService();
		await(() -> row(109).status == 1 && "Download complete".equals(shadowOf(nm.getActiveNotifications()[0].getNotification()).getContentText()));
		assertTrue(new File(row(109).file).length() > 10000);
		// Once the retry has succeeded, no receiver is left listening for the tap.
		assertEquals(0, shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(tap).size());
	}

	/** Manage Downloads lists a finished song, plays it, and downloads it again once its file is gone (the store's 302 on the way). */
	@Test
	public void manageDownloadsPlaysAndDownloadsAgain() throws Exception {
		Home home = Robolectric.buildActivity(Home.class).setup().get();
		// Content data that the mp3 listing page embeds for item 218; its fields and its JSON text
		// are what the page's download button passes to startDownload.
		JSONObject s = item("mp3.aspx?ct=mp3&price=Free", 218);
		page(home.findViewById(R.id.webviewHome)).startDownload(s.getString("DownloadUrl"), s.getString("ArtistName"), s.getString("AlbumName"), s.getString("Title"), "mp3", s.toString());
		runService();
		await(() -> row(218) != null && row(218).status == 1);
		File f = new File(row(218).file);

		DownloadManagerActivity dm = Robolectric.buildActivity(DownloadManagerActivity.class).setup().get();
		ListView list = dm.findViewById(R.id.download_list);
		int pos = position(list, 218);
		// The row shows "artist - title" and a status line; texts() builds a fresh row view each
		// time, so the status reflects the file as it is right now.
		assertEquals("DJ Ostrava - Skyline Loop|Status: Download successful", texts(list, pos));
		list.performItemClick(null, pos, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Intent play = started(Intent.ACTION_VIEW);
		assertEquals(Intent.ACTION_VIEW + " audio/* " + f.getPath(), play.getAction() + " " + play.getType() + " " + play.getData().getPath());

		assertTrue(f.delete());
		// Nothing is refreshed between the delete and this check; the status text follows from the
		// file being gone when the row view is built.
		assertEquals("DJ Ostrava - Skyline Loop|Status: File has been deleted, click to download again.", texts(list, pos));
		list.performItemClick(null, pos, 0);
		runService();
		// The length check waits for the same path to be written again, past the size of a partial
		// file.
		await(() -> f.length() > 1000000 && row(218).status == 1);
	}

	/** A cyrilor.db of version 6 takes both later steps on update, so a row keeps its failure reason and content data. */
	@Test
	public void version6DatabaseUpdates() {
		// Builds cyrilor.db by hand with the version 6 content table, which has no failed reason
		// or content data columns, so the helper below must upgrade it.
		SQLiteDatabase v6 = RuntimeEnvironment.getApplication().openOrCreateDatabase(DbConstants.DATABASE_NAME, 0, null);
		v6.execSQL("CREATE TABLE content(id integer primary key autoincrement, content_id integer, file varchar(100), title varchar(100), url varchar(100), "
				+ "is_album tinyint, items_json text, album_name varchar(100), track_name varchar(100), artist_name varchar(100), duration integer, type tinyint, status tinyint, date_added datetime)");
		v6.setVersion(6);
		v6.close();
		// Opening through the app's helper finds version 6 and runs every upgrade step after it.
		CyrilorDbAdapter dba = new CyrilorDbAdapter(new CyrilorDbHelper(RuntimeEnvironment.getApplication()).getWritableDatabase());
		Content c = new Content();
		c.contentId = 77;
		c.failedReason = Content.FAILED_AUTH;
		c.contentData = "{\"ContentId\":77}";
		dba.addContent(c);
		// Both columns added by the upgrade steps come back from a new row: the failure reason
		// prints as 1 and the content data unchanged.
		assertEquals("1 {\"ContentId\":77}", dba.getContent(77).get(0).failedReason + " " + dba.getContent(77).get(0).contentData);
	}

	/**
	 * Scans the adapter from the top for the item with the given id. The id must be listed:
	 * otherwise the scan runs past the last item and the lookup fails. equals compares the boxed
	 * id by value.
	 */
	private static int position(ListView list, int contentId) {
		int pos = 0;
		while (!((Content) list.getItemAtPosition(pos)).contentId.equals(contentId)) pos++;
		return pos;
	}

	private static String texts(ListView list, int pos) {
		// A null convertView makes the adapter inflate a new row, so no recycled view carries
		// stale text.
		View v = list.getAdapter().getView(pos, null, list);
		return ((TextView) v.findViewById(R.id.content_title)).getText() + "|" + ((TextView) v.findViewById(R.id.content_status)).getText();
	}

	/**
	 * A download that needs sign-in fails with that reason; once signed in, the retry resumes at the failed item and
	 * finishes the list once (a paid ringtone as a ringtone, with its content data). An empty list lets the CPU sleep.
	 */
	@Test
	public void failedDownloadRetriesFromTheFailedItem() throws Exception {
		// With no cookies there is no sign-in, so the paid download answers with an authentication
		// failure.
		CookieManager.getInstance().removeAllCookie();
		String dl = Constants.WEB_PATH_BASE + "download.ashx?c=";
		String json = "{\"downloadableItems\":[{\"ContentId\":103,\"RingtoneId\":103,\"Name\":\"Night+Shift+(Drop)\",\"DownloadUrl\":\"" + dl + "103\",\"IsCustomize\":false,\"ContentType\":\"ringtone\",\"ArtistName\":\"Nightjar Collective\"},"
				+ "{\"ContentId\":110,\"RingtoneId\":110,\"Name\":\"Morning+Birds\",\"DownloadUrl\":\"" + dl + "110\",\"IsCustomize\":false,\"ContentType\":\"ringtone\",\"ArtistName\":\"Static Orchard\"}]}";
		// The list holds 103 and 110; the last argument is the content data for the whole list.
		DownloadService.startRingtoneDownload(json, "Nightjar Collective", "Night Shift (Drop)", 103, false, "{\"ContentId\":103}");
		runService();
		// Status 2 marks the failed row here; the test then checks that the reason was sign-in.
		await(() -> row(103) != null && row(103).status == 2);
		assertEquals(Content.FAILED_AUTH, (int) row(103).failedReason);
		DownloadManagerActivity dm = Robolectric.buildActivity(DownloadManagerActivity.class).setup().get();
		ListView list = dm.findViewById(R.id.download_list);
		assertTrue(texts(list, position(list, 103)).endsWith("Status: Download failed, make sure you're signed in."));

		// signIn stores the session cookie in CookieManager, where the app's downloads read it;
		// ending the service's wait lets the retry run now instead of after its delay.
		signIn();
		skipRetryWait();
		// The wake lock is let go when the list is done, so its release marks the end of the
		// retry.
		await(() -> !ShadowPowerManager.getLatestWakeLock().isHeld());
		// Both items are done, and 110, downloaded only on the retry, carries the content data
		// passed for the list.
		assertEquals("1 1 {\"ContentId\":103}", row(103).status + " " + row(110).status + " " + row(110).contentData);
		assertTrue(new File(row(110).file).exists());
		// Finishing the list starts no activity.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

		// Even a list with no items must let go of the wake lock once the service has run it.
		DownloadService.startAlbumDownload("{\"downloadableItems\":[]}", "Nobody", "Nothing", null);
		runService();
		assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
	}
}
