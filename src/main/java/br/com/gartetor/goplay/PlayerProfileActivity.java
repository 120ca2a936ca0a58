/*
 * Profile screen that shows either the signed-in user's profile or another player's, chosen by
 * App.forEdit set before launch. onCreate fills in name, age, photos, skill boxes, availability
 * boxes and gender from that Person, then loads the shared sports list or marks it again for this
 * person. From here the user can call the player, send a match invite or open the sports screen.
 * wsUsuario builds a full profile post from the on-screen boxes and closes the screen when it
 * succeeds.
 */
package br.com.gartetor.goplay;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.gartetor.goplay.adapter.SportAdapter;
import br.com.gartetor.goplay.model.Person;
import br.com.gartetor.goplay.model.WSMatchResult;
import br.com.gartetor.goplay.model.WSSportResult;
import br.com.gartetor.goplay.model.WSUsuarioResult;
import br.com.gartetor.goplay.util.CircleTransformation;
import br.com.gartetor.goplay.util.GsonRequest;
import br.com.gartetor.goplay.util.RSGaussianBlurTransformation;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;

public class PlayerProfileActivity extends GoPlayActivity {

	private RequestQueue mVolleyQueue;

	private TextView mDist;
	private TextView mTxtAge;
	private TextView mTxtName;
	private TextView mTxtSkill;
	private CheckBox mSkill1;
	private CheckBox mSkill2;
	private CheckBox mSkill3;
	private SharedPreferences sp;
	private Person profileView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_player_profile);
		// forEdit true means the user's own profile; false shows the player picked through
		// openPlayerProfile.
		if (App.forEdit) {
			profileView = App.userProfile;
		}else{
			profileView = App.playerProfile;
		}

		// Each screen owns its request queue and stops it in onDestroy.
		mVolleyQueue = Volley.newRequestQueue(this);

		ImageView imageCover = (ImageView) findViewById(R.id.imageCover);
		ImageView imageProfile = (ImageView) findViewById(R.id.imageProfile);

		// The cover is blurred with radius 25 and cropped to fill, and the photo is cut to a
		// circle. A null or empty URL leaves the layout's own image.
		if (profileView.getCover() != null && !profileView.getCover ().isEmpty()) {
			Picasso.with(this).load(profileView.getCover()).transform(new RSGaussianBlurTransformation(this, 25)).fit().centerCrop().noFade().into(imageCover);
		}
		if (profileView.getProfile_photo() != null && !profileView.getProfile_photo ().isEmpty()) {
			Picasso.with(this).load(profileView.getProfile_photo()).transform(new CircleTransformation(6)).noFade().into(imageProfile);
		}

		mSkill1 = (CheckBox) findViewById(R.id.skill1);
		mSkill2 = (CheckBox) findViewById(R.id.skill2);
		mSkill3 = (CheckBox) findViewById(R.id.skill3);
		mTxtSkill = (TextView) findViewById(R.id.txtSkill);

		mTxtName = (TextView) findViewById(R.id.txtName);
		mTxtAge = (TextView) findViewById(R.id.txtAge);

		mTxtName.setText(profileView.getName());
		mTxtAge.setText(profileView.getAge());

		// performClick runs each box's click handling as if the user had tapped it, rather than
		// only setChecked. A null level shows as 3 and any unknown level as 2, e.g. level 5
		// appears as 2.
		if (profileView.getSkill_level() == null) {
			mSkill3.performClick();
		} else if (profileView.getSkill_level() == 1) {
			mSkill1.performClick();
		} else if (profileView.getSkill_level() == 2) {
			mSkill2.performClick();
		} else if (profileView.getSkill_level() == 3) {
			mSkill3.performClick();
		} else {
			mSkill2.performClick();
		}

		if (profileView.getAvailables() != null) {
			for (Person.Availables ava : profileView.getAvailables()) {

				// Availability views are looked up by name, e.g. shift 23 maps to the view id
				// shift23. Shifts with no matching view are skipped.
				if (findViewById(getResources().getIdentifier("shift" + ava.shift, "id", getPackageName())) != null) {
					((CheckBox) findViewById(getResources().getIdentifier("shift" + ava.shift, "id", getPackageName()))).setChecked(true);
				}
			}
		}


		// Gender "0" swaps in the woman image; any other value keeps the layout's default.
		if (profileView.getGender().equals("0")) {
			((ImageView) findViewById(R.id.imageGender)).setImageResource(R.drawable.womanprofile);
		}

		mDist = (TextView) findViewById(R.id.txtDist);

		// The second argument is true when viewing another player. Sports are fetched only while
		// the shared list is empty; cached ones are marked again for this profile.
		App.sportsAdapter = new SportAdapter(this, !App.forEdit);
		if (App.sports == null || App.sports.size() == 0) wsSports();
		else markSports(profileView);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		mVolleyQueue.stop();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true without inflating a menu leaves the action bar with no items.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		// Se o usuário clicou em salvar
		if (id == R.id.action_save) {
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * Builds the full profile post from on-screen state: Facebook id, name, cover, coordinates,
	 * checked availability boxes, skill level and checked sports. On success the reply becomes
	 * App.userProfile and the screen closes; on failure a toast is shown and the screen stays
	 * open.
	 */
	private void wsUsuario() {
		//Montar objeto para usar no POST - Params
		Map<String, String> params = new HashMap<String, String>();
		params.put("facebook_uid", App.user.getId());
		params.put("name", App.user.getName());
		params.put("cover", App.cover);
		params.put("latitude", String.valueOf(App.location.getLatitude()));
		params.put("longitude", String.valueOf(App.location.getLongitude()));

		// Scans shift ids with s from 1 to 3 and r from 1 to 7, e.g. a checked shift25 adds
		// availables[25]=25, the key repeating the same two digits as the value.
		for (int s = 1; s < 4; s++) {
			for (int r = 1; r < 8; r++) {
				if (findViewById(getResources().getIdentifier("shift" + s + r, "id", getPackageName())) != null) {
					if (((CheckBox) findViewById(getResources().getIdentifier("shift" + s + r, "id", getPackageName()))).isChecked()) {
						params.put("availables[" + s + r + "]", "" + s + r);
					}
				}
			}
		}
		params.put("skill_level", "" + getSkill());

		// Sports are sent from the checked flags of the shared list, as set by markSports or
		// wsSports.
		for (WSSportResult.Sports s : App.sports) {
			if (s.getChecked()) {
				params.put("sports[" + s.getId() + "]", "" + s.getId());
			}
		}

		GsonRequest<WSUsuarioResult> gsonObjRequest = new GsonRequest<WSUsuarioResult>
				(Request.Method.POST, getResources().getString(R.string.url_base) + "users", WSUsuarioResult.class, params,
						new Response.Listener<WSUsuarioResult>() {
							@Override
							public void onResponse(WSUsuarioResult response) {

								Log.i("Volley", response.toString());
								App.userProfile = response.getUser();
								finish();
							}
						}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						//Falha ao atualizar perfil
						Toast.makeText(PlayerProfileActivity.this, "Erro ao tentar salvar", Toast.LENGTH_LONG).show();
					}
				});

		gsonObjRequest.setRetryPolicy(new DefaultRetryPolicy(3000, 3, 2));

		// Add the request to the queue
		mVolleyQueue.add(gsonObjRequest);
	}

	/**
	 * Boxes fill cumulatively: choosing level 2 checks boxes 1 and 2 and clears 3, so getSkill can
	 * read the highest checked box.
	 */
	public void setSkill(View view){
		getResources().getStringArray(R.array.skills);
		if(view.getId() == R.id.skill1){
			mSkill1.setChecked(true);
			mSkill2.setChecked(false);
			mSkill3.setChecked(false);
		}else if(view.getId() == R.id.skill2){
			mSkill1.setChecked(true);
			mSkill2.setChecked(true);
			mSkill3.setChecked(false);
		}else if(view.getId() == R.id.skill3){
			mSkill1.setChecked(true);
			mSkill2.setChecked(true);
			mSkill3.setChecked(true);
		}
	}

	/**
	 * Checks from the top down, so the highest checked box wins; with none checked the result is
	 * 0.
	 */
	public int getSkill(){
		int skill_level = 0;
		if(mSkill3.isChecked()){
			skill_level = 3;
		}else if(mSkill2.isChecked()){
			skill_level = 2;
		}else if(mSkill1.isChecked()){
			skill_level = 1;
		}
		return skill_level;
	}

	/**
	 * Fetches the full sports list, replaces App.sports, marks the sports the viewed profile has,
	 * then refreshes the adapter made in onCreate.
	 */
	private void wsSports() {

		GsonRequest<WSSportResult> gsonObjRequest = new GsonRequest<WSSportResult>
				(getResources().getString(R.string.url_base) + "/sports/allJson", WSSportResult.class, null,
						new Response.Listener<WSSportResult>() {
							@Override
							public void onResponse(WSSportResult response) {

								Log.i("Volley", response.toString());
								App.sports = response.getSports();
								// Ids are compared in nested loops, so the work grows with the
								// profile's sports times all sports.
								for (WSSportResult.Sports r : profileView.getSports()) {

									for (int s = 0; s < App.sports.size(); s++) {
										WSSportResult.Sports sport = App.sports.get(s);
										if (r.getId().equals(sport.getId())) {
											sport.setChecked(true);
										}
									}
								}
								App.sportsAdapter.notifyDataSetChanged();
							}
						}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						//Do nothing.
					}
				});

		gsonObjRequest.setRetryPolicy(new DefaultRetryPolicy(3000, 3, 2));

		// Add the request to the queue
		mVolleyQueue.add(gsonObjRequest);
	}

	public void selectSport(View view) {
		openSports();
	}

	public void callToPlayer(View view) {
		// Calls only when the number is longer than 7 characters, and the dialled URI puts 0 in
		// front, e.g. 123456789 dials tel:0123456789.
		if (profileView != null && profileView.getPhone() != null && profileView.getPhone().length() > 7) {
			Intent callIntent = new Intent(Intent.ACTION_CALL);
			callIntent.setData(Uri.parse("tel:0" + profileView.getPhone()));
			startActivity(callIntent);
		}
	}
	
	public void matchUser(View view){
		wsMatch();
	}
	
	/**
	 * Posts the pair user_id_a (the signed-in user) and user_id_b (App.playerProfile) to matches.
	 * The reply body is not read; a toast reports only success or failure.
	 */
	private void wsMatch() {
		//Montar objeto para usar no POST - Params
		Map<String, String> params = new HashMap<String, String>();
		params.put("user_id_a", App.userProfile.getId().toString());
		params.put("user_id_b", App.playerProfile.getId().toString());

		GsonRequest<WSMatchResult> gsonObjRequest = new GsonRequest<WSMatchResult>
				(Request.Method.POST, getResources().getString(R.string.url_base) + "matches", WSMatchResult.class, params,
						new Response.Listener<WSMatchResult>() {
							@Override
							public void onResponse(WSMatchResult response) {
								Toast.makeText(PlayerProfileActivity.this, "Player invited!", Toast.LENGTH_LONG).show();
							}
						}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						Toast.makeText(PlayerProfileActivity.this, "Retry invite!", Toast.LENGTH_LONG).show();
					}
				});

		gsonObjRequest.setRetryPolicy(new DefaultRetryPolicy(3000, 3, 2));

		// Add the request to the queue
		mVolleyQueue.add(gsonObjRequest);
	}
}
