/*
 * Runs the launch path against StandInServer. The splash is polled until it starts an activity,
 * and that intent builds Home, whose web view must have been sent to the home page URL. The last
 * loops wait for static state filled in the background: the carrier list in CyrilorApplication and
 * the ZIP setting in UserSettings.
 */
package com.cyrilor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

	/** The launcher's splash opens Home, which requests the home page; carriers and targeting come from the server. */
	@Test
	public void splashOpensHomeWithItsPage() throws Exception {
		StandInServer.start(StandInServer.DEFAULT_PORT);
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent next = null;
		// Up to 100 rounds of 50 ms with the looper idled, about 5 s. If nothing starts, next
		// stays null and the next line throws.
		for (int i = 0; i < 100 && next == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(splash).getNextStartedActivity();
		}
		assertEquals(Home.class.getName(), next.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		Home home = Robolectric.buildActivity(Home.class, next).setup().get();
		WebView web = home.findViewById(R.id.webviewHome);
		String url = shadowOf(web).getLastLoadedUrl();
		assertTrue(url, url.startsWith(Constants.WEB_URL_BASE + "/nativeapps/cyrilor/home.aspx?platform=android"));

		// These loops sleep without idling the main looper, so only work that does not wait on
		// that looper can end them.
		for (int i = 0; i < 100 && CyrilorApplication.approvedCarriers.isEmpty(); i++) Thread.sleep(50);
		assertTrue(CyrilorApplication.approvedCarriers.contains("Android"));
		for (int i = 0; i < 100 && UserSettings.getString("ZIP", null) == null; i++) Thread.sleep(50);
		assertTrue(UserSettings.getString("ZIP", null) != null);
	}
}
