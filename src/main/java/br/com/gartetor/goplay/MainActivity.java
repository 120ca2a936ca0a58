/*
 * Main screen: builds the tabbed pager, starts location tracking, registers the device for push
 * tagged with the user id, and on each resume asks the server for nearby players and for matches.
 * getLocation asks the network and GPS providers to send updates to MyLocationListener. Each new
 * fix is stored in App.location and posted to the server with the Facebook profile. Server replies
 * replace App.users or App.matches and notify the adapters made in onCreate. App.userProfile must
 * be set before this screen opens, since onCreate and both list requests read its id.
 */
package br.com.gartetor.goplay;

import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.Toast;

import br.com.gartetor.goplay.adapter.MainFragmentAdapter;
import br.com.gartetor.goplay.adapter.MatchesAdapter;
import br.com.gartetor.goplay.adapter.PlayersAdapter;
import br.com.gartetor.goplay.model.WSListUsersResult;
import br.com.gartetor.goplay.model.WSUsuarioResult;
import br.com.gartetor.goplay.util.GsonRequest;
import br.com.fenvilix.Fenvilix;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class MainActivity extends GoPlayActivity {

	/**
	 * Registration id and alias from the push callback; being static, they are shared across
	 * instances of this activity.
	 */
	private static String deviceGCMID;
	private Fenvilix fenvilix;
	private static String alias;
	// momento em que o serviço requisitará atualização de localização (milisegundos)
	private static final long MIN_TIME_BW_UPDATES = 1000;
	// distância mínima em metros para requisitar atualização de localização
	private static final float MIN_DISTANCE_CHANGE_FOR_UPDATES = 50;
	// Declaring a Location Manager
	private LocationManager locationManager;
	// flag de status da rede
	private boolean isNetworkEnabled;
	// flag de status de serviço de localização
	private boolean isGPSEnabled;
	// flag de status de localização
	private boolean canGetLocation;

	private MyLocationListener locationListener; // Listener de gerenciamento localização
	private RequestQueue mVolleyQueue;
	private MainFragmentAdapter adapter;
	private ListView mListView;
	private TabLayout tabs;
	private ViewPager pager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);

		getSupportActionBar().setIcon(R.drawable.ic_launcher);
		// Adapters are created before any request is sent, because the response handlers call
		// notifyDataSetChanged on them.
		App.usersAdapter = new PlayersAdapter(this);
		App.matchesAdapter = new MatchesAdapter(this);
		locationListener = new MyLocationListener();
		// A last known fix lets the first resume send list requests right away; it may be null.
		App.location = getLocation();

		mVolleyQueue = Volley.newRequestQueue(this);

		// criando a interface
		adapter = new MainFragmentAdapter(getSupportFragmentManager());

		pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(adapter);

		tabs = (TabLayout) findViewById(R.id.tabs);
		tabs.setBackgroundColor(getResources().getColor(R.color.color_primary));
		tabs.setTabTextColors(getResources().getColor(R.color.branco_disable), getResources().getColor(R.color.branco));
		tabs.setupWithViewPager(pager);
		// Calls setupWithViewPager again from the view's message queue, after the current onCreate
		// pass has finished.
		tabs.post(new Runnable() {
			@Override
			public void run() {
				tabs.setupWithViewPager(pager);
			}
		});

		pushRegister(App.userProfile.getId());
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		int id = item.getItemId();

		if (id == R.id.action_settings) {
			openProfile();
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Calling getLocation again registers the listener again and refreshes the last known fix
		// each time the screen returns.
		App.location = getLocation();
		wsListPlayers();
		wsListMatches();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Updates were asked for with locationListener on each resume; none reach a gone screen.
		locationManager.removeUpdates(locationListener);
		mVolleyQueue.stop();
	}

	/**
	 * Requests users near the current fix with the path users/list/{id}/{lat}/{lng}/100, e.g.
	 * users/list/7/-23.5/-46.6/100. updateUsers then narrows the reply by the user's own distance
	 * setting.
	 */
	private void wsListPlayers() {
		if (App.location != null) {
			GsonRequest<WSListUsersResult> gsonObjRequest = new GsonRequest<WSListUsersResult>
					(getResources().getString(R.string.url_base) + "users/list/" + App.userProfile.getId().toString() + "/" + App.location.getLatitude() + "/" + App.location.getLongitude() + "/100", WSListUsersResult.class, null,
							new Response.Listener<WSListUsersResult>() {
								@Override
								public void onResponse(WSListUsersResult response) {

									Log.i("Volley", response.toString());
									App.users = response.getUsers();
									App.updateUsers();
									App.usersAdapter.notifyDataSetChanged();
								}
							}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							//Do nothing.
						}
					});

			// Volley starts with a 3000 ms timeout and allows up to 3 retries. Each retry adds
			// twice the current timeout, so the waits are 3 s, 9 s, 27 s and 81 s.
			gsonObjRequest.setRetryPolicy(new DefaultRetryPolicy(3000, 3, 2));

			// Add the request to the queue
			mVolleyQueue.add(gsonObjRequest);
		}
	}

	private void wsListMatches() {
		if (App.location != null) {
			// Matches come from users/list/{id}/matches and replace App.matches without any
			// distance filter.
			GsonRequest<WSListUsersResult> gsonObjRequest = new GsonRequest<WSListUsersResult>
					(getResources().getString(R.string.url_base) + "users/list/" + App.userProfile.getId().toString() + "/matches", WSListUsersResult.class, null,
							new Response.Listener<WSListUsersResult>() {
								@Override
								public void onResponse(WSListUsersResult response) {

									Log.i("Volley", response.toString());
									App.matches = response.getUsers();
									App.matchesAdapter.notifyDataSetChanged();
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
	}

	/**
	 * Obter a localização atual
	 */
	public Location getLocation() {

		Location location = null;

		try {

			// Provider states are read again on each call, so turning location on in settings
			// takes effect on the next resume.
			locationManager = (LocationManager) getSystemService(LOCATION_SERVICE);
			// obtendo o status do GPS
			isGPSEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
			// obtendo o status da rede        
			isNetworkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);

			// With both providers off, the method shows a toast and returns null, and callers skip
			// location work.
			if (!isGPSEnabled && !isNetworkEnabled) {
				Toast.makeText(this, "Ative o serviço de localização.", Toast.LENGTH_LONG).show();
			} else {
				this.canGetLocation = true;

				if (isNetworkEnabled) {
					// Updates arrive at most every 1000 ms and only after 50 m of movement, and go
					// to MyLocationListener.
					locationManager.requestLocationUpdates(
							LocationManager.NETWORK_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES,
							locationListener);
					Log.d("Network", "Network Enabled");
					if (locationManager != null) {
						location = locationManager
								.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					}
				}

				// GPS is asked only when the network provider is off or had no last known fix;
				// with the network on and a cached fix, GPS is never registered here.
				if (isGPSEnabled && location == null) {
					locationManager.requestLocationUpdates(
							LocationManager.GPS_PROVIDER, MIN_TIME_BW_UPDATES, MIN_DISTANCE_CHANGE_FOR_UPDATES,
							locationListener);
					Log.d("GPS", "GPS Enabled");
					if (locationManager != null) {
						location = locationManager
								.getLastKnownLocation(LocationManager.GPS_PROVIDER);
					}
				}
			}
		} catch (Exception e) {
			// Any failure, such as a missing location permission, leaves the method returning the
			// fix found so far, possibly null.
			e.printStackTrace();
		}

		return location;
	}

	/**
	 * Posts the Facebook profile and current coordinates to users. The reply replaces
	 * App.userProfile and marks the user as logged in.
	 */
	private void wsUsuario() {
		//Montar objeto para usar no POST - Params
		Map<String, String> params = new HashMap<String, String>();
		params.put("facebook_uid", App.user.getId());
		params.put("name", App.user.getName());
		if (!App.cover.isEmpty()) {
			params.put("cover", App.cover);
		}
		// Gender is sent as 1 for male and 0 for anything else, including a missing value.
		if ("male".equals(App.user.getProperty("gender"))) {
			params.put("gender", "1");
		} else {
			params.put("gender", "0");
		}
		if (App.location != null) {
			params.put("latitude", String.valueOf(App.location.getLatitude()));
			params.put("longitude", String.valueOf(App.location.getLongitude()));
		}
		// The birthday arrives as month/day/year and is sent as year-month-day, e.g. 3/14/1990
		// becomes 1990-3-14.
		SimpleDateFormat facebookFormat = new SimpleDateFormat("M/d/y");
		SimpleDateFormat serverFormat = new SimpleDateFormat("yyyy-M-d");
		// A missing or unparsable birthday is logged and birth_date is left out; the rest of the
		// profile is still posted.
		try {
			Log.d("GoPlay getBirthday:", App.user.getBirthday());
			Log.d("GoPlay birthday Prop", App.user.getProperty("birthday").toString());
			Date birthday = facebookFormat.parse(App.user.getProperty("birthday").toString());
			params.put("birth_date", serverFormat.format(birthday));
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		GsonRequest<WSUsuarioResult> gsonObjRequest = new GsonRequest<WSUsuarioResult>
				(Request.Method.POST, getResources().getString(R.string.url_base) + "users", WSUsuarioResult.class, params,
						new Response.Listener<WSUsuarioResult>() {
							@Override
							public void onResponse(WSUsuarioResult response) {

								Log.i("Volley", response.toString());
								App.userProfile = response.getUser();
								SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(MainActivity.this);
								sp.edit().putBoolean("loged", true).apply();
								// The distance preference is set to 10 km only when it is unset or
								// zero, so a choice already made is kept.
								if (sp.getInt("dist", 0) == 0) {
									sp.edit().putInt("dist", 10).apply();
								}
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

	/**
	 * Executado quando ocorre alterações de localização ou gps
	 */
	private final class MyLocationListener implements LocationListener {

		@Override
		public void onLocationChanged(Location newLocation) {
			// Atualiza data class com a nova localização do usuário:
			App.location = newLocation;
			wsUsuario();
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	}

	/**
	 * Subscribes to Fenvilix and tags the device with the platform user id. The alias and device
	 * id from the callback are kept in static fields.
	 */
	public void pushRegister(final Integer userId) {

		fenvilix = new Fenvilix("YOUR_API_KEY");

		fenvilix.addFenvilixListener(new Fenvilix.OnFenvilixListener() {
			@Override
			public void onFenvilixAliasCreated(String alias, String regId) {
				Log.i("Fenvilix", "Alias: " + alias + " regId: " + regId);
				MainActivity.alias = alias;
				MainActivity.deviceGCMID = regId;
			}
		});

		Fenvilix.setTag(this, "goplay_userid", userId + "");
		Fenvilix.blockPush(this, false);

		fenvilix.subscribe(this);

	}
}
