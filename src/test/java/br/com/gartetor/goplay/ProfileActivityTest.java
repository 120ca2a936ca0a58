/*
 * Tests the signed-in user's own profile editor, which is opened from the main screen's settings
 * menu. Before each test, Ana's profile is stored on the stub server with skill 4, a phone, shifts
 * 23 and 35 and sport 2. The user then signs in, opens settings and waits for the sports list. The
 * tests check that the form shows the stored values, that touches, typing and the distance bar
 * change it, that saving posts the whole form and closes the screen, that a failed save keeps the
 * screen open, and that sports are chosen through SportsActivity.
 */
package br.com.gartetor.goplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Map;

public class ProfileActivityTest extends AppTestBase {

	private ProfileActivity profile;

	@Before
	public void openOwnProfile() throws Exception {
		// facebook_uid 1001 is the same id that signing in posts, so the stub's saveUser updates
		// this record rather than adding a second user.
		request("users", "facebook_uid=1001&name=Ana&gender=0&birth_date=1990-3-25&skill_level=4"
				+ "&phone=11987654321&availables[23]=23&availables[35]=35&sports[2]=2");
		MainActivity main = signInToMain(-23.55, -46.63);
		shadowOf(main).clickMenuItem(R.id.action_settings);
		profile = follow(main, ProfileActivity.class);
		// Tests read app.sports right away, so setup waits until the fetch has filled it.
		idleUntil(() -> !app.sports.isEmpty());
	}

	private boolean checked(int id) {
		return ((CheckBox) profile.findViewById(id)).isChecked();
	}

	private String text(int id) {
		return ((TextView) profile.findViewById(id)).getText().toString();
	}

	@Test
	public void showsTheStoredProfile() {
		// The stored "Ana" becomes "Ana Souza" because signing in posts the Facebook name for the
		// same facebook_uid.
		assertEquals("Ana Souza", text(R.id.txtName));
		assertTrue(text(R.id.txtAge).matches("3\\d"));
		// Level 4 checks every box from 1 to 4, not just the fourth.
		assertTrue(checked(R.id.skill4) && checked(R.id.skill1));
		assertFalse(checked(R.id.skill5));
		// The skills array is indexed by level minus one, so level 4 reads entry [3].
		assertEquals(profile.getResources().getStringArray(R.array.skills)[3], text(R.id.txtSkill));
		// The stored digits 11987654321 are shown with the (DD)DDDDD-DDDD mask.
		assertEquals("(11)98765-4321", text(R.id.editPhone));
		assertTrue(checked(R.id.shift23) && checked(R.id.shift35));
		assertFalse(checked(R.id.shift11));
		assertEquals(R.drawable.womanprofile, shadowOf(((android.widget.ImageView) profile.findViewById(R.id.imageGender))
				.getDrawable()).getCreatedFromResId());
		// The bar sits 2 below the distance it shows: 48 shows "50", so 8 here is the distance of
		// 10 that SplashActivityTest sees saved on first sign-in.
		assertEquals(8, ((SeekBar) profile.findViewById(R.id.seek)).getProgress());
	}

	@Test
	public void touchTypingAndTheBarChangeTheForm() {
		// A single down touch on skill2 sets level 2, which keeps 1 and 2 checked and clears 3 and
		// higher.
		profile.findViewById(R.id.skill2).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		assertTrue(checked(R.id.skill1) && checked(R.id.skill2));
		assertFalse(checked(R.id.skill3));
		assertEquals(2, profile.getSkill());
		assertEquals(profile.getResources().getStringArray(R.array.skills)[1], text(R.id.txtSkill));

		EditText phone = profile.findViewById(R.id.editPhone);
		// The field is cleared and then filled one digit at a time, so the mask is applied after
		// each keystroke as it is when typing.
		phone.setText("");
		for (char digit : "21912345678".toCharArray()) {
			phone.append(String.valueOf(digit));
		}
		assertEquals("(21)91234-5678", phone.getText().toString());

		SeekBar seek = profile.findViewById(R.id.seek);
		seek.setProgress(48);
		assertEquals("50", text(R.id.txtDist));
		// The distance is saved only when tracking stops, so the listener's stop is called by hand
		// after setProgress.
		shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
		assertEquals(50, dist());
	}

	@Test
	public void saveSendsTheFormAndCloses() {
		((CheckBox) profile.findViewById(R.id.shift17)).setChecked(true);
		shadowOf(profile).clickMenuItem(R.id.action_save);
		assertTrue(idleUntil(() -> profile.isFinishing()));
		// Index 2 is the third post to users: the one in setup, the one made while signing in, and
		// this save.
		Map<String, String> form = server.received("users").get(2);
		assertEquals("(11)98765-4321", form.get("phone"));
		assertEquals("4", form.get("skill_level"));
		assertEquals("23", form.get("availables[23]"));
		assertEquals("17", form.get("availables[17]"));
		assertEquals("2", form.get("sports[2]"));
		// Only sport 2 is checked, so sports[1] is left out of the form instead of being sent
		// empty.
		assertFalse(form.containsKey("sports[1]"));
		assertEquals("-23.55", form.get("latitude"));
		// The stored shifts 23 and 35 plus the newly checked 17 make 3.
		assertEquals(3, app.userProfile.getAvailables().size());
	}

	@Test
	public void failedSaveToastsAndStays() {
		stopServerNow();
		shadowOf(profile).clickMenuItem(R.id.action_save);
		assertTrue(idleUntil(() -> "Erro ao tentar salvar".equals(ShadowToast.getTextOfLatestToast())));
		// After a failed save the activity stays open, so nothing typed is lost.
		assertFalse(profile.isFinishing());
	}

	@Test
	public void sportsAreFetchedCheckedAndEditable() {
		// Setup already fetched the list once; the checks below must not trigger a second fetch.
		assertEquals(1, server.received("sports/allJson").size());
		assertTrue(app.sports.get(1).getChecked());
		assertFalse(app.sports.get(0).getChecked());
		profile.selectSport(null);
		SportsActivity sports = follow(profile, SportsActivity.class);
		ListView list = sports.findViewById(R.id.listSports);
		layOut(list);
		assertEquals(5, list.getChildCount());
		assertTrue(box(list, "Vôlei").isChecked());
		CheckBox football = box(list, "Futebol");
		assertFalse(football.isChecked());
		assertTrue(football.isEnabled());
		// Clicking Futebol adds it, and Vôlei stays checked, so several sports can be chosen.
		football.performClick();
		// The rows are laid out again so that they are rebound with the new checked state before
		// box() reads them.
		layOut(list);
		assertTrue(box(list, "Futebol").isChecked() && box(list, "Vôlei").isChecked());
		shadowOf(profile).clickMenuItem(R.id.action_save);
		assertTrue(idleUntil(() -> profile.isFinishing()));
		Map<String, String> form = server.received("users").get(2);
		// Futebol goes out as sport 1 next to the stored sport 2.
		assertEquals("1", form.get("sports[1]"));
		assertEquals("2", form.get("sports[2]"));
	}

	/** Measures and lays out the list as a screen does, so it makes its rows. */
	private static void layOut(ListView list) {
		list.requestLayout();
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
	}

	/** The laid-out row's check box that shows the sport's name. */
	private static CheckBox box(ListView list, String name) {
		ArrayList<View> found = new ArrayList<>();
		list.findViewsWithText(found, name, View.FIND_VIEWS_WITH_TEXT);
		// Requiring exactly one match stops a name that also appears in another row from returning
		// the wrong box.
		assertEquals(1, found.size());
		return (CheckBox) found.get(0);
	}
}
