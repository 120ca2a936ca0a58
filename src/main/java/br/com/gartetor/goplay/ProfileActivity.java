/*
 * Shows and edits a player profile: onCreate picks either the signed-in user's profile or another
 * player's, then fills the photos, name, age, skill boxes, phone, shift boxes and gender image,
 * and restores the search distance from default preferences. The five skill boxes act as one
 * cumulative rating: setSkill writes it and getSkill reads it back. Sports come from the
 * App.sports cache or are fetched by wsSports, which marks the profile's sports and refreshes the
 * shared adapter. The save menu item runs wsUsuario, which posts the form and, on success,
 * replaces App.userProfile and closes the screen. Mask formats the phone field as it is typed.
 */
package br.com.gartetor.goplay;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import br.com.gartetor.goplay.adapter.SportAdapter;
import br.com.gartetor.goplay.model.Person;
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

public class ProfileActivity extends GoPlayActivity  {

    /**
     * One listener shared by all five skill boxes.
     */
    private View.OnTouchListener changeSkill;
    /**
     * Profile being shown, chosen once in onCreate; every field below is filled from it.
     */
    private Person profileView;
    private CheckBox mSkill1;
    private CheckBox mSkill2;
    private CheckBox mSkill3;
    private CheckBox mSkill4;
    private CheckBox mSkill5;
    private TextView mTxtSkill;
    private EditText mEditPhone;
    private RequestQueue mVolleyQueue;
    private TextView mTxtName;
    private TextView mTxtAge;
    private TextView mDist;
    private SeekBar mSeek;
    /**
     * Assigned after the seek bar listener is installed but before any user touch can reach
     * onStopTrackingTouch, which writes to it.
     */
    private SharedPreferences sp;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_profile);

        // When forEdit is true the signed-in user's own profile is shown; otherwise the selected
        // player's.
        if (App.forEdit) {
            profileView = App.userProfile;
        } else {
            profileView = App.playerProfile;
        }

        // One queue per activity; onDestroy stops it.
        mVolleyQueue = Volley.newRequestQueue(this);

        ImageView imageCover = (ImageView)findViewById(R.id.imageCover);
        ImageView imageProfile = (ImageView)findViewById(R.id.imageProfile);

        // Each image loads only when its URL is present; otherwise the layout's image stays. The
        // cover is blurred and cropped to fit, and the photo is made round.
        if (profileView.getCover() != null && !profileView.getCover().isEmpty()) {
            Picasso.with(this)
                    .load(profileView.getCover())
                    .transform(new RSGaussianBlurTransformation(this, 25)).fit()
                    .centerCrop().noFade().into(imageCover);
        }
        if (profileView.getProfile_photo() != null && !profileView.getProfile_photo().isEmpty()) {
            Picasso.with(this)
                    .load(profileView.getProfile_photo())
                    .transform(new CircleTransformation(3)).noFade()
                    .into(imageProfile);
        }

        mSkill1 = (CheckBox)findViewById(R.id.skill1);
        mSkill2 = (CheckBox)findViewById(R.id.skill2);
        mSkill3 = (CheckBox)findViewById(R.id.skill3);
        mSkill4 = (CheckBox)findViewById(R.id.skill4);
        mSkill5 = (CheckBox)findViewById(R.id.skill5);
        mTxtSkill = (TextView)findViewById(R.id.txtSkill);
        mTxtName = (TextView)findViewById(R.id.txtName);
        mTxtAge = (TextView)findViewById(R.id.txtAge);

        mTxtName.setText(profileView.getName());
        mTxtAge.setText(profileView.getAge());

        // Returning true consumes the touch, so the box never toggles itself; setSkill sets the
        // state of every box instead.
        changeSkill = new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {

                setSkill(view);
                return true;
            }
        };

        mSkill1.setOnTouchListener(changeSkill);
        mSkill2.setOnTouchListener(changeSkill);
        mSkill3.setOnTouchListener(changeSkill);
        mSkill4.setOnTouchListener(changeSkill);
        mSkill5.setOnTouchListener(changeSkill);

        // Picks the box matching the stored level; null or any value outside 1 to 5 falls back to
        // the third box.
        if (profileView.getSkill_level() == null) {
            mSkill3.performClick();
        } else if (profileView.getSkill_level() == 1) {
            mSkill1.performClick();
        } else if (profileView.getSkill_level() == 2) {
            mSkill2.performClick();
        } else if (profileView.getSkill_level() == 3) {
            mSkill3.performClick();
        } else if (profileView.getSkill_level() == 4) {
            mSkill4.performClick();
        } else if (profileView.getSkill_level() == 5) {
            mSkill5.performClick();
        } else {
            mSkill3.performClick();
        }

        mEditPhone = (EditText)findViewById(R.id.editPhone);
        // Formats typed text to the phone mask; see Mask.insert.
        mEditPhone.addTextChangedListener(Mask.insert("(##)#####-#####",mEditPhone));

        // A stored phone wins; otherwise the SIM's line number is offered, and nothing is set when
        // the device reports none.
        if (profileView.getPhone() != null && !profileView.getPhone().isEmpty()) {
            mEditPhone.setText(profileView.getPhone());
        } else {
            TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
            String number = tm.getLine1Number();
            if (number != null) {
                mEditPhone.setText(number);
            }
        }

        // Each available shift code names a checkbox id built from "shift" plus the code, e.g. 23
        // becomes shift23; codes with no such view in the layout are skipped.
        if (profileView.getAvailables() != null) {
           for (Person.Availables ava : profileView.getAvailables()) {
               if (findViewById(getResources().getIdentifier("shift"+ava.shift,"id", getPackageName())) != null) {
                   ((CheckBox)findViewById(getResources().getIdentifier("shift" + ava.shift, "id", getPackageName()))).setChecked(true);
               }
           }
        }

        // Gender "0" swaps in the woman image; any other value keeps the layout's default.
        if (profileView.getGender().equals("0")) {
            ((ImageView)findViewById(R.id.imageGender)).setImageResource(R.drawable.womanprofile);
        }

        mDist = (TextView)findViewById(R.id.txtDist);
        mSeek = (SeekBar)findViewById(R.id.seek);

        mSeek.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The label shows progress plus 2, so progress 0 reads 2 and that is the smallest
                // distance.
                mDist.setText(""+(progress+2));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Saves the same offset value, e.g. progress 8 is stored as 10.
                sp.edit().putInt("dist",(mSeek.getProgress() + 2)).commit();
            }
        });

        sp = PreferenceManager.getDefaultSharedPreferences(this);
        // A stored 0 means nothing was saved, and the bar keeps its layout default. Otherwise a
        // stored 10 sets progress 8, which the listener above turns back into the label 10.
        if (sp.getInt("dist", 0) != 0) {
            mSeek.setProgress(sp.getInt("dist",2) - 2);
        }

        // The adapter is rebuilt on every visit, but sports are fetched only when none are cached.
        // Cached sports are marked again for this profile.
        App.sportsAdapter = new SportAdapter(this,App.forEdit);
        if (App.sports == null || App.sports.size() == 0) {
            wsSports();
        } else {
            markSports(profileView);
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Stops the queue's dispatchers when the screen goes away.
        mVolleyQueue.stop();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_profile, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;

        // Only the save item is handled here; every other item goes to the parent class.
        if (item.getItemId() == R.id.action_save) {
            wsUsuario();
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

  /**
   * Posts the whole profile form to the users endpoint. Identity and cover come from the App
   * globals set at login, the phone is sent as typed with its mask characters, and the coordinates
   * come from App.location.
   */
  private void wsUsuario() {
    Map<String, String> params = new HashMap<String, String>();

    params.put("facebook_uid", App.user.getId());
    params.put("name", App.user.getName());
    params.put("cover", App.cover);
    params.put("phone", mEditPhone.getText().toString());
    params.put("latitude",String.valueOf(App.location.getLatitude()));
    params.put("longitude",String.valueOf(App.location.getLongitude()));

    // Checks every possible shift id, s from 1 to 3 and r from 1 to 7. Each checked box adds an
    // entry keyed and valued by its two-digit code, e.g. shift23 adds availables[23]=23. Ids
    // missing from the layout are skipped.
    for (int s = 1; s < 4; s++) {
        for (int r = 1; r < 8; r++) {
            if (findViewById(getResources().getIdentifier("shift" + s + r, "id", getPackageName())) != null) {
              CheckBox checkBox = ((CheckBox)findViewById(getResources().getIdentifier("shift" + s + r, "id", getPackageName())));
              if (checkBox.isChecked()) {
                  params.put("availables["+s+""+r+"]", ""+s+""+r);
              }
            }
        }
    }

    // Highest checked skill box, or 0 when none is checked.
    params.put("skill_level", "" + getSkill());


    // Each checked sport in the shared cache is sent as sports[id]=id.
    for (WSSportResult.Sports s : App.sports) {
      if (s.getChecked()) {
          params.put("sports["+s.getId()+"]", ""+s.getId());
      }
    }

    GsonRequest<WSUsuarioResult> gsonObjRequest = new GsonRequest<WSUsuarioResult>(Request.Method.POST,
            getResources().getString(R.string.url_base)+"users",
            WSUsuarioResult.class, params,
            new Response.Listener<WSUsuarioResult>() {
              @Override
              public void onResponse(WSUsuarioResult response) {
                  Log.i("Volley", response.toString());
                  // The server's copy replaces the cached own profile before the screen closes.
                  App.userProfile = response.getUser();
                  finish();
              }
            }, new Response.ErrorListener() {
              @Override
              public void onErrorResponse(VolleyError error) {
                  // On failure the screen stays open with the form intact, so saving can be tried
                  // again.
                  Toast.makeText(ProfileActivity.this, "Erro ao tentar salvar", Toast.LENGTH_LONG).show();
              }
            });

    // Add the request to the RequestQueue.
    gsonObjRequest.setRetryPolicy(new DefaultRetryPolicy(3 * 1000, 3, 2));
    // Retry policy: 3 s first timeout and up to 3 retries, with the timeout growing by twice
    // itself on each retry (3 s, then 9 s, then 27 s).
    mVolleyQueue.add(gsonObjRequest);
  }


    /**
     * Fills the rating cumulatively: box n and every box below it are checked, all boxes above are
     * cleared, and the label shows entry n-1 of the skills array. A view that is none of the five
     * boxes changes nothing. Example: touching skill4 checks boxes 1 to 4 and shows the fourth
     * label.
     */
    public void setSkill(View view) {

        String[] txtSkill = getResources().getStringArray(R.array.skills);

        if (view.getId() == R.id.skill1) {
            mSkill1.setChecked(true);
            mSkill2.setChecked(false);
            mSkill3.setChecked(false);
            mSkill4.setChecked(false);
            mSkill5.setChecked(false);
            mTxtSkill.setText(txtSkill[0]);
        } else if (view.getId() == R.id.skill2) {
            mSkill1.setChecked(true);
            mSkill2.setChecked(true);
            mSkill3.setChecked(false);
            mSkill4.setChecked(false);
            mSkill5.setChecked(false);
            mTxtSkill.setText(txtSkill[1]);
        } else if (view.getId() == R.id.skill3) {
            mSkill1.setChecked(true);
            mSkill2.setChecked(true);
            mSkill3.setChecked(true);
            mSkill4.setChecked(false);
            mSkill5.setChecked(false);
            mTxtSkill.setText(txtSkill[2]);
        } else if (view.getId() == R.id.skill4) {
            mSkill1.setChecked(true);
            mSkill2.setChecked(true);
            mSkill3.setChecked(true);
            mSkill4.setChecked(true);
            mSkill5.setChecked(false);
            mTxtSkill.setText(txtSkill[3]);
        } else if (view.getId() == R.id.skill5) {
            mSkill1.setChecked(true);
            mSkill2.setChecked(true);
            mSkill3.setChecked(true);
            mSkill4.setChecked(true);
            mSkill5.setChecked(true);
            mTxtSkill.setText(txtSkill[4]);
        }

    }

    /**
     * Scans down from box 5 and returns the first checked one. Because setSkill checks boxes
     * cumulatively, the top checked box is the chosen level.
     */
    public int getSkill() {

        if (mSkill5.isChecked()) {
            return 5;
        } else if (mSkill4.isChecked()) {
            return 4;
        } else if (mSkill3.isChecked()) {
            return 3;
        }  else if (mSkill2.isChecked()) {
            return 2;
        } else if (mSkill1.isChecked()) {
            return 1;
        } else {
            return 0;
        }

    }


  /**
   * Fetches the full sports list with no params and caches it in App.sports. It then flags each
   * cached sport whose id matches one of the profile's sports and refreshes whatever adapter
   * App.sportsAdapter holds. Errors are ignored, which leaves App.sports as it was.
   */
  private void wsSports() {
    GsonRequest<WSSportResult> gsonObjRequest = new GsonRequest<WSSportResult>(getResources().getString(R.string
            .url_base)+"/sports/allJson",
            WSSportResult.class, null,
            new Response.Listener<WSSportResult>() {
              @Override
              public void onResponse(WSSportResult response) {
                  Log.i("Volley", response.toString());
                  App.sports = response.getSports();

                  // Ids are compared with equals, and every cached entry carrying a matching id is
                  // flagged.
                  for (WSSportResult.Sports r : profileView.getSports()) {
                      for (int s = 0; s < App.sports.size();s++) {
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
              }
            });

    // Add the request to the RequestQueue.
    gsonObjRequest.setRetryPolicy(new DefaultRetryPolicy(3 * 1000, 3, 2));
    mVolleyQueue.add(gsonObjRequest);
  }

    /**
     * Takes the view only to fit a click-handler signature; the view is ignored.
     */
    public void selectSport(View view) {
        openSports();
    }


    /**
     * Helpers for the phone input mask, where '#' marks a character slot and every other mask
     * character is a literal.
     */
    public static abstract class Mask {
        /**
         * Strips the literal characters . - / ( and ), e.g. "(12)3" becomes "123".
         */
        public static String unmask(String s) {
            return s.replaceAll("[.]", "").replaceAll("[-]", "").replaceAll("[/]", "").replaceAll("[(]", "")
                    .replaceAll("[)]", "");
        }

    /**
     * Rebuilds the text on each change from its raw characters. When the raw text grew, literals
     * are inserted at their mask positions; when it shrank or stayed the same length, literal
     * positions are filled with raw characters instead. Example: typing 1 gives "(1", then typing
     * 2 gives "(12)". Characters beyond the mask's length are dropped.
     */
    public static TextWatcher insert(final String mask, final EditText ediTxt) {
        return new TextWatcher() {
            // Set just before our own setText, so the callback that setText triggers is not
            // reformatted again.
            boolean isUpdating;
            // Raw text of the last change, compared with the new one to tell typing from deleting.
            String old = "";

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                String str = Mask.unmask(s.toString());
                String mascara = "";
                // The callback echoed by setText only records the new raw text and clears the
                // flag.
                if (isUpdating) {
                    old = str;
                    isUpdating = false;
                    return;
                }
                int i = 0;
                for (char m : mask.toCharArray()) {
                    if (m != '#' && str.length() > old.length()) {
                        mascara += m;
                        continue;
                    }
                    // Running out of raw characters throws here and ends the loop, so the result
                    // stops after the last filled slot.
                    try {
                        mascara += str.charAt(i);
                    } catch (Exception e) {
                        break;
                    }
                    i++;
                }
                isUpdating = true;
                ediTxt.setText(mascara);
                // Puts the cursor at the end after each rewrite.
                ediTxt.setSelection(mascara.length());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        };
    }
    }

}
