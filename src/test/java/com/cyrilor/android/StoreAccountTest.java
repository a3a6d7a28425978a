package com.cyrilor.android;

import static com.cyrilor.android.StoreDriver.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import java.util.Calendar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class StoreAccountTest {

	/** Home asks a new user to sign in on the fourth start; the login page signs in (links inside it load); "More" then offers to sign out. */
	@Test
	public void signInFromTheNagThenSignOut() throws Exception {
		StandInServer.start(StandInServer.DEFAULT_PORT);
		Home home = null;
		// Home is built four times in one process. Only after the fourth build does the nag dialog
		// exist, and home keeps the last instance, whose menu is used later.
		for (int start = 1; start <= 4; start++) home = Robolectric.buildActivity(Home.class).setup().get();
		AlertDialog nag = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Please Sign In or Register", shadowOf(nag).getTitle());
		shadowOf(nag).clickOnItem(0);
		// started(...) returns the intent that the nag's first item launched, so the login screen
		// is built from what the click asked for.
		LoginRegisterActivity login = Robolectric.buildActivity(LoginRegisterActivity.class, started(LoginRegisterActivity.class.getName())).setup().get();
		WebView web = login.findViewById(R.id.webview);
		assertEquals(Constants.WEB_PATH_BASE + "loginWeb.aspx", shadowOf(web).getLastLoadedUrl());
		// An on-site link is loaded again with v=1 and platform=android appended rather than
		// opened elsewhere.
		shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, Constants.WEB_PATH_BASE + "registration.aspx");
		assertEquals(Constants.WEB_PATH_BASE + "registration.aspx?v=1&platform=android", shadowOf(web).getLastLoadedUrl());
		((LoginRegisterActivity.JavaScriptInterface) shadowOf(web).getJavascriptInterface("androidJsInterface")).setPageDimensions(400);
		shadowOf(Looper.getMainLooper()).idle();
		// The test expects a page height of 400 to give a layout of 420 dp. At density 1.0 that is
		// 420 px; at 2.0 it is 840.
		assertEquals((int) (420 * login.getResources().getDisplayMetrics().density), login.findViewById(R.id.layout).getLayoutParams().height);

		// Posts the test account's form to the login page and runs the reply's script in the web
		// view. USER_ID and ZIP below come from that reply.
		runScript(web, fetch(Constants.WEB_PATH_BASE + "loginWeb.aspx", "email=test%40example.com&password=test1234"));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Success. You are now logged in.", ShadowToast.getTextOfLatestToast());
		assertTrue(login.isFinishing() && UserSettings.getBoolean("IS_AUTH", false));
		assertEquals("5001 60601", UserSettings.getString("USER_ID", null) + " " + UserSettings.getString("ZIP", null));

		GridView menu = home.findViewById(R.id.content);
		// More is the last cell of Home's menu grid.
		int more = menu.getAdapter().getCount() - 1;
		menu.performItemClick(menu.getAdapter().getView(more, null, menu), more, 0);
		AlertDialog options = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Sign Out", shadowOf(options).getItems()[0]);
		shadowOf(options).clickOnItem(0);
		Intent out = started(LoginRegisterActivity.class.getName());
		login = Robolectric.buildActivity(LoginRegisterActivity.class, out).setup().get();
		web = login.findViewById(R.id.webview);
		// The sign-out page that the login screen loaded is fetched with no form, and its script
		// is run.
		runScript(web, fetch(shadowOf(web).getLastLoadedUrl(), null));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Success. You are now logged out.", ShadowToast.getTextOfLatestToast());
		assertFalse(UserSettings.getBoolean("IS_AUTH", true));
	}

	@Test
	public void aboutShowsVersionAndCopyrightYear() {
		AboutAppActivity about = Robolectric.buildActivity(AboutAppActivity.class).setup().get();
		assertEquals("Version: 1.0", ((TextView) about.findViewById(R.id.lblVersion)).getText().toString());
		// The year is taken from the clock, so the test holds in any year.
		assertEquals("\u00a9" + Calendar.getInstance().get(Calendar.YEAR) + " Example Corp.", ((TextView) about.findViewById(R.id.lblCopyright)).getText().toString());
	}
}
