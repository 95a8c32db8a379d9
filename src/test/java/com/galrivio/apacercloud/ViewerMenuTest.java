/*
 * Covers the image viewer's action bar, the viewer over offline files, grouping photos by day, the
 * settings toggles, side-menu navigation and logout, each test starting with a fresh login on a
 * new Harness. The helpers pick items through the adapter, send a short tap so the viewer shows
 * its bars, and read the viewer title from beside the info button. Several tests build the started
 * activity themselves from the intent main recorded, and pass its result back with receiveResult.
 * Robolectric does not deliver one activity's result to another on its own.
 */
package com.galrivio.apacercloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galrivio.apacercloud.filemanager.utils.FileUtils;
import com.galrivio.apacercloud.resource.IResource;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Harness;

@RunWith(RobolectricTestRunner.class)
public class ViewerMenuTest {
	private Harness harness;

	@Before
	public void setUp() throws Exception {
		harness = new Harness().start();
		// Downloads go to external storage: Robolectric's own folder for this test.
	}

	@After
	public void tearDown() {
		harness.stop();
	}

	/** Taps the item named {@code name} in a list or grid. */
	private static void tapItem(AdapterView<?> list, String name) {
		// The loop walks the adapter rather than the laid-out children, so items out of view are
		// found too. Each item must be an IResource. The view passed to performItemClick is
		// freshly built and has no parent.
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((IResource) list.getAdapter().getItem(i)).getName().equals(name)) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				return;
			}
		throw new AssertionError(name + " not listed");
	}

	/** A short tap: down and up 50 ms apart. */
	private static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		// Both events carry the down time t, so they form one gesture. The 50 ms gap and the
		// unmoved point (10,10) keep the gesture a tap rather than a drag.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 10, 10, 0));
		Harness.idle();
	}

	/** The viewer's bar button with this description (the bars show after a tap). */
	private static View bar(Activity viewer, int description) {
		// This returns null while the bars are hidden, which the first viewer test relies on
		// before its first tap.
		return Harness.shownView(viewer.getString(description));
	}

	private static String viewerTitle(Activity viewer) {
		View info = bar(viewer, R.string.info);
		// The title is a sibling of the info button, so this only works while the bars show.
		return ((TextView) ((View) info.getParent()).findViewById(R.id.tv_popup_action_bar_title)).getText().toString();
	}

	/** Taps a side-menu row and lets its screen come up. */
	private static void openRow(MainActivity main, int row) {
		main.findViewById(row).performClick();
		Harness.idle();
	}

	private static Fragment content(MainActivity main) {
		// Idling first applies any pending fragment transaction before the frame is read.
		Harness.idle();
		return main.getFragmentManager().findFragmentById(R.id.frame_main);
	}

	private static SlidingMenu menuOf(MainActivity main) {
		// Because attachToActivity moved the activity's views into the SlidingMenu, the menu is
		// the only child of the content frame.
		return (SlidingMenu) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
	}

	@Test
	public void viewerPagesAndActsOnTheShownPhoto() {
		MainActivity main = Harness.login("alice@example.com", "alice123");
		Harness.waitFor(() -> Harness.screen(main).contains("sunset.jpg"));
		tapItem((ListView) main.findViewById(R.id.lv_main_file), "sunset.jpg");
		Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
		// The list started the viewer for a result. The test builds that viewer from the recorded
		// intent, and it passes the viewer's result back later.
		ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, open).setup().get();
		ViewPager pager = viewer.findViewById(R.id.vp_image_viewer);
		assertNull(bar(viewer, R.string.delete));
		tap(pager);
		assertEquals("sunset.jpg", viewerTitle(viewer));
		// The tap opened sunset.jpg, yet page 0 shows forest.jpg. So the viewer holds the folder's
		// photos in an order in which sunset.jpg is not first.
		pager.setCurrentItem(0);
		assertEquals("forest.jpg", viewerTitle(viewer));

		bar(viewer, R.string.set_offline).performClick();
		Harness.waitFor(() -> Harness.dialog() == null);
		// The offline copy lands under the offline root, then the account, then that ID string,
		// then the device path with HDD.
		assertTrue(new File(FileUtils.getOfflineDownloadPath() + "/alice@example.com/GRVC7X2KQ9M4TB8N1AAA/webdav/HDD/forest.jpg").isFile());
		bar(viewer, R.string.export_file).performClick();
		Harness.waitFor(() -> Harness.dialog() == null);
		assertTrue(new File(FileUtils.getDefaultDownloadPath(), "forest.jpg").isFile());
		bar(viewer, R.string.info).performClick();
		assertTrue(Harness.screen(Harness.<InfoActivity>follow(viewer)).contains("forest.jpg"));

		bar(viewer, R.string.link).performClick();
		Intent toContacts = shadowOf(viewer).getNextStartedActivityForResult().intent;
		ContactActivity contacts = Robolectric.buildActivity(ContactActivity.class, toContacts).setup().get();
		Harness.waitFor(() -> Harness.screen(contacts).contains("bob@example.com"));
		ListView contactList = contacts.findViewById(R.id.lv_contact_add_choose);
		contactList.getChildAt(0).findViewById(R.id.cb_contact_add_item).performClick();
		contacts.findViewById(R.id.btn_contact_send).performClick();
		shadowOf(viewer).receiveResult(toContacts, shadowOf(contacts).getResultCode(), shadowOf(contacts).getResultIntent());
		// As on the Files screen, the link path has no HDD segment.
		Harness.waitFor(() -> harness.cloud.sharedWith("bob@example.com").contains("/webdav/forest.jpg"));

		bar(viewer, R.string.delete).performClick();
		((AlertDialog) Harness.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Deleting the shown photo removes it from the device and leaves the pager with one page.
		Harness.waitFor(() -> pager.getAdapter().getCount() == 1);
		assertFalse(new File(harness.device.root(), "HDD/forest.jpg").exists());
		tap(pager);
		assertEquals("sunset.jpg", viewerTitle(viewer));

		((View) bar(viewer, R.string.info).getParent()).findViewById(R.id.iv_popup_action_bar_back).performClick();
		assertTrue(viewer.isFinishing());
		assertTrue(shadowOf(viewer).getResultIntent().getBooleanExtra("Refresh", false));
		shadowOf(main).receiveResult(open, shadowOf(viewer).getResultCode(), shadowOf(viewer).getResultIntent());
		Harness.waitFor(() -> !Harness.screen(main).contains("forest.jpg"));
		assertTrue(Harness.screen(main).contains("sunset.jpg"));
	}

	@Test
	public void offlineViewerStarRemovesTheShownPhoto() {
		MainActivity main = Harness.login("alice@example.com", "alice123");
		Harness.waitFor(() -> Harness.screen(main).contains("sunset.jpg"));
		tapItem((ListView) main.findViewById(R.id.lv_main_file), "sunset.jpg");
		ImageViewerActivity viewer = Harness.follow(main);
		tap(viewer.findViewById(R.id.vp_image_viewer));
		// Pages 1 and then 0 are kept offline, each after the previous progress dialog closes,
		// which leaves two files in the offline folder.
		for (int page : new int[] {1, 0}) {
			((ViewPager) viewer.findViewById(R.id.vp_image_viewer)).setCurrentItem(page);
			bar(viewer, R.string.set_offline).performClick();
			Harness.waitFor(() -> Harness.dialog() == null);
		}
		File offline = new File(FileUtils.getOfflineDownloadPath() + "/alice@example.com/GRVC7X2KQ9M4TB8N1AAA/webdav/HDD");
		assertEquals(2, offline.list().length);
		viewer.finish();

		openRow(main, R.id.tr_slide_menu_offline);
		Harness.waitFor(() -> Harness.screen(main).contains("forest.jpg"));
		tapItem((ListView) main.findViewById(R.id.lv_main_file), "forest.jpg");
		ImageViewerActivity offlineViewer = Harness.follow(main);
		ViewPager pager = offlineViewer.findViewById(R.id.vp_image_viewer);
		tap(pager);
		String shown = viewerTitle(offlineViewer);
		// 1 minus the current page flips between the two pages: 0 gives 1, and 1 gives 0.
		pager.setCurrentItem(1 - pager.getCurrentItem());
		String other = viewerTitle(offlineViewer);
		assertFalse(shown.equals(other));
		// In the offline viewer the star removes the offline copy of the photo on screen, which is
		// other. The pager then falls back to shown.
		bar(offlineViewer, R.string.set_offline).performClick();
		Harness.idle();
		assertFalse(new File(offline, other).exists());
		assertTrue(new File(offline, shown).exists());
		tap(pager);
		assertEquals(shown, viewerTitle(offlineViewer));
	}

	@Test
	public void viewerLinksAnOddNameAndOfflineViewerRemovesAMiddlePhoto() throws Exception {
		// The name holds a space, an ampersand and a plus, each of which is percent-encoded in
		// URLs.
		String odd = "sea & sky+1.jpg";
		Files.copy(new File(harness.device.root(), "HDD/sunset.jpg").toPath(), new File(harness.device.root(), "HDD/Documents/" + odd).toPath());
		MainActivity main = Harness.login("alice@example.com", "alice123");
		Harness.waitFor(() -> Harness.screen(main).contains("sunset.jpg"));
		ListView files = main.findViewById(R.id.lv_main_file);
		// Both top-level photos are starred first, so the offline viewer later holds three photos:
		// these two and the one with the odd name.
		for (String name : new String[] {"forest.jpg", "sunset.jpg"}) {
			// Child index i is used as adapter position i. The two agree only while the list
			// starts at its first item.
			for (int i = 0; i < files.getChildCount(); i++)
				if (name.equals(((IResource) files.getAdapter().getItem(i)).getName()))
					((FileListAdapter.ViewHolder) files.getChildAt(i).getTag()).showMenu.performClick();
			shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView().findViewById(R.id.iv_main_list_popup_menu_star).performClick();
			Harness.waitFor(() -> Harness.dialog() == null);
		}
		tapItem(files, "Documents");
		Harness.waitFor(() -> Harness.screen(main).contains(odd));
		tapItem(files, odd);
		ImageViewerActivity viewer = Harness.follow(main);
		tap(viewer.findViewById(R.id.vp_image_viewer));
		bar(viewer, R.string.link).performClick();
		Intent toContacts = shadowOf(viewer).getNextStartedActivityForResult().intent;
		ContactActivity contacts = Robolectric.buildActivity(ContactActivity.class, toContacts).setup().get();
		Harness.waitFor(() -> Harness.screen(contacts).contains("bob@example.com"));
		((ListView) contacts.findViewById(R.id.lv_contact_add_choose)).getChildAt(0).findViewById(R.id.cb_contact_add_item).performClick();
		contacts.findViewById(R.id.btn_contact_send).performClick();
		shadowOf(viewer).receiveResult(toContacts, shadowOf(contacts).getResultCode(), shadowOf(contacts).getResultIntent());
		// The link holds the path as the device names it (percent-encoded), as the Files screen shares it.
		Harness.waitFor(() -> harness.cloud.sharedWith("bob@example.com").size() == 1);
		// Each reserved character is encoded once: a space gives %20, & gives %26 and + gives %2B.
		assertEquals(Arrays.asList("/webdav/Documents/sea%20%26%20sky%2B1.jpg"), harness.cloud.sharedWith("bob@example.com"));
		bar(viewer, R.string.set_offline).performClick();
		Harness.waitFor(() -> Harness.dialog() == null);
		viewer.finish();

		openRow(main, R.id.tr_slide_menu_offline);
		Harness.waitFor(() -> Harness.screen(main).contains(odd));
		tapItem((ListView) main.findViewById(R.id.lv_main_file), odd);
		ImageViewerActivity offline = Harness.follow(main);
		ViewPager pager = offline.findViewById(R.id.vp_image_viewer);
		tap(pager);
		String[] titles = new String[3];
		// Ending on page 1 keeps both neighbours within ViewPager's default offscreen limit of one
		// page, so all three pages stay attached.
		for (int page : new int[] {0, 2, 1}) {
			pager.setCurrentItem(page, false);
			titles[page] = viewerTitle(offline);
		}
		assertEquals(3, pager.getChildCount()); // one page each, however often they were left and shown again
		// Removing the middle photo leaves two pages. The pager must then show the photo that was
		// on page 2, which is now on page 1.
		bar(offline, R.string.set_offline).performClick();
		Harness.idle();
		assertEquals(2, pager.getAdapter().getCount());
		tap(pager);
		assertEquals(titles[2], viewerTitle(offline)); // the photo after the removed one, not the first
	}

	@Test
	public void photoGroupsByDayAndOpensTheDaysGrid() throws Exception {
		// forest.jpg is dated to a fixed past day so that it lands in a day apart from sunset.jpg.
		// setLastModified returns false on failure.
		assertTrue(new File(harness.device.root(), "HDD/forest.jpg").setLastModified(new SimpleDateFormat("yyyy/MM/dd HH:mm").parse("2020/05/04 12:00").getTime()));
		// A second photo that day, with a non-ASCII name, and its thumbnails as the device keeps them.
		for (String copy : new String[] {"HDD/b\u00e4ume.jpg", "HDD/.thumbnail/b\u00e4ume.jpg", "HDD/.thumbnail/b\u00e4ume.large.jpg"})
			Files.copy(new File(harness.device.root(), "HDD/forest.jpg").toPath(), new File(harness.device.root(), copy).toPath(), StandardCopyOption.COPY_ATTRIBUTES);
		MainActivity main = Harness.login("alice@example.com", "alice123");
		openRow(main, R.id.tr_slide_menu_photo);
		assertTrue(content(main) instanceof PhotoFragment);
		Harness.waitFor(() -> Harness.screen(main).contains("2020/05/04"));
		String today = new SimpleDateFormat("yyyy/MM/dd").format(new File(harness.device.root(), "HDD/sunset.jpg").lastModified());
		String shown = Harness.screen(main);
		// sunset.jpg's day must appear before 2020/05/04. The screen text is the message printed
		// if the check fails.
		assertTrue(shown, shown.indexOf(today) >= 0 && shown.indexOf(today) < shown.indexOf("2020/05/04"));
		ListView days = main.findViewById(R.id.lv_main_file);
		// Row 1 is taken to be the 2020/05/04 day, the second on screen.
		days.performItemClick(days.getChildAt(1), 1, 1);
		PhotoGridActivity grid = Harness.follow(main);
		assertTrue(Harness.screen(grid).contains("2020/05/04"));
		GridView photos = grid.findViewById(R.id.gv_photo);
		assertEquals(2, photos.getAdapter().getCount());
		for (int i = 0; i < 2; i++) {
			ImageView thumbnail = photos.getChildAt(i).findViewById(R.id.iv_grid_photo_item);
			Harness.waitFor(() -> ((BitmapDrawable) thumbnail.getDrawable()).getBitmap().getWidth() == 64); // the photo's 64x48 thumbnail, not the 48x48 icon
		}
		tapItem(photos, "forest.jpg");
		ImageViewerActivity viewer = Harness.follow(grid);
		tap(viewer.findViewById(R.id.vp_image_viewer));
		assertEquals("forest.jpg", viewerTitle(viewer));
		// The viewer gets the large thumbnails rather than the originals. The non-ASCII name is
		// sent UTF-8 percent-encoded, with ä as %C3%A4.
		String[] urls = viewer.getIntent().getStringArrayExtra("ImageUrlsArray");
		assertTrue(urls[viewer.getIntent().getIntExtra("StartIndex", -1)].endsWith("/HDD/.thumbnail/forest.large.jpg"));
		assertTrue(Arrays.toString(urls), Arrays.asList(urls).stream().anyMatch(url -> url.endsWith("/HDD/.thumbnail/b%C3%A4ume.large.jpg")));
	}

	@Test
	public void settingsShowHiddenFilesAndOpenFilesInGrid() {
		MainActivity main = Harness.login("alice@example.com", "alice123");
		openRow(main, R.id.tr_slide_menu_settings);
		assertTrue(Harness.screen(main).contains(main.getString(R.string.setting_show_hidden_file)));
		((CheckBox) main.findViewById(R.id.cb_setting_hidden_file)).performClick();
		openRow(main, R.id.tr_slide_menu_file);
		Harness.waitFor(() -> Harness.screen(main).contains("sunset.jpg"));
		assertTrue(Harness.screen(main).contains(".thumbnail"));
		assertEquals(View.VISIBLE, main.findViewById(R.id.lv_main_file).getVisibility());

		openRow(main, R.id.tr_slide_menu_settings);
		((CheckBox) main.findViewById(R.id.cb_setting_grid_view)).performClick();
		openRow(main, R.id.tr_slide_menu_file);
		Harness.waitFor(() -> Harness.screen(main).contains("sunset.jpg"));
		assertEquals(View.VISIBLE, main.findViewById(R.id.gv_main).getVisibility());
		assertTrue(Harness.screen(main).contains(".thumbnail"));
		assertEquals(View.GONE, main.findViewById(R.id.lv_main_file).getVisibility());
	}

	@Test
	public void sideMenuRowsOpenTheirScreensAndFollowTheLoginMode() {
		MainActivity main = Harness.login("alice@example.com", "alice123");
		SlidingMenu menu = menuOf(main);
		// Each pair is a side-menu row and the fragment class its tap must put in frame_main. The
		// share and link rows both give ShareFragment. Files comes last, so the loop ends back on
		// it.
		Object[][] rows = {{R.id.tr_slide_menu_updates, RecentFragment.class}, {R.id.tr_slide_menu_photo, PhotoFragment.class},
				{R.id.tr_slide_menu_share, ShareFragment.class}, {R.id.tr_slide_menu_link, ShareFragment.class},
				{R.id.tr_slide_menu_offline, OfflineFragment.class}, {R.id.tr_slide_menu_notice, NotifcationFragment.class},
				{R.id.tr_slide_menu_settings, SettingFragment.class}, {R.id.tr_slide_menu_file, FileFragment.class}};
		for (Object[] row : rows) {
			// The menu is opened before each tap, and the tap must close it again.
			menu.showMenu();
			openRow(main, (Integer) row[0]);
			assertTrue(row[1] + "", ((Class<?>) row[1]).isInstance(content(main)));
			assertFalse(menu.isMenuShowing());
		}
		menu.showMenu();
		openRow(main, R.id.tr_slide_menu_notice);
		assertTrue(Harness.screen(main).contains(main.getString(R.string.no_notification)));
		// The notification screen's own button opens the side menu.
		main.findViewById(R.id.iv_notification_show_slide_menu).performClick();
		assertTrue(menu.isMenuShowing());
	}

	@Test
	public void sideMenuWithoutDeviceHidesTheDeviceRows() {
		// bob has no device, so the rows that need one are GONE and the account rows stay visible.
		MainActivity main = Harness.login("bob@example.com", "bob123");
		for (int id : new int[] {R.id.tr_slide_menu_updates, R.id.tr_slide_menu_file, R.id.tr_slide_menu_photo})
			assertEquals(View.GONE, main.findViewById(id).getVisibility());
		for (int id : new int[] {R.id.tr_slide_menu_share, R.id.tr_slide_menu_link, R.id.tr_slide_menu_offline, R.id.tr_slide_menu_notice, R.id.tr_slide_menu_settings})
			assertEquals(View.VISIBLE, main.findViewById(id).getVisibility());
	}

	@Test
	public void backAtTopAsksAndLogsOut() {
		MainActivity main = Harness.login("alice@example.com", "alice123");
		Harness.waitFor(() -> Harness.screen(main).contains("sunset.jpg"));
		GlobalData g = (GlobalData) main.getApplication();
		// A buffer-size call on tunnel 0 returns 0 while the user is logged in. After logout the
		// same call must return a negative value.
		assertEquals(0, g.m_commApis.P2PTunnel_SetBufSize(0, 1024));
		// A full back press, down and up, must only bring up the confirmation, not finish the
		// activity.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertFalse(main.isFinishing());
		((AlertDialog) Harness.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Harness.idle();
		assertTrue(main.isFinishing());
		// The Account entry is set to an empty string, not removed; if it were removed, the null
		// default would be returned instead.
		assertEquals("", main.getSharedPreferences("GalrivioCloudPref", Context.MODE_PRIVATE).getString("Account", null));
		assertTrue(g.m_commApis.P2PTunnel_SetBufSize(0, 1024) < 0);
	}
}
