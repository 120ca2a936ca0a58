/*
 * Entry screen that signs the user in with Facebook and registers them with the app's server
 * before opening the main screen. If a session is already open, onCreate fetches the Graph user at
 * once; otherwise the login button is shown, and onActivityResult handles the login result. Once a
 * user is known, wsCover looks up the cover photo and, whether or not that succeeds, calls
 * wsUsuario. wsUsuario posts the user to the users endpoint, sets the "loged" flag and a default
 * distance, then opens the main screen.
 */
package br.com.gartetor.goplay;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import br.com.gartetor.goplay.model.WSCoverResult;
import br.com.gartetor.goplay.model.WSUsuarioResult;
import br.com.gartetor.goplay.util.GsonRequest;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.Volley;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.model.GraphUser;
import com.facebook.widget.LoginButton;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class SplashActivity extends GoPlayActivity {

    private LoginButton mBtnFacebook;
    private View mProgress;
    private RequestQueue mVolleyQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Logs the SHA digest of each signing certificate in Base64. If the package or the digest
        // cannot be read, the error is ignored and startup goes on.
        try {
            PackageInfo info = getPackageManager().getPackageInfo("br.com.gartetor.goplay", PackageManager.GET_SIGNATURES);

            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Log.e("Your Tag", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }

        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
        }

        setContentView(R.layout.activity_splash);

        mBtnFacebook = (LoginButton) findViewById(R.id.btnfacebook);
        mBtnFacebook.setReadPermissions(Arrays.asList("user_friends", "email", "public_profile", "user_birthday"));

        mProgress = findViewById(R.id.progress);
        mVolleyQueue = Volley.newRequestQueue(this);

        Session session = Session.getActiveSession();

        // With an open session the button is skipped, and the progress view shows while the Graph
        // user is fetched.
        if (session != null && session.isOpened()) {

            mBtnFacebook.setVisibility(View.INVISIBLE);
            mProgress.setVisibility(View.VISIBLE);

            Request.newMeRequest(session, new Request.GraphUserCallback() {

                @Override
                public void onCompleted(GraphUser user, Response response) {
                    if (user != null) {

                        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(SplashActivity.this);
                        App.user = user;

                        // A user who has registered before goes through wsCover first. A
                        // first-time user is posted directly, so a cover is sent only if App.cover
                        // was already filled.
                        if (sp.getBoolean("loged", false)) {
                            wsCover();
                        } else {
                            wsUsuario();
                        }

                    } else {
                        showLogin();
                    }
                }
            }).executeAsync();

        } else {
            showLogin();
        }

    }

    /** Shows the login button in place of the progress, so the user can sign in (again). */
    private void showLogin() {
        mBtnFacebook.setVisibility(View.VISIBLE);
        mProgress.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mVolleyQueue.stop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (Session.getActiveSession() != null) {

            // Passes the login result to the Facebook session before checking whether it opened;
            // an unopened session leaves the screen as it is.
            Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
            Session session = Session.getActiveSession();

            if (session.isOpened()) {

                mBtnFacebook.setVisibility(View.GONE);
                mProgress.setVisibility(View.VISIBLE);

                Request.newMeRequest(session, new Request.GraphUserCallback() {
                    @Override
                    public void onCompleted(GraphUser user, Response response) {
                        if (user != null) {
                            Log.d("FACEBOOK", "Hello " + user.getName() + "! teu Id é : " + user.getId());
                            App.user = user;
                            // After a fresh login the cover is always looked up before
                            // registering.
                            wsCover();
                        } else {
                            showLogin();
                        }
                    }
                }).executeAsync();

            }

        }

    }

  /**
   * Builds the registration form from the Graph user. Gender is 1 for "male" and 0 for anything
   * else or for a missing value, and the coordinates are sent only when a location is known.
   */
  private void wsUsuario() {
    Map<String, String> params = new HashMap<String, String>();

    params.put("facebook_uid", App.user.getId());
    params.put("name", App.user.getName());

      if (!App.cover.isEmpty()) {
          params.put("cover", App.cover);
      }
      if ("male".equals(App.user.getProperty("gender"))) {
          params.put("gender","1");
      } else {
          params.put("gender","0");
      }

     if (App.location != null) {
         params.put("latitude",String.valueOf(App.location.getLatitude()));
         params.put("longitude",String.valueOf(App.location.getLongitude()));
     }

    // Converts Facebook's month/day/year into the server's year-month-day, e.g. 07/04/1990 becomes
    // 1990-7-4. A missing or unparsable birthday is caught, and birth_date is simply left out.
    SimpleDateFormat facebookFormat = new SimpleDateFormat("M/d/y");
    SimpleDateFormat serverFormat = new SimpleDateFormat("yyyy-M-d");

     try {
         Log.d("GoPlay getBirthday:",App.user.getBirthday());
         Log.d("GoPlay birthday Prop",App.user.getProperty("birthday").toString());
         Date birthday = facebookFormat.parse(App.user.getProperty("birthday").toString());
         params.put("birth_date",serverFormat.format(birthday));
     } catch (Exception ex){
         ex.printStackTrace();
     }


      GsonRequest<WSUsuarioResult> gsonObjRequest = new GsonRequest<WSUsuarioResult>(com.android.volley.Request.Method.POST,
            getResources().getString(R.string.url_base)+"users",
            WSUsuarioResult.class, params,
            new com.android.volley.Response.Listener<WSUsuarioResult>() {
              @Override
              public void onResponse(WSUsuarioResult response) {
                  Log.i("Volley", response.toString());
                  // Defaults the distance to 10 only when none is stored, then leaves the splash.
                  // After an error the login button shows again.
                  App.userProfile = response.getUser();
                  SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(SplashActivity.this);
                  // The flag makes later launches with an open session look up the cover before
                  // posting again.
                  sp.edit().putBoolean("loged",true).commit();
                  if (sp.getInt("dist", 0) == 0) {
                      sp.edit().putInt("dist",10).commit();
                  }
                  openMain();
              }
            }, new com.android.volley.Response.ErrorListener() {
              @Override
              public void onErrorResponse(VolleyError error) {
                  showLogin();
              }
            });

    // Add the request to the RequestQueue.
    gsonObjRequest.setRetryPolicy(new DefaultRetryPolicy(3 * 1000, 3, 2));
    mVolleyQueue.add(gsonObjRequest);
  }


  private void wsCover() {
    // Asks the Graph API for the user's cover field, using the session's access token. A response
    // without a cover throws inside the try and is only logged, leaving App.cover unchanged. Both
    // the success and the error path go on to wsUsuario, so registration goes ahead whether or not
    // a cover is found.
    GsonRequest<WSCoverResult> gsonObjRequest = new GsonRequest<WSCoverResult>("https://graph.facebook.com/" +
            App.user.getId()+"?fields=cover&access_token="+Session.getActiveSession().getAccessToken(),
            WSCoverResult.class, null,
            new com.android.volley.Response.Listener<WSCoverResult>() {
              @Override
              public void onResponse(WSCoverResult response) {
                try {
                    Log.i("Volley", response.toString());
                    App.cover = response.getCover().getSource();
                } catch (Exception e) {
                    e.printStackTrace();

                }


                wsUsuario();
              }
            }, new com.android.volley.Response.ErrorListener() {
              @Override
              public void onErrorResponse(VolleyError error) {
                  Log.i("Volley",String.valueOf(error.getMessage()));
                  wsUsuario();
              }
            });

    // Add the request to the RequestQueue.
      gsonObjRequest.setRetryPolicy(new DefaultRetryPolicy(3 * 1000, 3, 2));
      mVolleyQueue.add(gsonObjRequest);
  }


}
