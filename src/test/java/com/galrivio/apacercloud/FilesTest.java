/*
 * Robolectric tests that drive the Files screen of MainActivity against a Harness that provides a
 * device root with an HDD folder and a cloud account. Each test first logs in through start(). It
 * then acts through list rows, the header and row popups and dialog buttons. Finally it checks
 * both the screen text and the real files under hdd. The private helpers find rows by IResource
 * name and end with Harness.idle so queued work runs before the next step. offline() swaps the
 * active NetworkInfo and returns the old one, which the tests pass back to restore it. The fixture
 * is known to hold sunset.jpg, forest.jpg, readme.txt, silence.mp3 and Documents/report.txt.
 */
package com.galrivio.apacercloud;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galrivio.apacercloud.filemanager.utils.FileUtils;
import com.galrivio.apacercloud.resource.IResource;
import com.luminous.pick.CustomGalleryActivity;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Set;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

import standin.Harness;
import standin.MediaStoreStandIn;

@RunWith(RobolectricTestRunner.class)
public class FilesTest {
	/**
	 * Created and started fresh for every test in setUp and stopped in tearDown, so files written
	 * by one test never reach the next.
	 */
	private Harness harness;
	/**
	 * Assigned only by start(), so every helper that reads main must run after it.
	 */
	private MainActivity main;
	/**
	 * The HDD folder inside the harness device root; the app lists this folder, and the assertions
	 * read it back from disk.
	 */
	private File hdd;

	@Before
	public void setUp() throws Exception {
		harness = new Harness().start();
		hdd = new File(harness.device.root(), "HDD");
	}

	@After
	public void tearDown() {
		harness.stop();
	}

	@Test
	public void browseEnterGoUpGridAndRefresh() throws IOException {
		start();
		TextView title = (TextView) main.findViewById(R.id.tv_main_title);
		ImageView left = (ImageView) main.findViewById(R.id.iv_main_show_slide_menu);
		tap(list(), "Documents");
		Harness.waitFor(() -> shown("report.txt"));
		assertEquals("Documents", title.getText().toString());
		// getCreatedFromResId shows which drawable the left icon was built from: the back button
		// inside a folder, and the slide-menu button at the root.
		assertEquals(R.drawable.actionbar_back_btn, shadowOf(left.getDrawable()).getCreatedFromResId());
		left.performClick();
		Harness.waitFor(() -> shown("sunset.jpg"));
		assertEquals(main.getString(R.string.file), title.getText().toString());
		assertEquals(R.drawable.actionbar_slidemenu_btn, shadowOf(left.getDrawable()).getCreatedFromResId());
		tap(list(), "Documents");
		Harness.waitFor(() -> shown("report.txt"));
		// The hardware back key must also go up one level, like the back icon clicked just before.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Harness.waitFor(() -> shown("sunset.jpg"));

		main.findViewById(R.id.iv_main_grid_or_list).performClick();
		GridView grid = (GridView) main.findViewById(R.id.gv_main);
		// Five entries at the root: the four fixture files plus the Documents folder.
		Harness.waitFor(() -> grid.isShown() && grid.getAdapter() != null && grid.getAdapter().getCount() == 5);
		assertFalse(list().isShown());

		// Written straight to disk behind the app's back, so it only appears after the refresh
		// entry (header item 2).
		Files.write(new File(hdd, "new.txt").toPath(), "new".getBytes());
		headerMenu(2);
		Harness.waitFor(() -> shown("new.txt"));

		// a long press in the grid offers the menu of the cell pressed; its info is about that file
		grid.showContextMenuForChild(row(grid, position(grid, "new.txt")));
		Harness.idle();
		// Item 4 of the cell's context menu is the one that opens InfoActivity, and the name shown
		// there proves it acted on the long-pressed cell.
		shadowOf((AlertDialog) Harness.dialog()).clickOnItem(4);
		InfoActivity info = Harness.follow(main);
		assertEquals("new.txt", ((TextView) info.findViewById(R.id.tv_info_name)).getText().toString());
	}

	@Test
	public void newFolderAndEmptyName() {
		start();
		headerMenu(0);
		// A name with a non-ASCII letter and spaces must reach the disk unchanged.
		input().setText("Trip ü 1");
		button(DialogInterface.BUTTON_POSITIVE);
		Harness.waitFor(() -> shown("Trip ü 1"));
		assertTrue(new File(hdd, "Trip ü 1").isDirectory());
		// Snapshot of the listing; the two refused attempts below must leave it exactly as it is.
		String[] before = hdd.list();
		// With no active network, creating the folder is refused and nothing is written.
		NetworkInfo network = offline(null);
		headerMenu(0);
		input().setText("Trip 2");
		button(DialogInterface.BUTTON_POSITIVE);
		Harness.idle();
		assertArrayEquals(before, hdd.list());
		// The network is restored before the empty-name attempt, so that refusal comes from the
		// empty name alone.
		offline(network);
		headerMenu(0);
		input().setText("");
		button(DialogInterface.BUTTON_POSITIVE);
		Harness.idle();
		assertArrayEquals(before, hdd.list());
	}

	@Test
	public void uploadPicturesVideoAndDocument() throws IOException {
		// Copies of fixture files are placed on external storage so the gallery, the video picker
		// and the file manager can reach them; assertSame later compares the uploaded bytes with
		// these copies.
		File sd = Environment.getExternalStorageDirectory();
		File scan = copy(new File(hdd, "sunset.jpg"), new File(sd, "DCIM/Documents scan.jpg"));
		File hill = copy(new File(hdd, "forest.jpg"), new File(sd, "DCIM/hill.jpg"));
		File clip = copy(new File(hdd, "readme.txt"), new File(sd, "Movies/clip.mp4"));
		File notes = copy(new File(hdd, "Documents/report.txt"), new File(sd, "Docs/notes ü.txt"));
		// Registered before start() so that uriOf can give content URIs for the copied files.
		MediaStoreStandIn media = MediaStoreStandIn.register();
		start();

		upload(0);
		IntentForResult pick = shadowOf(main).getNextStartedActivityForResult();
		CustomGalleryActivity gallery = Robolectric.buildActivity(CustomGalleryActivity.class, pick.intent).setup().get();
		// The gallery's list sits two levels below its content view; it counts 2 because only the
		// two DCIM copies are pictures.
		ListView images = (ListView) ((ViewGroup) ((ViewGroup) gallery.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		assertEquals(2, images.getCount());
		for (int i = 0; i < 2; i++) images.performItemClick(images.getAdapter().getView(i, null, images), i, i);
		// Clicks every Button in the gallery window, which confirms the two selected images; the
		// gallery's result is then handed back to main by hand.
		for (View v : views(gallery.getWindow().getDecorView())) if (v instanceof Button) v.performClick();
		shadowOf(main).receiveResult(pick.intent, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
		// A dialog with pb_load shows while the upload runs; waitFor then waits for
		// FileFragment.alert to be cleared.
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.pb_load));
		Harness.waitFor(() -> FileFragment.alert == null && shown("Documents scan.jpg") && shown("hill.jpg"));
		assertSame(scan, new File(hdd, "Documents scan.jpg"));
		assertSame(hill, new File(hdd, "hill.jpg"));

		// Offline, the picked video is not uploaded; a dialog shows instead, and its neutral
		// button dismisses it.
		NetworkInfo network = offline(null);
		upload(1);
		pick = shadowOf(main).getNextStartedActivityForResult();
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(media.uriOf(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, clip)));
		Harness.idle();
		assertFalse(new File(hdd, "clip.mp4").exists());
		button(DialogInterface.BUTTON_NEUTRAL);
		offline(network);

		upload(1);
		pick = shadowOf(main).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		assertEquals("video/*", pick.intent.getType());
		shadowOf(main).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(media.uriOf(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, clip)));
		Harness.waitFor(() -> FileFragment.alert == null && shown("clip.mp4"));
		assertSame(clip, new File(hdd, "clip.mp4"));

		upload(2);
		pick = shadowOf(main).getNextStartedActivityForResult();
		// The document picker is the app's FileManagerActivity; its adapter items are plain
		// strings, so tapText is used instead of tap.
		FileManagerActivity picker = Robolectric.buildActivity(FileManagerActivity.class, pick.intent).setup().get();
		ListView local = (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
		tapText(local, "Docs");
		tapText(local, "notes ü.txt");
		// Tapping a file ends the picker, which then carries the choice back in its result.
		assertTrue(picker.isFinishing());
		shadowOf(main).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
		Harness.waitFor(() -> FileFragment.alert == null && shown("notes ü.txt"));
		assertSame(notes, new File(hdd, "notes ü.txt"));
	}

	@Test
	public void exportToDownloads() throws IOException {
		// A name containing a percent sign, holding readme.txt's bytes, must land in Downloads
		// under exactly that name.
		Files.copy(new File(hdd, "readme.txt").toPath(), new File(hdd, "100% sure.txt").toPath());
		start();
		NetworkInfo network = offline(null);
		// The offline export writes nothing to Downloads and shows a dialog that the neutral
		// button closes.
		rowMenu("forest.jpg", R.id.iv_main_list_popup_menu_doc_export);
		assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "forest.jpg").exists());
		button(DialogInterface.BUTTON_NEUTRAL);
		offline(network);
		rowMenu("100% sure.txt", R.id.iv_main_list_popup_menu_doc_export);
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.pb_load));
		Harness.waitFor(() -> FileFragment.alert == null);
		assertSame(new File(hdd, "readme.txt"), new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "100% sure.txt"));
	}

	@Test
	public void keepOfflineAndRemove() throws IOException {
		start();
		GlobalData g = (GlobalData) main.getApplication();
		// The kept copy lives under the offline download path, then the user id, strUID and the
		// webdav path of the file.
		File kept = new File(FileUtils.getOfflineDownloadPath() + "/" + g.idUser + "/" + g.strUID + "/webdav/HDD/readme.txt");
		rowMenu("readme.txt", R.id.iv_main_list_popup_menu_star);
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.pb_load));
		Harness.waitFor(() -> FileFragment.alert == null);
		assertSame(new File(hdd, "readme.txt"), kept);
		// OfflineSet records the path of every kept file; a second tap on the star must delete the
		// file and drop its path from this set.
		Set<String> set = main.getSharedPreferences("GalrivioCloudPref", Context.MODE_PRIVATE).getStringSet("OfflineSet", null);
		assertTrue(set.contains(kept.getPath()));
		rowMenu("readme.txt", R.id.iv_main_list_popup_menu_star);
		assertFalse(kept.exists());
		set = main.getSharedPreferences("GalrivioCloudPref", Context.MODE_PRIVATE).getStringSet("OfflineSet", null);
		assertFalse(set.contains(kept.getPath()));
	}

	@Test
	public void deleteOneThenSeveralInChooseMode() {
		start();
		// Trash asks for confirmation first; the positive button deletes the file from disk.
		rowMenu("readme.txt", R.id.iv_main_list_popup_menu_trash);
		button(DialogInterface.BUTTON_POSITIVE);
		Harness.waitFor(() -> !shown("readme.txt"));
		assertFalse(new File(hdd, "readme.txt").exists());

		// In choose mode, a row tap selects the row instead of opening it, and the bottom bar with
		// delete appears.
		main.findViewById(R.id.iv_main_choose).performClick();
		tap(list(), "forest.jpg");
		tap(list(), "silence.mp3");
		assertTrue(main.findViewById(R.id.ll_main_bottom_bar).isShown());
		main.findViewById(R.id.iv_main_bottom_menu_delete).performClick();
		button(DialogInterface.BUTTON_POSITIVE);
		Harness.waitFor(() -> !shown("forest.jpg") && !shown("silence.mp3"));
		assertFalse(new File(hdd, "forest.jpg").exists());
		assertFalse(new File(hdd, "silence.mp3").exists());
		// Files that were not selected must stay on disk.
		assertTrue(new File(hdd, "sunset.jpg").exists());

		// the same in the grid
		main.findViewById(R.id.iv_main_grid_or_list).performClick();
		GridView grid = (GridView) main.findViewById(R.id.gv_main);
		// Two entries are left: sunset.jpg and the Documents folder.
		Harness.waitFor(() -> grid.isShown() && grid.getAdapter() != null && grid.getAdapter().getCount() == 2);
		// Choose mode is switched on again after changing to the grid, before a cell is tapped.
		main.findViewById(R.id.iv_main_choose).performClick();
		Harness.idle();
		tap(grid, "sunset.jpg");
		main.findViewById(R.id.iv_main_bottom_menu_delete).performClick();
		button(DialogInterface.BUTTON_POSITIVE);
		Harness.waitFor(() -> !shown("sunset.jpg"));
		assertFalse(new File(hdd, "sunset.jpg").exists());
		// Only the chosen cell is deleted; the folder beside it stays.
		assertTrue(new File(hdd, "Documents").exists());
	}

	@Test
	public void chooseFileBelowManyFolders() throws IOException {
		// Twelve folders (F10 to F21) plus one file make the list longer than the screen, so
		// scrolling reuses row views.
		for (int i = 10; i < 22; i++) new File(hdd, "Documents/F" + i).mkdir();
		copy(new File(hdd, "silence.mp3"), new File(hdd, "Documents/song.mp3"));
		start();
		tap(list(), "Documents");
		Harness.waitFor(() -> shown("F10"));
		main.findViewById(R.id.iv_main_choose).performClick();
		Harness.idle();
		// Forty steps of a tenth of the list height scroll about four screen heights, far enough
		// to bring the file's row into view.
		for (int i = 0; i < 40; i++) list().scrollListBy(list().getHeight() / 10);
		Harness.idle();
		// the file's row may be one that showed a folder before the scroll: its box takes a tap
		View song = list().getChildAt(position(list(), "song.mp3") - list().getFirstVisiblePosition());
		// The row's ViewHolder checkbox must be enabled for a file row.
		assertTrue(((FileListAdapter.ViewHolder) song.getTag()).check.isEnabled());
	}

	// ---- driving the Files screen ----

	/** Logs in, waits for the HDD listing and closes the side menu (a tap on the content strip beside it). */
	private void start() {
		main = Harness.login("alice@example.com", "alice123");
		Harness.waitFor(() -> shown("sunset.jpg"));
		View decor = main.getWindow().getDecorView();
		// A down and an up event 5 pixels from the right edge at half the height of the window.
		for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP})
			decor.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, decor.getWidth() - 5, decor.getHeight() / 2, 0));
		Harness.idle();
		assertFalse(shown("Notifications"));
	}

	/** Sets the phone's active network (null: none) and returns the one it had. */
	private NetworkInfo offline(NetworkInfo network) {
		ConnectivityManager cm = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Read before it is overwritten, so the caller can pass it back later to restore the
		// network.
		NetworkInfo had = cm.getActiveNetworkInfo();
		shadowOf(cm).setActiveNetworkInfo(network);
		return had;
	}

	private boolean shown(String text) {
		return Harness.screen(main).contains(text);
	}

	private ListView list() {
		return (ListView) main.findViewById(R.id.lv_main_file);
	}

	private static View row(AdapterView<?> v, int pos) {
		// getChildAt returns null for a position that is not laid out; in that case a detached
		// view is built from the adapter, so performItemClick always gets a view.
		View child = v.getChildAt(pos - v.getFirstVisiblePosition());
		return child != null ? child : v.getAdapter().getView(pos, null, v);
	}

	/**
	 * Searches in adapter order and returns the first row whose IResource name matches; the cast
	 * requires every adapter item to be an IResource.
	 */
	private static int position(AdapterView<?> v, String name) {
		for (int i = 0; i < v.getAdapter().getCount(); i++)
			if (name.equals(((IResource) v.getAdapter().getItem(i)).getName())) return i;
		// A missing name fails the test here instead of clicking a wrong row.
		throw new AssertionError("no row " + name);
	}

	private static void tap(AdapterView<?> v, String name) {
		int i = position(v, name);
		// The position is passed as the id as well.
		v.performItemClick(row(v, i), i, i);
		Harness.idle();
	}

	/**
	 * Compares adapter items to the text with equals, for adapters whose items are strings; unlike
	 * tap, it does not idle afterwards.
	 */
	private static void tapText(AdapterView<?> v, String text) {
		for (int i = 0; i < v.getAdapter().getCount(); i++)
			if (text.equals(v.getAdapter().getItem(i))) {
				v.performItemClick(row(v, i), i, i);
				return;
			}
		throw new AssertionError("no row " + text);
	}

	private static View popup() {
		// The latest popup window opened anywhere in the application, so it must be read right
		// after the click that opened it.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	/** Header drop-down: 0 new folder, 1 upload, 2 refresh. */
	private void headerMenu(int item) {
		main.findViewById(R.id.iv_main_show_popup_menu).performClick();
		// The header popup's content is a GridView of entries.
		GridView menu = (GridView) popup();
		menu.performItemClick(row(menu, item), item, item);
		Harness.idle();
	}

	/** Upload type dialog: 0 picture, 1 video, 2 document. */
	private void upload(int type) {
		headerMenu(1);
		shadowOf((AlertDialog) Harness.dialog()).clickOnItem(type);
		Harness.idle();
	}

	private void rowMenu(String name, int button) {
		ListView list = list();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (name.equals(((IResource) list.getAdapter().getItem(i)).getName()))
				((FileListAdapter.ViewHolder) row(list, i).getTag()).showMenu.performClick();
		popup().findViewById(button).performClick();
		Harness.idle();
	}

	private static EditText input() {
		// Returns the first EditText found depth-first in the current dialog's window.
		for (View v : views(Harness.dialog().getWindow().getDecorView()))
			if (v instanceof EditText) return (EditText) v;
		throw new AssertionError("no input");
	}

	private static void button(int which) {
		((AlertDialog) Harness.dialog()).getButton(which).performClick();
		Harness.idle();
	}

	/**
	 * Collects the view and all its descendants in pre-order, recursing into every ViewGroup.
	 */
	private static java.util.List<View> views(View v) {
		java.util.List<View> all = new java.util.ArrayList<>();
		all.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) all.addAll(views(((ViewGroup) v).getChildAt(i)));
		return all;
	}

	private static File copy(File from, File to) throws IOException {
		// Parent folders are created first; Files.copy throws if the target already exists.
		to.getParentFile().mkdirs();
		Files.copy(from.toPath(), to.toPath());
		return to;
	}

	/**
	 * Compares file contents byte by byte, not paths; it takes the name of the JUnit assertion
	 * that is not imported here.
	 */
	private static void assertSame(File expected, File actual) throws IOException {
		assertArrayEquals(Files.readAllBytes(expected.toPath()), Files.readAllBytes(actual.toPath()));
	}
}
