/*
 * Base for the app's screens. onCreate stores the shared GoPlayApplication in the static App and
 * records the activity as the current one, which later navigation uses as the Intent context.
 * Profile screens read App.forEdit and App.playerProfile in their own onCreate, so those fields
 * are set before startActivity.
 */
package br.com.gartetor.goplay;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import br.com.gartetor.goplay.model.Person;
import br.com.gartetor.goplay.model.WSSportResult;

public class GoPlayActivity extends AppCompatActivity {

	static GoPlayApplication App;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App = (GoPlayApplication) getApplication();
		App.actualActivity = this;
	}

	public void openMain() {
		Intent intent = new Intent(App.actualActivity, MainActivity.class);
		startActivity(intent);
		// Finishing keeps this screen out of the back stack once the main screen opens.
		finish();
	}

	public void openProfile() {
		Intent intent = new Intent(App.actualActivity, ProfileActivity.class);
		App.forEdit = true;
		startActivity(intent);
	}

	public static void openPlayerProfile(Person player) {
		Intent intent = new Intent(App.actualActivity, PlayerProfileActivity.class);
		// With false, PlayerProfileActivity shows this player instead of the signed-in user's own
		// profile.
		App.forEdit = false;
		App.playerProfile = player;
		App.actualActivity.startActivity(intent);
	}

	/**
	 * Checks the cached sports that the profile has and clears the others, so no earlier profile's
	 * marks stay.
	 */
	static void markSports(Person profile) {
		for (WSSportResult.Sports sport : App.sports) {
			sport.setChecked(false);
			for (WSSportResult.Sports own : profile.getSports()) {
				if (own.getId().equals(sport.getId())) {
					sport.setChecked(true);
				}
			}
		}
	}

	public void openSports() {
		Intent intent = new Intent(App.actualActivity, SportsActivity.class);
		startActivity(intent);
	}
}
