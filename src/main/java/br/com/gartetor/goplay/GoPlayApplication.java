/*
 * Process-wide state shared by the screens: the Facebook user, the platform profiles, the last
 * known location, the player and match lists with their adapters, and the cached sports list.
 * Screens reach it through GoPlayActivity.App and write these public fields directly. updateUsers
 * swaps the server's user list for a distance-filtered one. onCreate only prints screen metrics to
 * standard output.
 */
package br.com.gartetor.goplay;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.location.Location;
import android.preference.PreferenceManager;
import android.view.inputmethod.InputMethodManager;

import br.com.gartetor.goplay.adapter.MatchesAdapter;
import br.com.gartetor.goplay.adapter.PlayersAdapter;
import br.com.gartetor.goplay.adapter.SportAdapter;
import br.com.gartetor.goplay.model.People;
import br.com.gartetor.goplay.model.Person;
import br.com.gartetor.goplay.model.WSSportResult;

import com.facebook.model.GraphUser;

import java.util.ArrayList;

public class GoPlayApplication extends Application {

	private Boolean shareFacebook = false;

	public GraphUser user; // Usuário do facebook
	public String cover = ""; // Capa do usuário
	public Person userProfile; // Usuário da plataforma
	public Person playerProfile; // Usuário da plataforma
	public Location location;
	public PlayersAdapter usersAdapter;
	public MatchesAdapter matchesAdapter;
	public Activity actualActivity;
	public boolean forEdit;

	public People users = new People();
	public People matches = new People();

	public ArrayList<WSSportResult.Sports> sports = new ArrayList<WSSportResult.Sports>();

	public SportAdapter sportsAdapter;

	@Override
	public void onCreate() {
		super.onCreate();
		System.out.println("Screen Densidade : " + getResources().getDisplayMetrics().density);
		// Dividing pixels by density gives dp, e.g. 1080 px at density 3.0 gives 360 dp.
		System.out.println("Screen Width dp: " + getResources().getDisplayMetrics().widthPixels / getResources().getDisplayMetrics().density);
		System.out.println("Screen Height dp: " + getResources().getDisplayMetrics().heightPixels / getResources().getDisplayMetrics().density);
		System.out.println("Screen Size : " + getSizeName(this));

	}

	private static String getSizeName(Context context) {
		int screenLayout = context.getResources().getConfiguration().screenLayout;
		// Masking keeps only the size bits of screenLayout, so other layout flags can't stop the
		// switch from matching.
		screenLayout &= Configuration.SCREENLAYOUT_SIZE_MASK;

		switch (screenLayout) {
			case Configuration.SCREENLAYOUT_SIZE_SMALL:
				return "small";
			case Configuration.SCREENLAYOUT_SIZE_NORMAL:
				return "normal";
			case Configuration.SCREENLAYOUT_SIZE_LARGE:
				return "large";
			case Configuration.SCREENLAYOUT_SIZE_XLARGE:
				return "xlarge";
			default:
				return "undefined";
		}
	}

	public static void hideSoftKeyboard(Activity activity) {
		// Any failure is swallowed, such as getCurrentFocus returning null when no view has focus,
		// so callers need no check.
		try {
			InputMethodManager inputMethodManager =
					(InputMethodManager) activity.getSystemService(
							Activity.INPUT_METHOD_SERVICE);
			inputMethodManager.hideSoftInputFromWindow(
					activity.getCurrentFocus().getWindowToken(), 0);
		} catch (Exception e) {

		}
	}


	public Boolean getShareFacebook() {
		return shareFacebook;
	}

	public void setShareFacebook(Boolean shareFacebook) {
		this.shareFacebook = shareFacebook;
	}

	/**
	 * Narrows users to the players within the distance the user chose ("dist", in km) of location.
	 */
	public void updateUsers() {
		// Defaults to 10 km when the preference is unset; MainActivity also stores 10 after login
		// when it reads 0.
		int dist = PreferenceManager.getDefaultSharedPreferences(this).getInt("dist", 10);
		People near = new People();
		float[] meters = new float[1];
		for (Person person : users) {
			// Persons without coordinates are dropped, and every person is dropped while location
			// is unknown, so a null location empties the list.
			if (location != null && person.getLatitude() != null && person.getLongitude() != null) {
				Location.distanceBetween(location.getLatitude(), location.getLongitude(),
						person.getLatitude(), person.getLongitude(), meters);
				// dist is in km and meters[0] in metres, e.g. dist 10 keeps persons up to 10000 m
				// away.
				if (meters[0] <= dist * 1000) {
					near.add(person);
				}
			}
		}
		users = near;
	}
}
