/*
 * Drives the account screens end to end under Robolectric, against the cloud and device that
 * Harness exposes. Each test starts a new Harness in setUp and stops it in tearDown. Helpers click
 * views, type into fields, and wait on rendered screen text or dialogs. Some helpers call the
 * cloud's PHP endpoints directly, either to set up state the app must then show or to check what
 * the app stored. The tests cover registration, password reset, device set-up over wired and Wi-Fi
 * networks, and the contact chooser.
 */
package com.galrivio.apacercloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import standin.Harness;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {
	/**
	 * The device id that the set-up tests expect the cloud to record an owner for once set-up
	 * finishes.
	 */
	private static final String NEW_DEVICE = "GRVD3H6PW5JZ8RC2E111";
	private Harness harness;

	@Before
	public void setUp() throws Exception {
		harness = new Harness().start();
	}

	@After
	public void tearDown() {
		harness.stop();
	}

	/** The login page after the tour; {@code link} (a view on it) opens the next Activity. */
	private static <T extends Activity> T fromLoginPage(int link) {
		// setup() drives the Activity through create, start and resume before the tour button is
		// clicked.
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		login.findViewById(R.id.btn_page_login).performClick();
		// Lets the work posted by that click run before the link on the login page is looked up.
		Harness.idle();
		login.findViewById(link).performClick();
		// T is inferred from the caller's variable, so a wrong target Activity shows up as a
		// ClassCastException there.
		return Harness.follow(login);
	}

	private static void type(Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	private static boolean shown(Activity a, int id) {
		return a.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private static void waitForDialog(Activity a, int message) {
		// Both the dialog marker and the message text must appear, so an earlier dialog with
		// another message does not end the wait.
		Harness.waitFor(() -> Harness.screen(a).contains("[dialog]") && Harness.screen(a).contains(a.getString(message)));
	}

	/** Whether a progress dialog still covers the screen. */
	private static boolean busy() {
		// Looks at every dialog shown so far. After an error it proves that the progress spinner
		// was dismissed.
		return ShadowDialog.getShownDialogs().stream().anyMatch(d -> d instanceof ProgressDialog && d.isShowing());
	}

	/**
	 * Casts Harness.dialog() to AlertDialog, so use it only when that dialog is one. The idle
	 * after the click lets its follow-up run.
	 */
	private static void press(int button) {
		((AlertDialog) Harness.dialog()).getButton(button).performClick();
		Harness.idle();
	}

	/** Alice shares her report with idUser, through the cloud's web API. */
	private void aliceSharesWith(String idUser) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(harness.cloud.baseUrl() + "setSharedData.php").openConnection();
		c.setDoOutput(true);
		// The form body carries the sharer's credentials, a device id, Action A and sharedType S.
		// The file path and the recipient are JSON arrays, URL-encoded because they contain quotes
		// and brackets.
		c.getOutputStream().write(("idUser=alice@example.com&password=alice123&idACD=GRVC7X2KQ9M4TB8N1AAA&Action=A&sharedType=S&extraType="
				+ "&filedata=" + URLEncoder.encode("[{\"path\":\"/Documents/report.txt\"}]", "UTF-8")
				+ "&idSharedUser=" + URLEncoder.encode("[{\"email\":\"" + idUser + "\"}]", "UTF-8")).getBytes("UTF-8"));
		// Opening the input stream is what sends the POST and waits for the reply, which is closed
		// unread.
		c.getInputStream().close();
	}

	/** Whether the cloud takes this account and password, as a later login would. */
	private boolean signsIn(String idUser, String password) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(harness.cloud.baseUrl() + "Login.php").openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(("idUser=" + URLEncoder.encode(idUser, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8")).getBytes("UTF-8"));
		// Accepted only when the reply text contains "status":true.
		return new String(c.getInputStream().readAllBytes(), "UTF-8").contains("\"status\":true");
	}

	@Test
	public void registerNewAccountOpensItsShares() throws IOException {
		RegisterActivity reg = fromLoginPage(R.id.tv_login_register);
		type(reg, R.id.et_register_email, "carol@example.com");
		type(reg, R.id.et_register_pw, "carol123");
		// The confirmation differs from the password by its last character, so the build button
		// gives the password-error dialog.
		type(reg, R.id.et_register_cpw, "carol12");
		reg.findViewById(R.id.btn_register_build).performClick();
		waitForDialog(reg, R.string.dialog_msg_pw_error);
		press(DialogInterface.BUTTON_NEUTRAL);
		// An address the cloud already has, now with matching passwords, gives the account-exists
		// dialog.
		type(reg, R.id.et_register_email, "bob@example.com");
		type(reg, R.id.et_register_cpw, "carol123");
		reg.findViewById(R.id.btn_register_build).performClick();
		waitForDialog(reg, R.string.register_error_account_exists);
		press(DialogInterface.BUTTON_NEUTRAL);
		type(reg, R.id.et_register_email, "carol@example.com");
		reg.findViewById(R.id.btn_register_build).performClick();
		// Waits on the cloud rather than the screen, so the share below is made only once the new
		// account exists.
		Harness.waitFor(() -> harness.cloud.hasUser("carol@example.com"));
		// The share is made before following to MainActivity, so the share list it loads must
		// already include the file.
		aliceSharesWith("carol@example.com");
		MainActivity main = Harness.follow(reg);
		// A newly registered account lands on the share screen rather than on files.
		assertTrue(main.getFragmentManager().findFragmentById(R.id.frame_main) instanceof ShareFragment);
		Harness.waitFor(() -> Harness.screen(main).contains("report.txt"));
	}

	@Test
	public void resetPasswordSendsMail() {
		ResetPasswordActivity reset = fromLoginPage(R.id.tv_forgot_pw);
		type(reset, R.id.et_reset_pw_email, "alice@example.com");
		reset.findViewById(R.id.btn_reset_send).performClick();
		// Both the cloud's record of the request and the success panel are awaited, because the
		// request and the screen update finish at separate times.
		Harness.waitFor(() -> harness.cloud.resetRequests().contains("alice@example.com"));
		Harness.waitFor(() -> shown(reset, R.id.ll_reset_ok));
		assertTrue(Harness.screen(reset).contains(reset.getString(R.string.reset_pw_title_success)));
	}

	/** Registers an account through the cloud's web API, as the app's register page does from another phone. */
	private void registerElsewhere(String idUser, String password) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(harness.cloud.baseUrl() + "UserRegister.php").openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(("idUser=" + URLEncoder.encode(idUser, "UTF-8") + "&password=" + URLEncoder.encode(password, "UTF-8")).getBytes("UTF-8"));
		c.getInputStream().close();
	}

	@Test
	public void registerAfterAServerErrorWithAPlusAddress() {
		// The cloud answers with an error page: the form comes back to try again.
		GlobalData g = (GlobalData) RuntimeEnvironment.getApplication();
		// Changed on the application object shared by every Activity, so it is set back to the
		// working base before the second registration.
		g.mIPAddress = harness.cloud.baseUrl() + "down/";
		RegisterActivity down = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		type(down, R.id.et_register_email, "dave+home@example.com");
		down.findViewById(R.id.btn_register_build).performClick();
		// Only the email was typed. The form panel coming back into view is the sign that the
		// error reply was handled.
		Harness.waitFor(() -> shown(down, R.id.ll_register));
		g.mIPAddress = harness.cloud.baseUrl();
		RegisterActivity reg = fromLoginPage(R.id.tv_login_register);
		type(reg, R.id.et_register_email, "dave+home@example.com");
		// The '+' in the address and the password checks form encoding, because an unencoded '+'
		// in a form body reads as a space.
		type(reg, R.id.et_register_pw, "dave+123");
		type(reg, R.id.et_register_cpw, "dave+123");
		reg.findViewById(R.id.btn_register_build).performClick();
		Harness.waitFor(() -> harness.cloud.hasUser("dave+home@example.com"));
	}

	@Test
	public void resetPasswordOnlyForAKnownAddress() throws IOException {
		registerElsewhere("dave+home@example.com", "dave123");
		ResetPasswordActivity reset = fromLoginPage(R.id.tv_forgot_pw);
		// The cloud does not know this address, so the success panel must stay hidden.
		type(reset, R.id.et_reset_pw_email, "nobody@example.com");
		reset.findViewById(R.id.btn_reset_send).performClick();
		// Checked right after the click and again after the reply is logged, so the test catches a
		// success panel that shows either early or late.
		assertFalse(shown(reset, R.id.ll_reset_ok));
		// The reply has been handled once the page has logged it.
		Harness.waitFor(() -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("idUser not found")));
		assertFalse(shown(reset, R.id.ll_reset_ok));
		type(reset, R.id.et_reset_pw_email, "dave+home@example.com");
		reset.findViewById(R.id.btn_reset_send).performClick();
		Harness.waitFor(() -> harness.cloud.resetRequests().contains("dave+home@example.com"));
		Harness.waitFor(() -> shown(reset, R.id.ll_reset_ok));
		// Only the known address reached the cloud's reset list. The unknown one was never
		// recorded.
		assertEquals(Arrays.asList("dave+home@example.com"), harness.cloud.resetRequests());
	}

	/** Opens the set-up from the login page, takes the wired way and sends the name and start code. */
	private static SetMachineActivity wiredStartCode(String code) {
		SetMachineActivity set = fromLoginPage(R.id.btn_activated_machines);
		// After the wired choice the name and start-code fields are typed at once, with no Wi-Fi
		// pages in between.
		set.findViewById(R.id.ll_network_wired).performClick();
		type(set, R.id.et_machine_page4_machine_name, "Home");
		type(set, R.id.et_machine_page4_start_code, code);
		set.findViewById(R.id.btn_machine_next).performClick();
		return set;
	}

	@Test
	public void setUpWiredFromMenuWithExistingAccount() {
		// Bob has no device: the side menu's add button opens the set-up with his account filled in.
		MainActivity share = Harness.login("bob@example.com", "bob123");
		// This side-menu icon is the add button that starts SetMachineActivity.
		share.findViewById(R.id.iv_slide_menu_popup_show).performClick();
		SetMachineActivity set = Harness.follow(share);
		set.findViewById(R.id.ll_network_wired).performClick();
		type(set, R.id.et_machine_page4_machine_name, "Bob NAS");
		type(set, R.id.et_machine_page4_start_code, "Q4M8R3");
		set.findViewById(R.id.btn_machine_next).performClick();
		Harness.waitFor(() -> shown(set, R.id.ll_machine_page5));
		// Page 5 comes filled in with the logged-in account's address, so the next click needs no
		// typing.
		assertEquals("bob@example.com", ((TextView) set.findViewById(R.id.et_machine_page5_email)).getText().toString());
		set.findViewById(R.id.btn_machine_next).performClick();
		MainActivity main = Harness.follow(set);
		Harness.waitFor(() -> Harness.screen(main).contains("sunset.jpg"));
		// After set-up the main screen opens on files and lists the device's content.
		assertTrue(main.getFragmentManager().findFragmentById(R.id.frame_main) instanceof FileFragment);
		// The cloud records the logged-in account as the owner of the new device.
		assertEquals("bob@example.com", harness.cloud.ownerOf(NEW_DEVICE));
	}

	@Test
	public void setUpWifiSecuredNetworkWithNewAccount() throws IOException {
		SetMachineActivity set = fromLoginPage(R.id.btn_activated_machines);
		set.findViewById(R.id.ll_network_wireless).performClick();
		// Continue on page 1 scans for networks, and page 3 lists them.
		set.findViewById(R.id.btn_machine_page1_continue).performClick();
		Harness.waitFor(() -> shown(set, R.id.ll_machine_page3));
		assertTrue(Harness.screen(set).contains("Cafe Guest"));
		ListView networks = set.findViewById(R.id.lv_wifi);
		// The first row shows the lock drawable because that network is secured.
		assertEquals(R.drawable.lock, shadowOf(((ImageView) networks.getChildAt(0).findViewById(R.id.iv_security)).getDrawable()).getCreatedFromResId());
		shadowOf(networks).performItemClick(0); // HomeNet, WPA2
		((EditText) shadowOf((AlertDialog) Harness.dialog()).getView()).setText("home&secret+1");
		// The password typed into the dialog holds '&' and '+', and joinedPassword must equal it
		// exactly, so any mangling on the way to the device fails the check.
		press(DialogInterface.BUTTON_POSITIVE);
		waitForDialog(set, R.string.reset_pw_finish);
		assertEquals("HomeNet", harness.device.joinedNetwork());
		assertEquals("home&secret+1", harness.device.joinedPassword());
		// Dismisses the finish dialog. Next then moves on to the name and start-code page.
		press(DialogInterface.BUTTON_NEGATIVE);
		set.findViewById(R.id.btn_machine_next).performClick();
		type(set, R.id.et_machine_page4_machine_name, "Carol NAS");
		type(set, R.id.et_machine_page4_start_code, "Q4M8R3");
		set.findViewById(R.id.btn_machine_next).performClick();
		Harness.waitFor(() -> shown(set, R.id.ll_machine_page2));
		// Page 2 shows the device's product number as text, with its leading zeros kept.
		assertEquals("00456", ((TextView) set.findViewById(R.id.tv_machine_page2_product_number)).getText().toString());
		set.findViewById(R.id.btn_machine_next).performClick();
		type(set, R.id.et_machine_page5_email, "carol"); // no domain: the cloud refuses to register it
		type(set, R.id.et_machine_page5_pw, "c&rol+123");
		set.findViewById(R.id.btn_machine_next).performClick();
		// The confirm dialog's single field gets the same password as page 5 before it is
		// confirmed.
		waitForDialog(set, R.string.dialog_msg_register_new_account);
		((EditText) Harness.dialog().findViewById(R.id.et_input)).setText("c&rol+123");
		press(DialogInterface.BUTTON_NEGATIVE); // its confirm button
		// The cloud's refusal comes back as the email-error dialog, with no progress dialog still
		// showing.
		waitForDialog(set, R.string.register_email_error);
		assertFalse(busy());
		press(DialogInterface.BUTTON_NEUTRAL);
		type(set, R.id.et_machine_page5_email, "carol+nas@example.com");
		set.findViewById(R.id.btn_machine_next).performClick();
		waitForDialog(set, R.string.dialog_msg_register_new_account);
		press(DialogInterface.BUTTON_NEGATIVE); // no confirmation typed: she is asked for the password twice
		press(DialogInterface.BUTTON_NEGATIVE); // nothing typed: asked again
		((EditText) Harness.dialog().findViewById(R.id.et_input_pw)).setText("c&rol+1234");
		((EditText) Harness.dialog().findViewById(R.id.et_input_cpw)).setText("c&rol+124");
		press(DialogInterface.BUTTON_NEGATIVE); // they differ: asked again
		((EditText) Harness.dialog().findViewById(R.id.et_input_pw)).setText("c&rol+1234");
		((EditText) Harness.dialog().findViewById(R.id.et_input_cpw)).setText("c&rol+1234");
		// Matching entries register the account, and this pair is the one the sign-in check below
		// uses.
		press(DialogInterface.BUTTON_NEGATIVE);
		MainActivity main = Harness.follow(set);
		Harness.waitFor(() -> Harness.screen(main).contains("sunset.jpg"));
		// Signing in with the dialog's password rather than page 5's proves that the dialog's
		// value is the one stored.
		assertTrue(signsIn("carol+nas@example.com", "c&rol+1234"));
		assertEquals("carol+nas@example.com", harness.cloud.ownerOf(NEW_DEVICE));
	}

	@Test
	public void setUpWifiWithWrongPasswordStartsAgainAtStartCode() {
		SetMachineActivity set = fromLoginPage(R.id.btn_activated_machines);
		set.findViewById(R.id.ll_network_wireless).performClick();
		set.findViewById(R.id.btn_machine_page1_continue).performClick();
		Harness.waitFor(() -> shown(set, R.id.ll_machine_page3));
		set.findViewById(R.id.btn_machine_next).performClick(); // keeps the device's network as it is
		type(set, R.id.et_machine_page4_machine_name, "Bob NAS");
		type(set, R.id.et_machine_page4_start_code, "Q4M8R3");
		set.findViewById(R.id.btn_machine_next).performClick();
		Harness.waitFor(() -> shown(set, R.id.ll_machine_page2));
		set.findViewById(R.id.btn_machine_next).performClick();
		type(set, R.id.et_machine_page5_email, "bob@example.com");
		type(set, R.id.et_machine_page5_pw, "bob12");
		// A wrong password for an existing account makes activation fail.
		set.findViewById(R.id.btn_machine_next).performClick();
		Harness.waitFor(() -> shown(set, R.id.ll_machine_start_failed));
		assertFalse(busy());
		set.findViewById(R.id.btn_machine_start_failed_reset).performClick();
		// Reset goes back to the start-code page with next visible. Next is then clicked without
		// retyping, so the earlier name and code are kept.
		assertTrue(shown(set, R.id.ll_machine_page4)); // the start code again
		assertTrue(set.findViewById(R.id.btn_machine_next).isShown());
		set.findViewById(R.id.btn_machine_next).performClick();
		Harness.waitFor(() -> shown(set, R.id.ll_machine_page2));
		set.findViewById(R.id.btn_machine_next).performClick();
		// Only the password is retyped, and the email field keeps its value, as the owner check
		// shows.
		type(set, R.id.et_machine_page5_pw, "bob123");
		set.findViewById(R.id.btn_machine_next).performClick();
		MainActivity main = Harness.follow(set);
		Harness.waitFor(() -> Harness.screen(main).contains("sunset.jpg"));
		assertEquals("bob@example.com", harness.cloud.ownerOf(NEW_DEVICE));
	}

	@Test
	public void unknownStartCodeShowsFailure() {
		// A code the cloud does not know gives the failure dialog and leaves the user on the
		// start-code page.
		SetMachineActivity set = wiredStartCode("ZZZZZZ");
		waitForDialog(set, R.string.device_failed_msg);
		assertTrue(shown(set, R.id.ll_machine_page4));
	}

	@Test
	public void registeredDeviceShowsItAndCloses() {
		// This code belongs to a device the cloud already has an owner for.
		SetMachineActivity set = wiredStartCode("A7K2P9");
		waitForDialog(set, R.string.dialog_msg_device_is_registered);
		assertFalse(busy());
		press(DialogInterface.BUTTON_NEUTRAL);
		// Dismissing the dialog finishes the set-up Activity, and the existing owner stays as it
		// was.
		assertTrue(set.isFinishing());
		assertEquals("alice@example.com", harness.cloud.ownerOf("GRVC7X2KQ9M4TB8N1AAA"));
	}

	@Test
	public void chooseContactsReturnsTheirMails() {
		// The share actions (Files' job) open it with the class alone once the user is logged in.
		Harness.login("alice@example.com", "alice123");
		ContactActivity contacts = Robolectric.buildActivity(ContactActivity.class).setup().get();
		ListView list = contacts.findViewById(R.id.lv_contact_add_choose);
		// The logged-in account has exactly one contact, so the list settles at one row.
		Harness.waitFor(() -> list.getChildCount() == 1);
		assertTrue(Harness.screen(contacts).contains("bob@example.com"));
		list.getChildAt(0).findViewById(R.id.cb_contact_add_item).performClick();
		contacts.findViewById(R.id.btn_contact_send).performClick();
		// The checked addresses come back as a Serializable list under "mailList".
		assertEquals(Arrays.asList("bob@example.com"), shadowOf(contacts).getResultIntent().getSerializableExtra("mailList"));
	}

	@Test
	public void chooseFromALongContactListWithAPlusAccount() throws IOException {
		registerElsewhere("dave+home@example.com", "dave+123");
		// Fifteen contacts are more than fit on screen, so the list must reuse rows, as the next
		// assertion confirms.
		for (int i = 1; i <= 15; i++) {
			registerElsewhere("friend" + i + "@example.com", "friend123");
			harness.cloud.addContact("dave+home@example.com", "friend" + i + "@example.com");
		}
		Harness.login("dave+home@example.com", "dave+123");
		ContactActivity contacts = Robolectric.buildActivity(ContactActivity.class).setup().get();
		ListView list = contacts.findViewById(R.id.lv_contact_add_choose);
		Harness.waitFor(() -> list.getChildCount() > 0);
		assertTrue(list.getChildCount() < 15);
		View row = list.getChildAt(0);
		row.findViewById(R.id.cb_contact_add_item).performClick();
		// Scrolled down by a row, the first row leaves the top and comes back at the bottom for a later contact.
		list.scrollListBy(row.getHeight() + 1);
		Harness.idle();
		// The same View object is still attached, so it has been reused for another position.
		assertTrue(row.getParent() == list);
		String later = ((TextView) row.findViewById(R.id.tv_contact_add_item_mail)).getText().toString();
		assertFalse(later.equals("friend1@example.com"));
		CheckBox box = row.findViewById(R.id.cb_contact_add_item);
		// The reused row shows its new contact's state, unchecked, rather than the check left from
		// the first contact.
		assertFalse(box.isChecked());
		box.performClick();
		contacts.findViewById(R.id.btn_contact_send).performClick();
		// Both checks survive row reuse: the first contact, whose row was reused, and the later
		// one, in list order.
		assertEquals(Arrays.asList("friend1@example.com", later), shadowOf(contacts).getResultIntent().getSerializableExtra("mailList"));
	}
}
