/*
 * Runs one sharing flow end to end under Robolectric. alice links a folder and two photos to bob
 * from the Files row menu, and harness.cloud records each link. bob has no device, so he opens the
 * folder from his Share screen and works on the files inside it. The helpers row, longPress and
 * link find rows by their title text, so they only see rows the list has laid out as children.
 * Each step waits for a visible screen or file change before the next one starts.
 */
package com.galrivio.apacercloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import com.galrivio.apacercloud.filemanager.utils.FileUtils;

import standin.Harness;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
	/**
	 * Built anew for each test. Its cloud field answers which paths are shared with an account,
	 * and device.root() is the folder that the test writes device files into directly.
	 */
	private Harness harness;

	@Before
	public void setUp() throws Exception {
		harness = new Harness().start();
	}

	@After
	public void tearDown() {
		harness.stop();
	}

	/** The shown row of the list with this name. */
	private static View row(ListView list, String name) {
		// Only laid-out child views are searched, so a row scrolled out of view is not found even
		// though the adapter holds it. A child without the title view is skipped.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView t = list.getChildAt(i).findViewById(R.id.tv_item_main_title);
			if (t != null && name.contentEquals(t.getText())) return list.getChildAt(i);
		}
		throw new AssertionError("no row " + name);
	}

	/** Long-presses the row and taps the entry of its context menu. */
	private static void longPress(ListView list, String name, int action) {
		row(list, name).performLongClick();
		// The long click must leave the context menu as the dialog that Harness.dialog() returns,
		// or the cast fails.
		AlertDialog menu = (AlertDialog) Harness.dialog();
		String label = list.getContext().getString(action);
		// Every entry whose text equals the label is clicked; if no entry matches, nothing is
		// clicked.
		for (int i = 0; i < menu.getListView().getCount(); i++)
			if (label.equals(menu.getListView().getItemAtPosition(i).toString())) menu.getListView().performItemClick(null, i, i);
		Harness.idle();
	}

	/** Links the Files screen's row with this name to Bob from its row menu. */
	private static void link(MainActivity alice, String name) {
		ListView files = alice.findViewById(R.id.lv_main_file);
		// The Files list fills asynchronously, so row() could find nothing without this wait.
		Harness.waitFor(() -> files.getChildCount() > 0);
		((FileListAdapter.ViewHolder) row(files, name).getTag()).showMenu.performClick();
		// The row's menu button opens a popup window, and the newest popup the application shows
		// holds the link icon.
		shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
				.findViewById(R.id.iv_main_list_popup_menu_link).performClick();
		ContactActivity contacts = Harness.follow(alice);
		// The first contact row is checked, so the wait for bob's address comes first, to be sure
		// that list is filled.
		Harness.waitFor(() -> Harness.screen(contacts).contains("bob@example.com"));
		((ListView) contacts.findViewById(R.id.lv_contact_add_choose)).getChildAt(0).findViewById(R.id.cb_contact_add_item).performClick();
		contacts.findViewById(R.id.btn_contact_send).performClick();
		// Robolectric does not carry a result from one activity to another, so the contact
		// screen's result is handed to alice by hand, against the intent that started it.
		shadowOf(alice).receiveResult(contacts.getIntent(), Activity.RESULT_OK, shadowOf(contacts).getResultIntent());
	}

	@Test
	public void linkSharedByAliceOpensInBobsShareList() throws Exception {
		// Alice links her Documents folder and two photos to Bob from the Files screen, sees them under Links, and logs out.
		MainActivity alice = Harness.login("alice@example.com", "alice123");
		Harness.waitFor(() -> Harness.screen(alice).contains("Documents"));
		link(alice, "Documents");
		// The folder link is checked on its own, so a wrong path shows before the two photos add
		// more. It is /webdav/Documents, without HDD.
		Harness.waitFor(() -> harness.cloud.sharedWith("bob@example.com").size() == 1);
		assertEquals(Arrays.asList("/webdav/Documents"), harness.cloud.sharedWith("bob@example.com"));
		link(alice, "sunset.jpg");
		link(alice, "forest.jpg");
		Harness.waitFor(() -> harness.cloud.sharedWith("bob@example.com").size() == 3);
		alice.findViewById(R.id.tr_slide_menu_link).performClick();
		Harness.waitFor(() -> Harness.screen(alice).contains("Documents") && Harness.screen(alice).contains("forest.jpg"));
		// The second linked photo opens in the viewer.
		ListView links = alice.findViewById(R.id.lv_main_file);
		// The position is asked of the list, since the order of the Links screen is not asserted.
		links.performItemClick(row(links, "forest.jpg"), links.getPositionForView(row(links, "forest.jpg")), 0);
		Intent viewer = Harness.<ImageViewerActivity>follow(alice).getIntent();
		// The viewer gets every image URL plus a start index. The URL at that index must be
		// forest.jpg's, so a wrong index fails here.
		assertTrue(viewer.getStringArrayExtra("ImageUrlsArray")[viewer.getIntExtra("StartIndex", -1)].endsWith("/webdav/HDD/forest.jpg"));
		alice.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		((AlertDialog) Harness.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// These files are written straight into the device folder after alice has linked it, so
		// only bob's listing can show them.
		Files.write(new File(harness.device.root(), "HDD/Documents/plan.pdf").toPath(), "%PDF-1.4".getBytes());
		Files.write(new File(harness.device.root(), "HDD/Documents/Erin notes.md").toPath(), "# notes".getBytes());
		// Bob has no device: he lands on Share, which lists the link; tapping it tunnels to Alice's device.
		MainActivity bob = Harness.login("bob@example.com", "bob123");
		// bob's account has no device, so the first content fragment is ShareFragment. Its fields
		// are read directly to check the session it opened.
		ShareFragment share = (ShareFragment) bob.getFragmentManager().findFragmentById(R.id.frame_main);
		Harness.waitFor(() -> Harness.screen(bob).contains("Documents"));
		ListView list = bob.findViewById(R.id.lv_main_file);
		list.performItemClick(row(list, "Documents"), 0, 0);
		Harness.waitFor(() -> Harness.screen(bob).contains("report.txt"));
		assertNotNull(share.m_commApis);
		assertEquals(0, share.nStart); // Bob's own first session: local port 18080

		// Inside: new folder from the header menu, then long press export and delete.
		File docs = new File(harness.device.root(), "HDD/Documents");
		bob.findViewById(R.id.iv_main_show_popup_menu).performClick();
		GridView header = (GridView) shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
		// The first cell of the header grid is taken as new folder, and it opens a text-input
		// dialog.
		header.performItemClick(header.getChildAt(0), 0, 0);
		AlertDialog input = (AlertDialog) Harness.dialog();
		((EditText) shadowOf(input).getView()).setText("Plans");
		input.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Both the folder on disk and its row on screen are required, so a list that fails to
		// refresh is caught.
		Harness.waitFor(() -> new File(docs, "Plans").isDirectory() && Harness.screen(bob).contains("Plans"));
		longPress(list, "report.txt", R.string.export_file);
		File exported = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "report.txt");
		// The copy is done when its length equals the source's and no progress dialog is left.
		Harness.waitFor(() -> exported.length() == new File(docs, "report.txt").length() && Harness.dialog() == null);
		longPress(list, "report.txt", R.string.delete);
		((AlertDialog) Harness.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Harness.waitFor(() -> !Harness.screen(bob).contains("report.txt"));
		assertFalse(new File(docs, "report.txt").exists());
		// Keep offline stores the copy, and its entry, under the decoded name.
		longPress(list, "Erin notes.md", R.string.set_offline);
		// The offline path is the offline root, then the account, then strUID, then the device
		// path with the space kept as is, not percent-encoded.
		File kept = new File(FileUtils.getOfflineDownloadPath() + "/bob@example.com/" + ((GlobalData) bob.getApplication()).strUID + "/webdav/HDD/Documents/Erin notes.md");
		Harness.waitFor(() -> kept.length() == new File(docs, "Erin notes.md").length() && Harness.dialog() == null);

		// A document opens as a view Intent for its downloaded copy.
		list.performItemClick(row(list, "plan.pdf"), list.getPositionForView(row(list, "plan.pdf")), 0);
		Intent[] view = new Intent[1];
		// The one-element array lets the lambda keep the intent it found, since a lambda can only
		// read effectively final locals.
		Harness.waitFor(() -> (view[0] = shadowOf(bob).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, view[0].getAction());
		// The viewed file must hold the bytes written for plan.pdf, which proves the intent points
		// at a downloaded copy of it.
		assertEquals("%PDF-1.4", new String(Files.readAllBytes(new File(view[0].getData().getPath()).toPath())));

		// Up leads back to the share list.
		bob.findViewById(R.id.iv_main_show_slide_menu).performClick();
		// Inside a folder the slide-menu button goes up one level, so the Share title ends up
		// directly above the Documents row.
		Harness.waitFor(() -> Harness.screen(bob).contains(bob.getString(R.string.share) + "\nDocuments"));
		bob.findViewById(R.id.iv_main_show_slide_menu).performClick();
		bob.findViewById(R.id.tr_slide_menu_offline).performClick();
		Harness.waitFor(() -> Harness.screen(bob).contains("\nErin notes.md"));
	}
}
