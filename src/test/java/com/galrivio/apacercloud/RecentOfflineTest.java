/*
 * Tests of the Recent and Offline screens reached from the side menu. Device file times are set
 * first so the ordering by last change is known. Rows are then opened, long-pressed or linked, and
 * the results are checked on the started intents, on the harness cloud's share records and on kept
 * files under the offline download path. The row helpers here look only at laid-out children, so
 * the rows they use must be on screen. OfflineSet in shared preferences must track every keep and
 * every removal.
 */
package com.galrivio.apacercloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.net.Uri;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.stream.Stream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import com.galrivio.apacercloud.filemanager.utils.FileUtils;

import standin.Harness;

@RunWith(RobolectricTestRunner.class)
public class RecentOfflineTest {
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

	/** Taps a side menu row (the menu shows at start) and returns the screen's list once it has rows. */
	private static ListView open(MainActivity main, int row) {
		// The side menu row is clicked by its view id; the list is then looked up in whatever
		// fragment now holds frame_main.
		main.findViewById(row).performClick();
		Harness.idle();
		ListView list = main.getFragmentManager().findFragmentById(R.id.frame_main).getView().findViewById(R.id.lv_main_file);
		Harness.waitFor(() -> list.getChildCount() > 0);
		return list;
	}

	/** The position of the row that shows this name. */
	private static int row(ListView list, String name) {
		// Only laid-out children are searched, so the returned index matches the adapter position
		// only while the list is scrolled to the top.
		for (int i = 0; i < list.getChildCount(); i++)
			if (name.equals(text(list, i, R.id.tv_item_main_title))) return i;
		throw new AssertionError("no row " + name);
	}

	private static String text(ListView list, int pos, int id) {
		return ((TextView) list.getChildAt(pos).findViewById(id)).getText().toString();
	}

	/** Long-presses a row and picks the context menu entry with this title. */
	private static void longPress(AbsListView list, int pos, String title) {
		list.getChildAt(pos).performLongClick();
		// The long press opens an AlertDialog whose list entries are matched by their toString
		// titles.
		ListView items = ((AlertDialog) Harness.dialog()).getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++)
			if (title.equals(items.getAdapter().getItem(i).toString())) {
				// A null view is enough here; the dialog reacts to the position.
				items.performItemClick(null, i, i);
				Harness.idle();
				return;
			}
		throw new AssertionError("no menu entry " + title);
	}

	@Test
	public void recentListsNewestFirstAndOpensPhotoAndDocument() throws Exception {
		MainActivity main = Harness.login("alice@example.com", "alice123");
		File hdd = new File(harness.device.root(), "HDD");
		long now = System.currentTimeMillis();
		try (Stream<Path> all = Files.walk(hdd.toPath())) {
			// Every file and folder is aged 30 days (86400000 ms per day) so only the files
			// touched next count as recent.
			all.forEach(p -> p.toFile().setLastModified(now - 30 * 86400000L));
		}
		File pdf = new File(hdd, "Documents/plan.pdf");
		Files.write(pdf.toPath(), "%PDF-1.4".getBytes());
		pdf.setLastModified(now - 10 * 86400000L);
		// 302000 ms is 5 minutes 2 seconds ago, newer than the 10-day-old PDF, so sunset.jpg heads
		// the list.
		new File(hdd, "sunset.jpg").setLastModified(now - 302000);
		ListView list = open(main, R.id.tr_slide_menu_updates);
		assertEquals("sunset.jpg", text(list, 0, R.id.tv_item_main_title));
		// The fresh file shows this fixed relative-time text in its second line.
		assertEquals("5\u5206\u9418\u524d", text(list, 0, R.id.tv_item_main_progress));
		assertEquals("plan.pdf", text(list, 1, R.id.tv_item_main_title));
		// The ten-day-old PDF shows an absolute time instead, formatted yyyy/MM/dd HH:mm in local
		// time.
		assertEquals(new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date(pdf.lastModified())), text(list, 1, R.id.tv_item_main_progress));

		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent viewer = Harness.<ImageViewerActivity>follow(main).getIntent();
		String[] urls = viewer.getStringArrayExtra("ImageUrlsArray");
		// A photo opens ImageViewerActivity; the URL at StartIndex must point to the tapped file's
		// webdav path.
		assertTrue(urls[viewer.getIntExtra("StartIndex", -1)].endsWith("/webdav/HDD/sunset.jpg"));

		list.performItemClick(list.getChildAt(1), 1, 1);
		// A one-element array lets the waitFor lambda hand back the started intent.
		Intent[] view = new Intent[1];
		Harness.waitFor(() -> (view[0] = shadowOf(main).getNextStartedActivity()) != null);
		assertEquals(Intent.ACTION_VIEW, view[0].getAction());
		File local = new File(view[0].getData().getPath());
		assertEquals("plan.pdf", local.getName());
		// A document is downloaded to a local file first and opened with ACTION_VIEW; its bytes
		// prove the whole file arrived.
		assertEquals("%PDF-1.4", new String(Files.readAllBytes(local.toPath())));
	}

	/** Links the row with this name to bob from its context menu. */
	private void link(MainActivity main, ListView list, String name) {
		longPress(list, row(list, name), main.getString(R.string.link));
		ShadowActivity.IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		ContactActivity contacts = Robolectric.buildActivity(ContactActivity.class, pick.intent).setup().get();
		Harness.waitFor(() -> Harness.screen(contacts).contains("bob@example.com"));
		((ListView) contacts.findViewById(R.id.lv_contact_add_choose)).getChildAt(0).findViewById(R.id.cb_contact_add_item).performClick();
		contacts.findViewById(R.id.btn_contact_send).performClick();
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(contacts).getResultIntent());
	}

	@Test
	public void recentLongPressLinksExportsAndShowsInfo() throws Exception {
		File hdd = new File(harness.device.root(), "HDD");
		File tom = new File(hdd, "Tom & Jerry.mp3");
		// The renamed file is touched now, so it moves to the top of the recent list.
		Files.move(new File(hdd, "silence.mp3").toPath(), tom.toPath());
		tom.setLastModified(System.currentTimeMillis());
		MainActivity main = Harness.login("alice@example.com", "alice123");
		ListView list = open(main, R.id.tr_slide_menu_updates);
		assertEquals("Tom & Jerry.mp3", text(list, 0, R.id.tv_item_main_title));
		link(main, list, "sunset.jpg");
		Harness.waitFor(() -> harness.cloud.sharedWith("bob@example.com").size() == 1);
		assertEquals(Arrays.asList("/webdav/sunset.jpg"), harness.cloud.sharedWith("bob@example.com"));
		// a name with an ampersand and spaces reaches the cloud whole
		link(main, list, "Tom & Jerry.mp3");
		Harness.waitFor(() -> harness.cloud.sharedWith("bob@example.com").size() == 2);
		// The stored share path may be URL-encoded, so it is decoded before the comparison.
		assertEquals("/webdav/Tom & Jerry.mp3", Uri.decode(harness.cloud.sharedWith("bob@example.com").get(1)));

		File exported = new File(FileUtils.getDefaultDownloadPath(), "readme.txt");
		longPress(list, row(list, "readme.txt"), main.getString(R.string.export_file));
		// Waits until the exported copy in the default download path is as long as the source
		// file.
		Harness.waitFor(() -> exported.length() == new File(harness.device.root(), "HDD/readme.txt").length());

		longPress(list, row(list, "readme.txt"), main.getString(R.string.info));
		InfoActivity info = Harness.follow(main);
		assertTrue(Harness.screen(info).contains("readme.txt"));

		// The grid shows the recent files again, newest first, and a long press there acts on the pressed one.
		new File(hdd, "forest.jpg").setLastModified(System.currentTimeMillis() + 60000);
		main.findViewById(R.id.iv_main_grid_or_list).performClick();
		GridView grid = main.findViewById(R.id.gv_main);
		Harness.waitFor(() -> grid.getChildCount() > 0);
		assertEquals("forest.jpg", ((TextView) grid.getChildAt(0).findViewById(R.id.tv_grid_photo_item)).getText().toString());
		longPress(grid, 0, main.getString(R.string.info));
		assertTrue(Harness.screen(Harness.follow(main)).contains("forest.jpg"));
	}

	@Test
	public void offlineListsKeptFilesOpensPhotoAndDocumentAndRemovesIt() throws Exception {
		File photo = new File(harness.device.root(), "HDD/Documents/sunset 2.jpg");
		Files.copy(new File(harness.device.root(), "HDD/sunset.jpg").toPath(), photo.toPath());
		File pdf = new File(harness.device.root(), "HDD/Documents/plan 2.pdf");
		Files.write(pdf.toPath(), "%PDF-1.4".getBytes());
		MainActivity main = Harness.login("alice@example.com", "alice123");
		ListView recent = open(main, R.id.tr_slide_menu_updates);
		// Kept files mirror their webdav path below the offline path, the account and this id.
		String base = FileUtils.getOfflineDownloadPath() + "/alice@example.com/GRVC7X2KQ9M4TB8N1AAA/webdav/HDD/Documents/";
		File kept = new File(base + "sunset 2.jpg");
		longPress(recent, row(recent, "sunset 2.jpg"), main.getString(R.string.set_offline));
		// Keeping is done once the copy has the full length and its progress dialog is gone.
		Harness.waitFor(() -> kept.length() == photo.length() && Harness.dialog() == null);
		File keptPdf = new File(base + "plan 2.pdf");
		longPress(recent, row(recent, "plan 2.pdf"), main.getString(R.string.set_offline));
		Harness.waitFor(() -> keptPdf.length() == pdf.length() && Harness.dialog() == null);

		// The side menu is opened again, because open() taps one of its rows.
		main.findViewById(R.id.iv_main_show_slide_menu).performClick();
		ListView list = open(main, R.id.tr_slide_menu_offline);
		assertEquals(2, list.getChildCount());
		int at = row(list, "sunset 2.jpg");
		list.performItemClick(list.getChildAt(at), at, at);
		Intent viewer = Harness.<ImageViewerActivity>follow(main).getIntent();
		// In the offline screen a photo opens from its kept local path, not from a webdav URL.
		assertEquals(kept.getPath(), viewer.getStringArrayExtra("ImageUrlsArray")[viewer.getIntExtra("StartIndex", -1)]);

		at = row(list, "plan 2.pdf");
		list.performItemClick(list.getChildAt(at), at, at);
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		// A kept document opens with ACTION_VIEW straight from its local copy, without a new
		// download.
		assertEquals(keptPdf.getPath(), view.getData().getPath());

		// The entry with this literal title removes the copy: the file is deleted, its row leaves
		// the adapter and OfflineSet keeps only the PDF.
		longPress(list, row(list, "sunset 2.jpg"), "\u53d6\u6d88\u96e2\u7dda\u700f\u89bd");
		assertFalse(kept.exists());
		assertEquals(1, list.getAdapter().getCount());
		assertEquals(Collections.singleton(keptPdf.getPath()), main.getSharedPreferences("GalrivioCloudPref", 0).getStringSet("OfflineSet", null));

		// The system brings the screen back (rotation, process death) through the no-argument constructor.
		main.getFragmentManager().beginTransaction().replace(R.id.frame_main, Fragment.instantiate(main, OfflineFragment.class.getName())).commit();
		Harness.idle();
		ListView again = main.findViewById(R.id.lv_main_file);
		Harness.waitFor(() -> again.getChildCount() == 1);
		assertEquals("plan 2.pdf", text(again, 0, R.id.tv_item_main_title));
	}
}
