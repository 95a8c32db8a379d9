/*
 * Tests of the login path: the first-run tour leading to the login form, a successful login that
 * lands on the file list or the share screen depending on whether the account has a device, a
 * refused password, and MainActivity started with no login. turned() rebuilds an activity through
 * the ActivityController stored in its shadow. This checks that the fragment chosen after login
 * survives recreation.
 */
package com.galrivio.apacercloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import standin.Harness;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	private Harness harness;

	@Before
	public void setUp() throws Exception {
		// A new Harness for each test, stopped again in tearDown.
		harness = new Harness().start();
	}

	@After
	public void tearDown() {
		harness.stop();
	}

	@Test
	public void firstRunTourLeadsToLoginPage() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		// A first run shows the tour page with this title before any login form.
		assertTrue(Harness.screen(login).contains(login.getString(R.string.welcome_page2_title)));
		login.findViewById(R.id.btn_page_login).performClick();
		Harness.idle();
		// After the tour's login button, the whole form (fields, login, register, forgotten
		// password and activated machines) must be visible.
		for (int id : new int[] {R.id.et_login_email, R.id.et_login_password, R.id.btn_login, R.id.tv_login_register, R.id.tv_forgot_pw, R.id.btn_activated_machines})
			assertEquals(View.VISIBLE, login.findViewById(id).getVisibility());
		assertTrue(login.findViewById(R.id.et_login_email) instanceof EditText);
	}

	@Test
	public void loginWithDeviceListsItsFiles() {
		MainActivity main = Harness.login("alice@example.com", "alice123");
		Harness.waitFor(() -> Harness.screen(main).contains("sunset.jpg"));
		assertTrue(Harness.screen(main).contains("Documents"));
		assertTrue(main.getFragmentManager().findFragmentById(R.id.frame_main) instanceof FileFragment);
		// The file fragment must still hold frame_main after the activity is recreated.
		assertTrue(turned(main).getFragmentManager().findFragmentById(R.id.frame_main) instanceof FileFragment);
	}

	@Test
	public void wrongPasswordIsRefused() {
		LoginActivity login = Harness.typeLogin("alice@example.com", "wrong");
		// A wrong password shows this error text and starts no other activity.
		Harness.waitFor(() -> Harness.screen(login).contains(login.getString(R.string.login_error_mail_or_pw)));
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void mainWithoutLoginModeOutlivesRecreateAndAsksToLogOut() {
		// MainActivity built directly, with no login, must survive a recreate with the slide-menu
		// fragment restored.
		ActivityController<MainActivity> started = Robolectric.buildActivity(MainActivity.class).setup();
		started.recreate();
		MainActivity main = started.get();
		assertTrue(main.getFragmentManager().findFragmentById(R.id.frame_slide_menu) instanceof MenuFragment);
		main.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back at this point opens a dialog instead of closing, which Harness.screen reports with
		// the dialog marker.
		assertTrue(Harness.screen(main).contains("[dialog]"));
	}

	@Test
	public void loginWithoutDeviceOpensShare() {
		// This account has no device, so the login lands on ShareFragment instead of the file
		// list.
		MainActivity main = Harness.login("bob@example.com", "bob123");
		assertTrue(main.getFragmentManager().findFragmentById(R.id.frame_main) instanceof ShareFragment);
		assertTrue(turned(main).getFragmentManager().findFragmentById(R.id.frame_main) instanceof ShareFragment);
	}

	/** Turns the screen: the controller Harness brought it up with recreates it, fragments restored; returns the new one. */
	private static MainActivity turned(MainActivity main) {
		// Reads Robolectric's private controller field from the shadow by reflection, so it
		// depends on that field name.
		ActivityController<MainActivity> shown = ReflectionHelpers.getField(shadowOf(main), "controller");
		return shown.recreate().get();
	}
}
