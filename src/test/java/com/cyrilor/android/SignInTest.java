package com.cyrilor.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import server.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class SignInTest {

	static ActivityController<MXRActivity> start() throws Exception {
		StandInServer.start(StandInServer.DEFAULT_PORT);
		Intent widget = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		return Robolectric.buildActivity(MXRActivity.class, widget).setup();
	}

	static void until(Callable<Boolean> done) throws Exception {
		for (int i = 0; i < 200 && !done.call(); i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.call());
	}

	/** Opens the profile from the drawer and taps its "log in" header, then the panel's button. */
	static void openLogin(MXRActivity a, int button) {
		ListView drawer = (ListView) a.findViewById(R.id.drawer_list);
		drawer.performItemClick(null, 0, 0);
		shadowOf(Looper.getMainLooper()).idle();
		a.findViewById(R.id.not_logged_in_header_view).performClick();
		a.findViewById(R.id.login_panel).findViewById(button).performClick();
	}

	static String shown(MXRActivity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** Create an account (mismatched confirmation first), which signs in and shows the profile; the next start restores it. */
	@Test
	public void emailCreateAccountSignsInAndRestores() throws Exception {
		ActivityController<MXRActivity> c = start();
		final MXRActivity a = c.get();
		openLogin(a, R.id.email);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		d.findViewById(R.id.login_switch).performClick();
		((EditText) d.findViewById(R.id.login_email)).setText("new.user@example.com");
		((EditText) d.findViewById(R.id.login_password)).setText("secret1");
		((EditText) d.findViewById(R.id.login_confirm_password)).setText("secret2");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(a.getString(R.string.nonmatching_password_message), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		((EditText) d.findViewById(R.id.login_confirm_password)).setText("secret1");
		d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		until(() -> a.isLoggedIn());
		assertEquals("new.user", shown(a, R.id.profile_username_text));
		assertTrue(!d.isShowing());
		c.pause().stop().destroy();

		final MXRActivity b = start().get();
		until(() -> b.isLoggedIn());
		assertEquals("new.user", b.getProfile().name);
	}
}
