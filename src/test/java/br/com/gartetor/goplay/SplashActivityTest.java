/*
 * Tests the launcher screen's sign-in against the stub Facebook Session and the stub server. A
 * test either opens a session for the user at once, sets a session that is only started, or opens
 * none. It then builds SplashActivity and checks which of the login button or the progress shows,
 * whether MainActivity is started, what was posted to users, and the saved "loged" and "dist"
 * preferences.
 */
package br.com.gartetor.goplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;

import com.facebook.Session;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

public class SplashActivityTest extends AppTestBase {

	/**
	 * Polls until the splash starts an activity and returns that intent. The one-slot array lets
	 * the lambda hand the intent out.
	 */
	private Intent mainOpened(Activity splash) {
		Intent[] next = new Intent[1];
		idleUntil(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null);
		return next[0];
	}

	@Test
	public void signedOutShowsTheLoginButton() {
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertEquals(View.VISIBLE, splash.findViewById(R.id.btnfacebook).getVisibility());
		assertEquals(View.INVISIBLE, splash.findViewById(R.id.progress).getVisibility());
	}

	@Test
	public void firstSignInRegistersTheUserAndOpensMain() {
		Session.openActiveSession(user());
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertEquals(MainActivity.class.getName(), mainOpened(splash).getComponent().getClassName());
		Map<String, String> form = server.received("users").get(0);
		assertEquals("1001", form.get("facebook_uid"));
		assertEquals("Ana Souza", form.get("name"));
		assertEquals("0", form.get("gender"));
		// The birthday goes in the server's unpadded yyyy-M-d form, which the stub's person()
		// parses to give an age.
		assertEquals("1990-3-25", form.get("birth_date"));
		assertEquals("Ana Souza", app.userProfile.getName());
		// "loged" marks a finished sign-in; the next test presets it to take the path of a
		// returning user.
		assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("loged", false));
		// A first sign-in saves the default distance of 10.
		assertEquals(10, dist());
	}

	@Test
	public void returningUserGoesThroughTheCoverFirst() {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("loged", true).putInt("dist", 30).commit();
		Session.openActiveSession(user());
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Graph can't be reached here: the cover call fails and registration goes on.
		assertEquals(MainActivity.class.getName(), mainOpened(splash).getComponent().getClassName());
		// Only the sign-in's own post reached users, and the preset distance of 30 is kept rather
		// than reset to 10.
		assertEquals(1, server.received("users").size());
		assertEquals(30, dist());
	}

	@Test
	public void loginFinishingThroughActivityResultOpensMain() {
		// The session is set but not opened, so the splash first shows the login button.
		Session.setActiveSession(new Session(user()));
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertEquals(View.VISIBLE, splash.findViewById(R.id.btnfacebook).getVisibility());
		// The stub Session opens on RESULT_OK whatever the request code, which lets sign-in go on
		// to MainActivity.
		splash.onActivityResult(64206, Activity.RESULT_OK, new Intent());
		assertEquals(View.VISIBLE, splash.findViewById(R.id.progress).getVisibility());
		assertEquals(MainActivity.class.getName(), mainOpened(splash).getComponent().getClassName());
		assertEquals("1001", app.user.getId());
	}

	@Test
	public void failedSignInShowsTheLoginAgain() {
		// Facebook answers no user.
		Session.openActiveSession(null);
		Activity noUser = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertTrue(idleUntil(() -> noUser.findViewById(R.id.btnfacebook).getVisibility() == View.VISIBLE));
		assertEquals(View.INVISIBLE, noUser.findViewById(R.id.progress).getVisibility());
		// The server is down: the splash stays, with the login in place of the progress.
		stopServerNow();
		Session.openActiveSession(user());
		Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		assertTrue(idleUntil(() -> splash.findViewById(R.id.btnfacebook).getVisibility() == View.VISIBLE));
		assertEquals(View.INVISIBLE, splash.findViewById(R.id.progress).getVisibility());
		// Nothing is started and no profile is stored when the users post fails.
		assertNull(shadowOf(splash).getNextStartedActivity());
		assertNull(app.userProfile);
	}
}
