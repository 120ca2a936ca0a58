/*
 * Gives each test a fresh stub server, the SDK aimed at it, no Facebook session and a signed
 * package, and stops the server afterwards. Helpers pump the main looper with real pauses so
 * server and network threads can answer. Others fake a location fix, post forms as another client
 * would, and follow started activities. signInToMain signs a user in through SplashActivity to
 * MainActivity.
 */
package br.com.gartetor.goplay;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.preference.PreferenceManager;

import br.com.fenvilix.FenvilixHttpUtils;

import com.facebook.Session;
import com.facebook.model.GraphUser;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import stub.ApiServer;

/** Runs the app under Robolectric against the stub API server on url_base's port. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	protected GoPlayApplication app;
	protected ApiServer server;
	protected String base;
	/**
	 * Set only by signInToMain, so tests that bring up MainActivity themselves leave it null.
	 */
	protected ActivityController<MainActivity> mainScreen;

	@Before
	public void startServer() throws Exception {
		app = (GoPlayApplication) RuntimeEnvironment.getApplication();
		base = app.getString(R.string.url_base);
		server = new ApiServer(new URL(base).getPort());
		// PROXY_HOST is static, so it is set before each test to send SDK requests to this server.
		FenvilixHttpUtils.PROXY_HOST = base;
		// The active session is static too; clearing it keeps a sign-in from an earlier test out
		// of this one.
		Session.setActiveSession(null);
		sign(app);
	}

	/** Gives the installed package its signing certificate, as a device does. */
	static void sign(Context context) {
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
				new Signature[] {new Signature("0102")};
	}

	@After
	public void stopServer() {
		// Null after stopServerNow unless the test started another server.
		if (server != null) {
			server.stop();
		}
	}

	protected void stopServerNow() {
		server.stop();
		// Clearing the field keeps stopServer from stopping the same server a second time.
		server = null;
	}

	/** Advances the main looper until the condition holds (Volley, AsyncTask and Picasso answer there). */
	protected static boolean idleUntil(BooleanSupplier done) {
		// Up to 200 rounds of 50 ms, about 10 s of looper time; false means the condition never
		// held.
		for (int i = 0; i < 200; i++) {
			if (done.getAsBoolean()) {
				return true;
			}
			idleFor(50);
		}
		return false;
	}

	protected static void idleFor(int millis) {
		// One round per 50 ms, so 300 gives 6 rounds and anything under 50 gives none. The 10 ms
		// sleep lets background threads reply between rounds.
		for (int i = 0; i < millis / 50; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				return;
			}
		}
	}

	protected static void setLocation(double lat, double lng) {
		Location location = new Location(LocationManager.NETWORK_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.LOCATION_SERVICE);
		// Enabling the network provider lets code that lists enabled providers find the fix.
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
	}

	/** Asks the server as another player's app would: a POST of the form, or a GET when it is null. */
	protected String request(String path, String form) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
		if (form != null) {
			// Asking for output turns the connection into a POST of the form.
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(form.getBytes(StandardCharsets.UTF_8));
			}
		}
		// getInputStream sends the request and throws on an error status, so a failed seed fails
		// the test.
		return new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
	}

	/** Follows the last screen's start of the given activity, as the system would. */
	protected static <T extends Activity> T follow(Activity from, Class<T> type) {
		// Takes the latest started intent off the queue; the assertion fails when it targets
		// another class.
		Intent intent = shadowOf(from).getNextStartedActivity();
		assertEquals(type.getName(), intent.getComponent().getClassName());
		T next = Robolectric.buildActivity(type, intent).setup().get();
		// A short idle lets the new screen's first requests answer.
		idleFor(300);
		return next;
	}

	protected static GraphUser user() {
		// Default user with uid 1001, the facebook_uid the tests expect in posted forms.
		return new GraphUser("1001", "Ana Souza", "female", "03/25/1990");
	}

	/** Starts the launcher signed in and follows it to the main screen. */
	protected MainActivity signInToMain(double lat, double lng) {
		return signInToMain(lat, lng, user());
	}

	protected MainActivity signInToMain(double lat, double lng, GraphUser user) {
		// Location and session are set before the splash is built, so its setup finds both.
		setLocation(lat, lng);
		Session.openActiveSession(user);
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		Intent[] next = new Intent[1];
		// The splash starts the next screen asynchronously; the array lets the lambda hand the
		// intent out.
		idleUntil(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
		mainScreen = Robolectric.buildActivity(MainActivity.class, next[0]).setup();
		// Waits until the main screen has its players adapter and has posted its push
		// subscription.
		idleUntil(() -> app.usersAdapter != null && !server.received("subscribe").isEmpty());
		idleFor(300);
		return mainScreen.get();
	}

	protected static int dist() {
		// 0 when no distance was ever stored.
		return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).getInt("dist", 0);
	}
}
