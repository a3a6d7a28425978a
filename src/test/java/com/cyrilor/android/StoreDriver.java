package com.cyrilor.android;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.CookieManager;
import android.webkit.WebView;

import com.cyrilor.android.models.Content;

import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;
import org.json.JSONTokener;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Test helper for the store tests: acts as the store's pages (their requests and bridge calls) and as the system (services, time). */
final class StoreDriver {

	/** Requests a store page as the WebView would, with its cookies, keeping those the server sets; a form is posted. */
	static String fetch(String url, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		String cookies = CookieManager.getInstance().getCookie(Constants.WEB_URL_BASE);
		// getCookie gives null when nothing is stored for the site, and then no Cookie header is
		// sent.
		if (cookies != null) c.setRequestProperty("Cookie", cookies);
		if (form != null) {
			// Writing a body turns the request into a POST of the form.
			c.setDoOutput(true);
			c.getOutputStream().write(form.getBytes("UTF-8"));
		}
		// Reading the headers sends the request. The status line comes back under a null key,
		// which is why the comparison is called on the literal.
		for (Map.Entry<String, List<String>> h : c.getHeaderFields().entrySet())
			if ("Set-Cookie".equalsIgnoreCase(h.getKey())) for (String s : h.getValue()) CookieManager.getInstance().setCookie(Constants.WEB_URL_BASE, s);
		// For codes of 400 and up getInputStream throws, so the error stream's body is returned
		// instead.
		return new String((c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes(), "UTF-8");
	}

	static void signIn() throws Exception {
		fetch(Constants.WEB_PATH_BASE + "loginWeb.aspx", "email=test%40example.com&password=test1234");
	}

	/** The content data a store page lists for an item: what its buttons pass to the bridge. */
	static JSONObject item(String page, int id) throws Exception {
		String s = fetch(Constants.WEB_PATH_BASE + page, null);
		// The item data follows the last ";I=" in the page; adding 3 skips those three characters,
		// and the tokener reads one JSON object and ignores whatever follows it.
		return new JSONObject(new JSONTokener(s.substring(s.lastIndexOf(";I=") + 3))).getJSONObject("" + id);
	}

	/** Makes the bridge calls of a page's last script (`A.name(args)`), as the page would. */
	static void runScript(WebView web, String page) throws Exception {
		Object bridge = shadowOf(web).getJavascriptInterface("androidJsInterface");
		// Only the last <script> block is searched, so calls in earlier scripts are not made.
		String s = page.substring(page.lastIndexOf("<script>"));
		Matcher m = Pattern.compile("A\\.(\\w+)\\(").matcher(s);
		while (m.find()) {
			List<Object> args = new ArrayList<>();
			JSONTokener t = new JSONTokener(s.substring(m.end()));
			// A ")" right after the "(" means no arguments; otherwise values are read until the
			// next separator is no longer a comma.
			if (s.charAt(m.end()) != ')') do args.add(t.nextValue()); while (t.nextClean() == ',');
			call(bridge, m.group(1), args.toArray());
		}
	}

	private static void call(Object bridge, String name, Object[] args) throws Exception {
		for (Method m : bridge.getClass().getMethods())
			if (m.getName().equals(name) && m.getParameterCount() == args.length) {
				// Methods are matched by name and argument count only. JSON numbers and booleans
				// bound for a String parameter are turned into text first.
				for (int i = 0; i < args.length; i++) if (m.getParameterTypes()[i] == String.class) args[i] = String.valueOf(args[i]);
				m.setAccessible(true);
				m.invoke(bridge, args);
				return;
			}
		throw new AssertionError("no bridge method " + name);
	}

	/** Waits a few seconds at most for what background threads do, running the main looper meanwhile. */
	static void await(Callable<Boolean> done) throws Exception {
		// At most 300 rounds of 25 ms each, idling the main looper every round so that posts from
		// background threads run.
		for (int i = 0; i < 300 && !done.call(); i++) {
			Thread.sleep(25);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Checks once more after the last round, so a timeout fails the test here.
		assertTrue(done.call());
	}

	/** Runs the next service the app started, as the system would. */
	static void runService() {
		shadowOf(Looper.getMainLooper()).idle();
		CyrilorApplication.getDownloadsDBA(); // opened here first, as the app's screens do, not by two threads at once
		Intent i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertNotNull(i);
		// The service is created and given its start command with flags 0 and start id 1, as the
		// system would do it.
		Robolectric.buildService(DownloadService.class, i).create().startCommand(0, 1);
	}

	/** Waits for the app to start an activity of the given class or action (others started meanwhile are passed over). */
	static Intent started(String classOrAction) throws Exception {
		Intent[] found = new Intent[1];
		await(() -> {
			// Started activities are taken off the queue until a match: explicit intents are
			// matched by class name, others by action. Those passed over are dropped, and those
			// after the match stay queued.
			for (Intent i; found[0] == null && (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; )
				if (classOrAction.equals(i.getComponent() != null ? i.getComponent().getClassName() : i.getAction())) found[0] = i;
			return found[0] != null;
		});
		return found[0];
	}

	/** The row cyrilor.db holds for a content id, or null. */
	static Content row(int contentId) {
		ArrayList<Content> l = CyrilorApplication.getDownloadsDBA().getContent(contentId);
		return l.isEmpty() ? null : l.get(0);
	}

	/** Ends the download service's wait before a retry now, as time would. */
	static void skipRetryWait() throws Exception {
		Thread[] sleeper = new Thread[1];
		await(() -> {
			// Looks for a thread whose top frame is a sleep method and whose stack holds a frame
			// of a class nested in DownloadService.
			for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
				for (StackTraceElement f : e.getValue())
					if (e.getValue()[0].getMethodName().startsWith("sleep") && f.getClassName().startsWith(DownloadService.class.getName() + "$")) sleeper[0] = e.getKey();
			return sleeper[0] != null;
		});
		sleeper[0].interrupt();
		await(() -> !sleeper[0].isInterrupted()); // taken by that wait, so a next call ends the next one
	}
}
