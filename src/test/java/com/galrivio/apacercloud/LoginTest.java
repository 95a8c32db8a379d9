package com.galrivio.apacercloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Harness;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	private Harness harness;

	@Before
	public void setUp() throws Exception {
		harness = new Harness().start();
	}

	@After
	public void tearDown() {
		harness.stop();
	}

	@Test
	public void firstRunTourLeadsToLoginPage() {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		assertTrue(Harness.screen(login).contains(login.getString(R.string.welcome_page2_title)) || login.findViewById(R.id.viewPager) != null);
		login.findViewById(R.id.btn_page_login).performClick();
		Harness.idle();
		String screen = Harness.screen(login);
		for (int id : new int[] {R.id.et_login_email, R.id.et_login_password, R.id.btn_login, R.id.tv_login_register, R.id.tv_forgot_pw, R.id.btn_activated_machines})
			assertEquals(View.VISIBLE, login.findViewById(id).getVisibility());
		assertTrue(login.findViewById(R.id.et_login_email) instanceof EditText);
	}
}
