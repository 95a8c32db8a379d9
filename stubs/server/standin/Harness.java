/*
 * Start harness (no stand-in of an outside part): starts the device and cloud stand-ins, points the app's web API
 * setting and the phone's Wi-Fi gateway at this machine, and drives the app under Robolectric the way a user does:
 * reads what is shown, waits for replies, follows the Activities the app starts. StartApp and the tests use it.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.TextView;

import com.galrivio.apacercloud.GlobalData;
import com.galrivio.apacercloud.LoginActivity;
import com.galrivio.apacercloud.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

public class Harness {
	public static final int CLOUD_PORT = 18090;

	public DeviceStandIn device;
	public CloudStandIn cloud;

	/** Starts both stand-ins and points the app at them; call before the first Activity starts. */
	public Harness start() throws IOException {
		device = DeviceStandIn.start();
		cloud = CloudStandIn.start(CLOUD_PORT);
		GlobalData g = (GlobalData) RuntimeEnvironment.getApplication();
		g.mIPAddress = cloud.baseUrl();
		// The phone has joined the device's own Wi-Fi: its gateway is the device (here, this machine).
		DhcpInfo dhcp = new DhcpInfo();
		dhcp.gateway = 0x0100007f;
		WifiManager wifi = (WifiManager) g.getSystemService(Context.WIFI_SERVICE);
		shadowOf(wifi).setDhcpInfo(dhcp);
		// The phone's shared storage is mounted (Robolectric's default is not): files go to its temp folder.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		return this;
	}

	public void stop() {
		if (device != null) device.stop();
		if (cloud != null) cloud.stop();
	}

	/** Runs what is due on the UI thread. */
	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Runs the UI thread until the condition holds (replies arrive on other threads), at most 15 s. */
	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			idle();
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** Waits for the Activity that {@code from} starts and brings it up as the system would. */
	@SuppressWarnings("unchecked")
	public static <T extends Activity> T follow(Activity from) {
		final Intent[] next = new Intent[1];
		waitFor(() -> (next[0] = shadowOf(from).getNextStartedActivity()) != null);
		try {
			Class<T> cls = (Class<T>) Class.forName(next[0].getComponent().getClassName());
			return Robolectric.buildActivity(cls, next[0]).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	/** Opens LoginActivity, takes the tour's login button (first run only), types the account in and taps login. */
	public static LoginActivity typeLogin(String email, String password) {
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
		View tour = login.findViewById(R.id.btn_page_login);
		if (tour != null) tour.performClick();
		idle();
		((EditText) login.findViewById(R.id.et_login_email)).setText(email);
		((EditText) login.findViewById(R.id.et_login_password)).setText(password);
		login.findViewById(R.id.btn_login).performClick();
		return login;
	}

	/** Logs in and brings up the Activity that the login opens. */
	public static <T extends Activity> T login(String email, String password) {
		return follow(typeLogin(email, password));
	}

	/** The dialog on top, or null. */
	public static Dialog dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d != null && d.isShowing() ? d : null;
	}

	/** The root view of the window shown last (a popup menu, the search box, a dialog), or null. */
	public static View popup() {
		List<View> views = windows();
		return views.isEmpty() ? null : views.get(views.size() - 1);
	}

	/** The root views of the shown windows, the latest last. */
	private static List<View> windows() {
		return ReflectionHelpers.getField(android.view.WindowManagerGlobal.getInstance(), "mViews");
	}

	/** The texts a user sees: the shown views of the Activity, then those of the dialog on top. */
	public static String screen(Activity activity) {
		StringBuilder sb = new StringBuilder();
		texts(activity.getWindow().getDecorView(), sb);
		Dialog d = dialog();
		if (d != null) {
			sb.append("[dialog]");
			if (d.getWindow() != null) texts(d.getWindow().getDecorView(), sb);
		}
		return sb.toString();
	}

	private static void texts(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE) return;
		if (v instanceof TextView) {
			CharSequence t = ((TextView) v).getText();
			if (t.length() == 0) t = ((TextView) v).getHint();
			if (t != null && t.length() > 0) sb.append(t).append('\n');
		}
		if (v instanceof AbsListView && ((AbsListView) v).getChildCount() == 0) {
			Adapter a = ((AbsListView) v).getAdapter();
			for (int i = 0; a != null && i < a.getCount(); i++) texts(a.getView(i, null, (ViewGroup) v), sb);
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), sb);
	}

	/** The shown view described (content description) as {@code description} in the topmost window that has one, pop-ups too, or null. */
	public static View shownView(CharSequence description) {
		List<View> roots = windows();
		ArrayList<View> found = new ArrayList<>();
		for (int i = roots.size() - 1; i >= 0; i--)
			roots.get(i).findViewsWithText(found, description, View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
		for (View v : found)
			if (v.isShown()) return v;
		return null;
	}

	/** Draws the Activity's window into a PNG file. */
	public static void screenshot(Activity activity, File file) throws IOException {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}
}
