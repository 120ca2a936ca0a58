/*
 * Brings up MainActivity through AppTestBase's sign-in against a seeded stub server and checks its
 * tabs and lists. It also covers the distance filter in updateUsers, the toast when location is
 * off, and location updates reposting the user until the screen is destroyed. The menu, row taps
 * and push subscription are checked too. Users posted in seedPlayers get ids before the signed-in
 * user, which the match seed relies on.
 */
package br.com.gartetor.goplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.support.design.widget.TabLayout;
import android.widget.ListView;

import br.com.gartetor.goplay.model.People;

import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.google.gson.Gson;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.util.Map;

public class MainActivityTest extends AppTestBase {

	private void seedPlayers() throws Exception {
		// Ids 1 and 2; the signed-in user becomes 3. Far is ~50 km north, Near ~5 km.
		request("users", "facebook_uid=501&name=Far&gender=1&latitude=-23.1&longitude=-46.63");
		request("users", "facebook_uid=502&name=Near&gender=0&latitude=-23.505&longitude=-46.63");
		// Links Far (1) with the signed-in user (3), so Far shows under Matches although it is out
		// of range.
		request("matches", "user_id_a=1&user_id_b=3");
	}

	@Test
	public void tabsListNearPlayersWithinDistAndMatches() throws Exception {
		seedPlayers();
		MainActivity main = signInToMain(-23.55, -46.63);
		// Matches load after the users, so the test waits for them.
		idleUntil(() -> app.matches.size() == 1);
		TabLayout tabs = main.findViewById(R.id.tabs);
		assertEquals(2, tabs.getTabCount());
		assertEquals("Players", tabs.getTabAt(0).getText());
		assertEquals("Matches", tabs.getTabAt(1).getText());
		// Only Near, about 5 km from -23.55, passes the default limit; Far, about 50 km away, is
		// dropped.
		assertEquals(1, app.usersAdapter.getCount());
		assertEquals("Near", app.usersAdapter.getItem(0).getName());
		assertEquals("Far", app.matchesAdapter.getItem(0).getName());
		ListView players = main.findViewById(android.R.id.list);
		assertEquals(app.usersAdapter, players.getAdapter());
	}

	@Test
	public void updateUsersKeepsOnlyPlayersWithinDist() {
		// Setting the location directly tests the filter without a sign-in.
		app.location = new Location("test");
		app.location.setLatitude(-23.55);
		app.location.setLongitude(-46.63);
		// Gson's lenient reading accepts the unquoted names and single quotes.
		app.users = new Gson().fromJson("[{name:'a',latitude:-23.505,longitude:-46.63},"
				+ "{name:'b',latitude:-23.1,longitude:-46.63},{name:'c'}]", People.class);
		app.updateUsers();
		// With dist unset only a (~5 km) stays; b (~50 km) and c, which has no position, are
		// dropped.
		assertEquals(1, app.users.size());
		assertEquals("a", app.users.get(0).getName());
		// A limit of 60 admits b at about 50 km, so both remain.
		android.preference.PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("dist", 60).commit();
		app.users = new Gson().fromJson("[{name:'a',latitude:-23.505,longitude:-46.63},"
				+ "{name:'b',latitude:-23.1,longitude:-46.63}]", People.class);
		app.updateUsers();
		assertEquals(2, app.users.size());
	}

	@Test
	public void locationOffToastsAndRequestsNoList() {
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// With both providers off, the app has no location.
		shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
		Session.openActiveSession(user());
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Waits for the user profile to load before following the splash to the main screen.
		idleUntil(() -> app.userProfile != null);
		Robolectric.buildActivity(MainActivity.class, shadowOf(splash).getNextStartedActivity()).setup();
		idleFor(500);
		assertEquals("Ative o serviço de localização.", ShadowToast.getTextOfLatestToast());
		// Without a location no matches list is requested.
		assertTrue(server.received("users/list/1/matches").isEmpty());
	}

	@Test
	public void locationUpdateRepostsTheUserUntilTheScreenIsGone() {
		// A user who shares no gender is sent as "0", at sign-in and on each update.
		signInToMain(-23.55, -46.63, new GraphUser("1001", "Ana Souza", null, "03/25/1990"));
		Location moved = new Location(LocationManager.NETWORK_PROVIDER);
		moved.setLatitude(-22.9);
		moved.setLongitude(-43.2);
		LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// The simulated fix reaches the screen's listener, which posts the user again with the new
		// position.
		shadowOf(lm).simulateLocation(moved);
		assertTrue(idleUntil(() -> server.received("users").size() == 2));
		Map<String, String> form = server.received("users").get(1);
		assertEquals("-22.9", form.get("latitude"));
		assertEquals("-43.2", form.get("longitude"));
		assertEquals("1001", form.get("facebook_uid"));
		assertEquals("0", form.get("gender"));
		assertEquals("0", server.received("users").get(0).get("gender"));
		// Destroying the screen must unregister it, leaving no listener behind.
		mainScreen.pause().stop().destroy();
		assertTrue(shadowOf(lm).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void menuOpensOwnProfileAndATapOpensThePlayer() throws Exception {
		seedPlayers();
		MainActivity main = signInToMain(-23.55, -46.63);
		shadowOf(main).clickMenuItem(R.id.action_settings);
		assertEquals(ProfileActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		// Settings opens the user's own profile with forEdit set.
		assertTrue(app.forEdit);
		// Row 0 is Near; tapping it stores the player and opens PlayerProfileActivity.
		app.usersAdapter.getView(0, null, null).performClick();
		assertEquals(PlayerProfileActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
		assertEquals("Near", app.playerProfile.getName());
	}

	@Test
	public void pushRegistrationSubscribesWithTheUserTag() throws Exception {
		signInToMain(-23.55, -46.63);
		Map<String, String> device = server.received("subscribe").get(0);
		// No players are seeded here, so the signed-in user gets id 1, sent as the goplay_userid
		// tag.
		assertEquals("1", device.get("tags[goplay_userid]"));
		assertEquals("false", device.get("optout"));
		assertEquals("YOUR_API_KEY", device.get("apikey"));
		// alias and deviceGCMID are private static fields, read by reflection; the alias is what
		// the stub server answers.
		Field alias = MainActivity.class.getDeclaredField("alias");
		Field regId = MainActivity.class.getDeclaredField("deviceGCMID");
		alias.setAccessible(true);
		regId.setAccessible(true);
		assertEquals("goplay-1", alias.get(null));
		assertNotNull(device.get("regId"));
		// The stored registration id is the one that was posted.
		assertEquals(device.get("regId"), regId.get(null));
	}
}
