/*
 * Tests the profile screen opened by tapping another player in the main list. openPlayer posts a
 * player, Bruno, to the stub server with the extra form fields a test passes in. It then signs in
 * to the main screen, taps the first row of the users list and returns the PlayerProfileActivity
 * that the tap starts. The tests check the shown fields and images, how the shared app.sports list
 * is marked as profiles change, the call intent built from the phone number, and the invite sent
 * to the matches endpoint.
 */
package br.com.gartetor.goplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;

public class PlayerProfileActivityTest extends AppTestBase {

	private MainActivity main;

	private PlayerProfileActivity openPlayer(String fields) throws Exception {
		// Bruno's latitude of -23.505 is 0.045° north of the -23.55 given to signInToMain, at the
		// same longitude, which is about 5 km, so the stub's near() can list him.
		request("users", "facebook_uid=502&name=Bruno&gender=1&birth_date=1988-7-4&latitude=-23.505&longitude=-46.63" + fields);
		main = signInToMain(-23.55, -46.63);
		// Row 0 is Bruno, as he is the only stored user other than the signed-in one, and near()
		// leaves out the asking user's own id.
		app.usersAdapter.getView(0, null, null).performClick();
		return follow(main, PlayerProfileActivity.class);
	}

	private static String image() throws Exception {
		File file = new File(System.getProperty("java.io.tmpdir"), "goplay-photo.png");
		Bitmap bitmap = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(0xFF3366CC);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return "file://" + file.getAbsolutePath();
	}

	@Test
	public void showsThePlayerWithCoverAndPhoto() throws Exception {
		String image = image();
		// availables[31] is the shift that the shift31 box shows.
		PlayerProfileActivity player = openPlayer("&skill_level=5&availables[31]=31&cover=" + image + "&profile_photo=" + image);
		assertEquals("Bruno", ((TextView) player.findViewById(R.id.txtName)).getText().toString());
		// The stub server works out the age from birth_date against today, so only its two-digit,
		// 3x form is pinned.
		assertTrue(((TextView) player.findViewById(R.id.txtAge)).getText().toString().matches("3\\d"));
		// Levels past 3 show as 2 on another player's profile.
		assertTrue(((CheckBox) player.findViewById(R.id.skill2)).isChecked());
		assertFalse(((CheckBox) player.findViewById(R.id.skill3)).isChecked());
		assertEquals(2, player.getSkill());
		assertTrue(((CheckBox) player.findViewById(R.id.shift31)).isChecked());
		ImageView gender = player.findViewById(R.id.imageGender);
		// gender=1 shows the man icon, while the gender=0 profile in ProfileActivityTest shows the
		// woman icon.
		assertEquals(R.drawable.manprofile, shadowOf(gender.getDrawable()).getCreatedFromResId());
		ImageView cover = player.findViewById(R.id.imageCover);
		ImageView photo = player.findViewById(R.id.imageProfile);
		// Both images load asynchronously, so the test waits for both drawables before reading the
		// photo's size.
		assertTrue(idleUntil(() -> cover.getDrawable() != null && photo.getDrawable() != null));
		// The circle grows the photo by its 6 px border.
		assertEquals(46, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
	}

	@Test
	public void eachProfileShowsOnlyItsOwnSports() throws Exception {
		// Ana is posted first, so the stub gives her id 1 and Bruno id 2. Her sport 2 must be
		// cleared again when Bruno's sport 4 is shown.
		request("users", "facebook_uid=1001&name=Ana&gender=0&skill_level=3&sports[2]=2");
		openPlayer("&skill_level=3&sports[4]=4");
		idleUntil(() -> !app.sports.isEmpty());
		// The same app.sports list is re-marked for each profile: index 3 stands for Bruno's
		// sports[4] and index 1 for Ana's sports[2].
		assertTrue(app.sports.get(3).getChecked());
		shadowOf(main).clickMenuItem(R.id.action_settings);
		follow(main, ProfileActivity.class);
		assertTrue(app.sports.get(1).getChecked());
		assertFalse(app.sports.get(3).getChecked());
		app.usersAdapter.getView(0, null, null).performClick();
		follow(main, PlayerProfileActivity.class);
		assertTrue(app.sports.get(3).getChecked());
		assertFalse(app.sports.get(1).getChecked());
		// Three screens use the sports list, but it is fetched only once.
		assertEquals(1, server.received("sports/allJson").size());
	}

	@Test
	public void callDialsLongNumbersOnly() throws Exception {
		PlayerProfileActivity player = openPlayer("&phone=11987654321");
		player.callToPlayer(null);
		Intent call = shadowOf(player).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		// The 11-digit number is dialled with a leading 0 added.
		assertEquals("tel:011987654321", call.getDataString());
	}

	@Test
	public void shortNumberIsNotCalled() throws Exception {
		PlayerProfileActivity player = openPlayer("&phone=1234");
		// A 4-digit number starts no activity at all.
		player.callToPlayer(null);
		assertNull(shadowOf(player).getNextStartedActivity());
	}

	@Test
	public void inviteMatchesBothPlayers() throws Exception {
		PlayerProfileActivity player = openPlayer("");
		player.matchUser(null);
		assertTrue(idleUntil(() -> "Player invited!".equals(ShadowToast.getTextOfLatestToast())));
		// Bruno was posted before signing in, so he has id 1 and the signed-in user has id 2, who
		// sends the invite as user_id_a.
		assertEquals("2", server.received("matches").get(0).get("user_id_a"));
		assertEquals("1", server.received("matches").get(0).get("user_id_b"));
		// The stub's matchesOf looks at both sides of a match, so each player's list shows the
		// other.
		assertTrue(request("users/list/1/matches", null).contains("\"name\":\"Ana Souza\""));
		assertTrue(request("users/list/2/matches", null).contains("\"name\":\"Bruno\""));
	}

	@Test
	public void inviteWithServerDownAsksToRetry() throws Exception {
		PlayerProfileActivity player = openPlayer("");
		// The server stops after the profile has loaded, so only the invite request fails.
		stopServerNow();
		player.matchUser(null);
		assertTrue(idleUntil(() -> "Retry invite!".equals(ShadowToast.getTextOfLatestToast())));
	}
}
