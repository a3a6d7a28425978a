/*
 * Drives activities by hand through Robolectric: each activity is built from its launching intent,
 * real sleeps alternate with main-looper idling so the server's replies get delivered, and the
 * next started activity is taken from the shadow. write renders a decor view to a PNG, and the
 * recursive texts walk writes out the texts it shows.
 */
package com.cyrilor.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import server.StandInServer;

/**
 * Starts the app as a user would (README): the stand-in server, then the launcher activity as the home screen
 * starts it; it runs the main looper until the screen that follows is shown and writes that screen to
 * target/screens/ (a PNG and the texts it shows). With -Dscreen=radio it opens MXRActivity as the music widget does and
 * writes the radio home. Not a test: run it with -Dtest=AppStart [-Dscreen=radio].
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

	@Test
	public void start() throws Exception {
		// Started first, so it is listening before any activity is built.
		StandInServer.start(StandInServer.DEFAULT_PORT);
		if ("radio".equals(System.getProperty("screen"))) {
			// As the music widget opens it: the radio home, once its station slots have come.
			Intent widget = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
					.setClass(RuntimeEnvironment.getApplication(), MXRActivity.class);
			Activity radio = Robolectric.buildActivity(MXRActivity.class, widget).setup().get();
			// 60 rounds of a 50 ms sleep plus 50 ms of looper time, about 3 s, for replies to
			// arrive and posted delays to run.
			for (int i = 0; i < 60; i++) {
				Thread.sleep(50);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			}
			write(radio, "1-MXRActivity");
			return;
		}
		Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
				.setPackage(RuntimeEnvironment.getApplication().getPackageName());
		// The first launcher entry that is not MXRActivity becomes the one started.
		ResolveInfo launcher = null;
		// Two launcher entries: the store's splash, and MXRActivity (opened above with -Dscreen=radio).
		for (ResolveInfo r : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launch, 0))
			if (launcher == null && !r.activityInfo.name.equals(MXRActivity.class.getName())) launcher = r;
		launch.setClassName(launcher.activityInfo.packageName, launcher.activityInfo.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Built by reflection from the resolved class name with the launch intent; setup takes it
		// through create, start and resume until it is visible.
		Activity shown = Robolectric.buildActivity(Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), launch).setup().get();
		write(shown, "1-" + shown.getClass().getSimpleName());
		Intent next = null;
		// Up to 200 rounds of 50 ms, about 10 s, until the splash asks for the next activity;
		// getNextStartedActivity consumes the recorded intent.
		for (int i = 0; i < 200 && next == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			next = shadowOf(shown).getNextStartedActivity();
		}
		// The next activity is built as the system would build it, from the component class named
		// in its intent.
		shown = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
		// 40 rounds, about 2 s, for the new screen to load its content before the capture.
		for (int i = 0; i < 40; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		write(shown, "2-" + shown.getClass().getSimpleName());
	}

	private static void write(Activity a, String name) throws Exception {
		File dir = new File("target/screens");
		dir.mkdirs();
		View root = a.getWindow().getDecorView();
		// A fixed 480×800 size; measuring and laying out the decor view with exact specs gives it
		// a size to draw at.
		int w = 480, h = 800;
		root.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
		root.layout(0, 0, w, h);
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(b));
		try (FileOutputStream o = new FileOutputStream(new File(dir, name + ".png"))) {
			// Quality 100 has no effect on lossless PNG.
			b.compress(Bitmap.CompressFormat.PNG, 100, o);
		}
		try (PrintWriter p = new PrintWriter(new File(dir, name + ".txt"), "UTF-8")) {
			texts(root, p);
		}
		System.out.println("screen " + name + " written to " + dir);
	}

	private static void texts(View v, PrintWriter p) {
		// isShown is false when the view or any ancestor is not visible, so hidden subtrees are
		// skipped entirely.
		if (!v.isShown()) return;
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) p.println(((TextView) v).getText());
		// A WebView's content is not walked; its last loaded URL, read from the Robolectric
		// shadow, is written instead.
		if (v instanceof WebView) p.println("[web page] " + shadowOf((WebView) v).getLastLoadedUrl());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), p);
	}
}
