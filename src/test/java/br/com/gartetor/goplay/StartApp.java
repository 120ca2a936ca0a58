/*
 * Runs the app by hand rather than asserting anything. It points FenvilixHttpUtils.PROXY_HOST at
 * url_base and calls AppTestBase.sign, and it opens a Facebook session only when goplay.user is
 * set. It then builds the splash and prints the text of its visible views. If the splash starts an
 * activity, MainActivity is built from that intent, idled and printed as well.
 */
package br.com.gartetor.goplay;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import br.com.fenvilix.FenvilixHttpUtils;

import com.facebook.Session;
import com.facebook.model.GraphUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app from its launcher, SplashActivity, under Robolectric against the stub server
 * that is already running on url_base. With -Dgoplay.user=id,name,gender,MM/dd/yyyy that user's
 * Facebook login is accepted, and the app is followed to its main screen. It prints each screen.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() {
		FenvilixHttpUtils.PROXY_HOST = RuntimeEnvironment.getApplication().getString(R.string.url_base);
		AppTestBase.sign(RuntimeEnvironment.getApplication());
		String user = System.getProperty("goplay.user");
		if (user != null) {
			// The value is split on commas and needs four fields, so a name that contains a comma
			// or a value with fewer parts breaks here.
			String[] u = user.split(",");
			Session.openActiveSession(new GraphUser(u[0], u[1], u[2], u[3]));
		}
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		print(splash);
		Intent[] next = new Intent[1];
		// Robolectric only records the intent and does not launch it, so MainActivity is built
		// from the intent the splash sent.
		if (user != null && AppTestBase.idleUntil(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null)) {
			Activity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
			// This gives main's background work time to run before its screen is printed.
			AppTestBase.idleFor(3000);
			print(main);
		}
	}

	private static void print(Activity activity) {
		System.out.println("== " + activity.getClass().getSimpleName());
		print(activity.getWindow().getDecorView(), "");
	}

	/**
	 * A view that is not visible is skipped with all of its children, and each level down indents
	 * the output by two more spaces.
	 */
	private static void print(View view, String indent) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i), indent + "  ");
			}
		}
	}
}
