/*
 * Sign-in tests on MXRActivity using RadioScreenTest's start() and close(). Each test reaches the
 * login panel from the profile in the drawer, picks a provider, then waits with until() for
 * isLoggedIn() or a failure toast. The e-mail tests work the login dialog's fields and buttons,
 * and the other providers sign in with tokens the server accepts. The Twitter test builds the
 * OAuth web view activity from the intent MXRActivity starts, then feeds its client a callback URL
 * scraped from the server's page. NoGoogleToken swaps in a failing token call for the failure
 * test.
 */
package com.cyrilor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import com.cyrilor.android.auth.MXRLoginSessionManager;
import com.google.android.gms.auth.GoogleAuthUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.URL;

@RunWith(RobolectricTestRunner.class)
public class SignInTest extends RadioScreenTest {

	/** Opens the profile from the drawer and taps its "log in" header, then the panel's button. */
	private static void openLogin(MXRActivity a, int button) {
		// Drawer position 0 is the profile. The button is looked up inside login_panel, so the
		// header tap must come first.
		drawer(a, 0);
		a.findViewById(R.id.not_logged_in_header_view).performClick();
		a.findViewById(R.id.login_panel).findViewById(button).performClick();
	}

	/** Create an account (mismatched confirmation first), which signs in and shows the profile; the next start restores it. */
	@Test
	public void emailCreateAccountSignsInAndRestores() throws Exception {
		MXRActivity a = start();
		openLogin(a, R.id.email);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// login_switch moves the dialog to account creation, where the confirmation field is
		// compared with the password.
		d.findViewById(R.id.login_switch).performClick();
		((EditText) d.findViewById(R.id.login_email)).setText("new.user@example.com");
		((EditText) d.findViewById(R.id.login_password)).setText("secret1");
		((EditText) d.findViewById(R.id.login_confirm_password)).setText("secret2");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The mismatch message comes up as a separate alert while d stays open, so the same d is
		// reused with the corrected confirmation.
		assertEquals(a.getString(R.string.nonmatching_password_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		((EditText) d.findViewById(R.id.login_confirm_password)).setText("secret1");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		until(() -> a.isLoggedIn());
		// The shown username is the part of the address before the @.
		assertEquals("new.user", shown(a, R.id.profile_username_text));
		assertTrue(!d.isShowing());
		// Tearing down mid-test leaves host null, so the @After call does nothing. The fresh
		// activity from start() must then restore the sign-in from saved state.
		close();
		MXRActivity b = start();
		until(() -> b.isLoggedIn());
		assertEquals("new.user", b.getProfile().name);
	}

	/** "Tap here to log in" again shows no second panel; an e-mail sign-in slides the panel down. */
	@Test
	public void onePanelGoneAfterEmailSignIn() throws Exception {
		MXRActivity a = start();
		drawer(a, 0);
		a.findViewById(R.id.not_logged_in_header_view).performClick();
		openLogin(a, R.id.email); // the profile again, a second tap, then e-mail
		ViewGroup panel = (ViewGroup) a.findViewById(R.id.login_panel);
		// A single child shows that the second header tap reused the panel instead of adding
		// another.
		assertEquals(1, panel.getChildCount());
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.login_email)).setText("demo@example.com");
		((EditText) d.findViewById(R.id.login_password)).setText("demo123");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		until(() -> a.isLoggedIn());
		assertEquals(View.GONE, panel.getVisibility());
	}

	/** An empty address or password shows its message; "forgot password" asks the server, which knows the account. */
	@Test
	public void emailFieldMessagesAndPasswordReset() throws Exception {
		MXRActivity a = start();
		MXRLoginSessionManager.getInstance(a).login(null); // a type with no provider leaves the next login free
		openLogin(a, R.id.email);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Both fields are empty, and the address is checked first, so its message comes up as an
		// alert.
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(a.getString(R.string.invalid_email_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		((EditText) d.findViewById(R.id.login_email)).setText("demo@example.com");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// With an address but no password, the complaint is a toast rather than an alert.
		assertEquals(a.getString(R.string.no_password), ShadowToast.getTextOfLatestToast());
		// The neutral button asks for a reset. The server's reply arrives later, so until() polls
		// for the reset message alert.
		d.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		String done = a.getString(R.string.password_reset_dialog_message);
		until(() -> done.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()));
		// Confirming that alert and idling also dismisses the login dialog.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(!d.isShowing());
	}

	/** Facebook and Google+ sign in through their stand-ins, whose local token the server accepts. */
	@Test
	public void facebook() throws Exception {
		social(R.id.fbook);
	}

	@Test
	public void googlePlus() throws Exception {
		social(R.id.gplus);
	}

	/** Google+ connects but gets no token (the network is down): the sign-in says it failed. */
	@Test
	@Config(shadows = NoGoogleToken.class, instrumentedPackages = "com.google.android.gms.auth")
	public void googlePlusWithoutToken() throws Exception {
		MXRActivity a = start();
		openLogin(a, R.id.gplus);
		// String.valueOf turns a missing toast into "null", so polling never calls equals on null.
		until(() -> "Login failed: Unknown error".equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
		assertTrue(!a.isLoggedIn());
	}

	@Implements(GoogleAuthUtil.class)
	public static class NoGoogleToken {
		@Implementation
		protected static String getToken(Context context, String account, String scope) throws IOException {
			throw new IOException("network down");
		}
	}

	private void social(int button) throws Exception {
		MXRActivity a = start();
		openLogin(a, button);
		until(() -> a.isLoggedIn());
		// Both providers' sign-ins show the same profile name, "user".
		assertEquals("user", shown(a, R.id.profile_username_text));
	}

	/** Twitter: twitter4j asks the server for a request token, the web view shows its page, the callback's verifier signs in; one the server refuses says so. */
	@Test
	public void twitter() throws Exception {
		MXRActivity a = start();
		// The refused attempt runs first, so the accepted one also shows that a failed attempt can
		// be followed by another in the same activity.
		twitterCallback(a, "wrong");
		until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Login failed: "));
		twitterCallback(a, null);
		until(() -> a.isLoggedIn());
		assertEquals("Ava Studio", shown(a, R.id.profile_username_text));
	}

	/** Taps Twitter and hands the web view the callback of the server page's "allow" link, its verifier replaced if given. */
	private static void twitterCallback(MXRActivity a, String verifier) throws Exception {
		openLogin(a, R.id.twitter);
		// A one-element array lets the lambda store the intent it finds, because lambdas can only
		// capture effectively final locals.
		Intent[] web = new Intent[1];
		// Started intents without data are passed over; polling continues until one carries a URL.
		until(() -> (web[0] = shadowOf(a).getNextStartedActivity()) != null && web[0].getData() != null); // past an interstitial ad
		MXROAuthWebViewActivity o = Robolectric.buildActivity(MXROAuthWebViewActivity.class, web[0]).setup().get();
		// The WebView is taken as the first child of the content view.
		WebView view = (WebView) ((ViewGroup) o.findViewById(android.R.id.content)).getChildAt(0);
		String page = shadowOf(view).getLastLoadedUrl();
		// The page must be the server's authenticate URL carrying a request token. The message
		// argument prints the actual URL if the check fails.
		assertTrue(page, page.startsWith("http://127.0.0.1:8642/oauth/authenticate?oauth_token="));
		// The page body is fetched over plain HTTP from the server, outside the web view, to read
		// its links.
		String html = new String(new URL(page).openStream().readAllBytes(), "UTF-8");
		// The regex keeps only the href of the element with id "allow". (?s) lets .* span lines,
		// and &amp; is unescaped to recover the real query string.
		String callback = html.replaceAll("(?s).*id=\"allow\" href=\"([^\"]*)\".*", "$1").replace("&amp;", "&");
		// Everything from oauth_verifier= to the end is replaced, so the verifier is assumed to be
		// the last parameter.
		if (verifier != null) callback = callback.replaceAll("oauth_verifier=.*", "oauth_verifier=" + verifier);
		// onPageStarted with the callback URL is how the client sees the redirect, and the
		// assertion after it requires the activity to finish there.
		shadowOf(view).getWebViewClient().onPageStarted(view, callback, null);
		assertTrue(o.isFinishing());
	}
}
