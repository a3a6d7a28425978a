/*
 * Shared base for tests of MXRActivity. start() launches StandInServer and the activity, and keeps
 * the controller in host. The @After close() tears it down, so no activity outlives a test.
 * until() and drawer() idle the Robolectric main looper, because work the activity posts runs only
 * then. DeveloperBuild shadows Resources to force one boolean resource to read true.
 */
package com.cyrilor.android;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import java.util.concurrent.Callable;

import server.StandInServer;

/** Opens MXRActivity as the music widget does, against the stand-in server; closes it after each test. */
abstract class RadioScreenTest {

	ActivityController<MXRActivity> host;

	/**
	 * The server starts first, so it is already listening when setup() takes the activity through
	 * create, start and resume.
	 */
	MXRActivity start() throws Exception {
		StandInServer.start(StandInServer.DEFAULT_PORT);
		Intent widget = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		host = Robolectric.buildActivity(MXRActivity.class, widget).setup();
		return host.get();
	}

	@After
	public void close() {
		// Because of the null check, when a test has already called close() itself, the @After
		// call does nothing.
		if (host != null) host.pause().stop().destroy();
		host = null;
	}

	/** Runs the main looper until done (a few seconds at most; the machine may be busy). */
	static void until(Callable<Boolean> done) throws Exception {
		boolean ok = done.call();
		// 400 rounds of 50 ms allow about 20 s. The first check runs before any sleep, so a
		// condition that already holds costs nothing.
		for (int i = 0; i < 400 && !ok; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			ok = done.call();
		}
		assertTrue(ok);
	}

	static void drawer(MXRActivity a, int position) {
		((ListView) a.findViewById(R.id.drawer_list)).performItemClick(null, position, 0);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String shown(MXRActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** A developer build, as {@code @Config(shadows = DeveloperBuild.class)}: R.bool.developer_mode reads true. */
	@Implements(Resources.class)
	public static class DeveloperBuild extends ShadowResources {
		@RealObject Resources real;

		@Implementation
		protected boolean getBoolean(int id) {
			// Any other id goes through the @Direct reflector call to the real getBoolean. That
			// call skips this shadow, so it cannot recurse.
			return id == R.bool.developer_mode || reflector(Built.class, real).getBoolean(id);
		}

		@ForType(Resources.class)
		interface Built {
			@Direct boolean getBoolean(int id);
		}
	}
}
