/*
 * Covers purchases started from the Home screen's web bridge: the buy goes through the payment
 * options dialog, then on to the chosen way of paying. The PayPal SDK's activity result, the
 * credit-card page in PurchaseActivity and its bridge, or the carrier-billing confirm either start
 * downloads, checked through cyrilor.db rows, or leave a purchase on the server, checked through
 * the My Content page. @Before starts the server and a fresh Home, keeping its controller so a
 * test can recreate the activity. Some state lives in static fields of CyrilorApplication and
 * PayPal, which the tests set and reset themselves.
 */
package com.cyrilor.android;

import static com.cyrilor.android.StoreDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.paypal.android.MEP.PayPal;
import com.paypal.android.MEP.PayPalActivity;

import java.io.File;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class StorePurchaseTest {

	/**
	 * Kept so a test can recreate Home while a result is on its way.
	 */
	private ActivityController<Home> screen;
	private Home home;
	private BaseWebActivity.JavaScriptInterface page;

	@Before
	public void home() throws Exception {
		StandInServer.start(StandInServer.DEFAULT_PORT);
		screen = Robolectric.buildActivity(Home.class).setup();
		home = screen.get();
		page = (BaseWebActivity.JavaScriptInterface) shadowOf((WebView) home.findViewById(R.id.webviewHome)).getJavascriptInterface("androidJsInterface");
	}

	/** The page's Buy opens the payment options; picks one of them. */
	private void buy(JSONObject item, boolean firstTimeUser, int option) throws Exception {
		// The second flag is passed as false in every call here; the last argument is the item's
		// content data as the page gives it.
		page.launchPurchase(item.getString("BuyUrl"), firstTimeUser, false, item.toString());
		// Idling shows the payment options dialog posted by the purchase call.
		shadowOf(Looper.getMainLooper()).idle();
		ListView options = ShadowDialog.getLatestDialog().findViewById(R.id.payment_list);
		// Option 0 must be PayPal; tests pick 1 for the credit card page.
		assertEquals("PayPal", ((PaymentType) options.getItemAtPosition(0)).name);
		options.performItemClick(null, option, 0);
	}

	/** PayPal, as its SDK answers: nothing is downloaded unpaid; paid, the album's songs are, also when Home was recreated meanwhile. */
	@Test
	public void payPalAlbumDownloadsOnlyWhenPaid() throws Exception {
		JSONObject album = item("mp3.aspx?ct=mp3&content=Albums", 22);
		// One unpaid pass, then one paid pass. In the paid pass Home is recreated before the
		// result is handed over, so the new instance must start the download.
		for (boolean paid : new boolean[] {false, true}) {
			PayPal.setPaidForTesting(paid);
			buy(album, true, 0);
			Intent checkout = started(PayPalActivity.class.getName());
			Activity payPal = Robolectric.buildActivity(PayPalActivity.class, checkout).setup().get();
			if (paid) home = screen.recreate().get();
			shadowOf(home).receiveResult(checkout, shadowOf(payPal).getResultCode(), shadowOf(payPal).getResultIntent());
		}
		// Reset because this static would otherwise carry into later tests.
		PayPal.setPaidForTesting(false);
		runService();
		// One service run covers the paid pass; no second service shows the unpaid pass started
		// none.
		assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());
		for (int song : new int[] {204, 205, 206}) {
			await(() -> row(song) != null && row(song).status == 1);
			// The message argument shows the file path if the check fails.
			assertTrue(row(song).file, row(song).file.contains("/cyrilor/Paper_Satellites/") && new File(row(song).file).length() > 1000000);
		}
	}

	/** Credit card: the buy page in PurchaseActivity, its bridge starts the song's download; a first-time buyer gets the full screen. */
	@Test
	public void creditCardPageStartsTheDownload() throws Exception {
		JSONObject song = item("mp3.aspx?ct=mp3&al=23", 208);
		buy(song, false, 1);
		Intent pay = started(PurchaseActivity.class.getName());
		PurchaseActivity buyScreen = Robolectric.buildActivity(PurchaseActivity.class, pay).setup().get();
		WebView web = buyScreen.findViewById(R.id.webview);
		// The buy page is loaded from the item's BuyUrl with "&v=1&platform=android" appended.
		assertEquals(song.getString("BuyUrl") + "&v=1&platform=android", shadowOf(web).getLastLoadedUrl());
		// Posts the form the buy page would send and replays the bridge calls of the script in the
		// answer on PurchaseActivity's WebView.
		runScript(web, fetch(Constants.WEB_PATH_BASE + "buy.aspx", "c=208&email=test%40example.com&password=test1234&name=Test+User&card=4111111111111111&exp=12%2F39"));
		shadowOf(Looper.getMainLooper()).idle();
		// The bridge call finishes the buy screen, besides starting the download that runService
		// runs.
		assertTrue(buyScreen.isFinishing());
		runService();
		await(() -> row(208) != null && row(208).status == 1);
		assertTrue(row(208).file.endsWith("/cyrilor/Night_Shift_Signals/Cold_Circuit.mp3"));

		buy(item("mp3.aspx?ct=mp3&al=24", 209), true, 1);
		// With the first-time flag the credit card choice opens PurchaseActivityFullscreen
		// instead, its URL extra pointing at the buy page for item 209.
		assertTrue(started(PurchaseActivityFullscreen.class.getName()).getStringExtra("BUNDLE_KEY_URL").contains("buy.aspx?c=209&v="));
	}

	/** A ringtone with carrier billing: the price confirmed, the purchase posted with the phone number; the server then holds it. */
	@Test
	public void carrierBillsTheRingtone() throws Exception {
		ShadowTelephonyManager phone = shadowOf((TelephonyManager) home.getSystemService(Context.TELEPHONY_SERVICE));
		phone.setLine1Number("5551234567");
		phone.setNetworkOperatorName("Android"); // the emulator's operator, one of the store's carriers
		// Clearing the cached carrier makes GetCarriers look it up again from the operator set
		// above.
		ReflectionHelpers.setStaticField(CyrilorApplication.class, "_carrierName", null); // as in a new process
		CyrilorApplication.GetCarriers();
		// The lookup finishes on another thread, so the billing flag is polled.
		await(() -> CyrilorApplication.IsCarrierBilling);
		JSONObject tone = item("mp3.aspx?featured=31", 116);
		page.launchPurchase(tone.getString("BuyUrl"), false, false, tone.toString());
		shadowOf(Looper.getMainLooper()).idle();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		// The confirm dialog's title joins the tone's name and price with " - ".
		assertEquals("Long Way Whistle - $0.99", shadowOf(confirm).getTitle());
		assertTrue(((TextView) shadowOf(confirm).getView()).getText().toString().startsWith("Your mobile bill will be charged $0.99 for this ringtone."));
		confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// After confirming, the app shows the carrier post-purchase message as a toast.
		assertEquals(home.getString(R.string.carrier_post_purchase_message), ShadowToast.getTextOfLatestToast());
		signIn();
		// The purchase is checked on the server: after sign-in, the My Content page must list the
		// tone. It is polled because the purchase post may still be on its way.
		await(() -> fetch(Constants.WEB_PATH_BASE + "myContent.aspx", null).contains("Long Way Whistle"));
		CyrilorApplication.IsCarrierBilling = false; // statics outlive the test here
	}

	/** The carrier's billing text message opens My Content with the ringtone's id. */
	@Test
	public void billingSmsOpensMyContent() throws Exception {
		byte[] tpdu = com.android.internal.telephony.gsm.SmsMessage.getDeliverPdu(null, "69937",
				"Cyrilor will charge your bill $0.99. Your ringtone: http://127.0.0.1:8642/r/116/", System.currentTimeMillis()).encodedMessage;
		byte[] pdu = new byte[tpdu.length + 1]; // after an empty service centre address
		System.arraycopy(tpdu, 0, pdu, 1, tpdu.length);
		// SMS_RECEIVED carries its messages as an Object[] of byte[] PDUs under "pdus".
		Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] {pdu});
		// delivered as the system does: to the receiver the manifest declares for it
		String receiver = home.getPackageManager().queryBroadcastReceivers(sms, 0).get(0).activityInfo.name;
		((BroadcastReceiver) Class.forName(receiver).newInstance()).onReceive(RuntimeEnvironment.getApplication(), sms);
		// The receiver opens WebNativeActivity on the My Content page with the ringtone id taken
		// from the message's link.
		Intent myContent = started(WebNativeActivity.class.getName());
		assertEquals("myContent 116", myContent.getStringExtra("BUNDLE_KEY_WEB_PAGE_NAME") + " " + myContent.getStringExtra("BUNDLE_KEY_RINGTONE_ID"));
	}
}
