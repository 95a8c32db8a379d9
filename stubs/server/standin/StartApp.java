/*
 * The app's start here (no stand-in of an outside part): starts the device and cloud stand-ins, then LoginActivity
 * under Robolectric, prints the visible screen and writes target/screen-login.png. With -Dlogin=EMAIL:PASSWORD it
 * then types them in, taps login, and shows the main screen the same way (target/screen-main.png).
 * Run: mvn -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false [-Dlogin=alice@example.com:alice123]
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.galrivio.apacercloud.LoginActivity;
import com.galrivio.apacercloud.R;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class StartApp {
	@Test
	public void start() throws Exception {
		Harness harness = new Harness().start();
		try {
			Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
			show("login", activity);
			String login = System.getProperty("login");
			if (login != null && !login.isEmpty()) {
				activity = Harness.typeLogin(login.substring(0, login.indexOf(':')), login.substring(login.indexOf(':') + 1));
				Activity shown = activity;
				Harness.waitFor(() -> shadowOf(shown).peekNextStartedActivity() != null || Harness.dialog() != null && !Harness.screen(shown).contains(shown.getString(R.string.veritying)));
				if (shadowOf(activity).peekNextStartedActivity() != null) {
					Activity main = Harness.follow(activity);
					Thread.sleep(1500);
					Harness.idle();
					show("main", main);
				} else {
					show("login", activity);
				}
			}
		} finally {
			harness.stop();
		}
	}

	private static void show(String name, Activity activity) throws Exception {
		System.out.println("=== " + activity.getClass().getSimpleName() + " ===");
		System.out.print(Harness.screen(activity));
		File png = new File("target/screen-" + name + ".png");
		Harness.screenshot(activity, png);
		System.out.println("=== screenshot: " + png.getPath() + " ===");
	}
}
