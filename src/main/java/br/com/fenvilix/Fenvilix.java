/*
 * Keeps push tags and the opt-out flag in the "fenvilix" preferences and registers the device with
 * the push server. setTag and blockPush only write preferences. Nothing is sent until subscribe
 * runs, and it reads them back at that moment, so values must be stored before the call to go out
 * with it. subscribe gathers the app id, a device id, the GCM registration id, the flag and every
 * tag into one form and posts it. On a usable answer it calls each listener added so far.
 */
package br.com.fenvilix;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Subscribes the device to pushes. The tags and the opt-out are kept for the device and sent with
 * the subscription.
 */
public class Fenvilix {

	public interface OnFenvilixListener {
		void onFenvilixAliasCreated(String alias, String regId);
	}

	/**
	 * Tags share the preferences file with other entries such as "uuid" and "optout", so the
	 * prefix marks them. For example, setTag(c, "goplay_userid", "1") stores "tag_goplay_userid",
	 * which subscribe sends as tags[goplay_userid]=1.
	 */
	private static final String TAG_PREFIX = "tag_";
	/**
	 * Used as the preference key, the form field and the answer field.
	 */
	private static final String OPTOUT = "optout";

	private final String apiKey;
	private final List<OnFenvilixListener> listeners = new ArrayList<OnFenvilixListener>();

	public Fenvilix(String apiKey) {
		this.apiKey = apiKey;
	}

	public void addFenvilixListener(OnFenvilixListener listener) {
		listeners.add(listener);
	}

	public static void setTag(Context context, String key, String value) {
		FenvilixUtils.prefs(context).edit().putString(TAG_PREFIX + key, value).commit();
	}

	public static void blockPush(Context context, boolean block) {
		FenvilixUtils.prefs(context).edit().putBoolean(OPTOUT, block).commit();
	}

	public static boolean isPushBlocked(Context context) {
		return FenvilixUtils.prefs(context).getBoolean(OPTOUT, false);
	}

	/**
	 * Gets the push registration id, posts the device to the push server off the main thread and
	 * hands the alias and registration id it answers to the listeners on the main thread.
	 */
	public void subscribe(Context context) {
		// The task runs after subscribe returns, so it holds the application context rather than
		// the caller's.
		final Context app = context.getApplicationContext();
		new FenvilixAsyncTask<Void, Void, FenvilixDeviceInfo>() {

			@Override
			protected FenvilixDeviceInfo doInBackground(Void... nothing) {
				try {
					final HashMap<String, String> params = new HashMap<String, String>();
					final String appId = FenvilixUtils.getFenviLixMetadata(app, FenvilixUtils.SMARTP_APP_ID);
					params.put("apikey", apiKey);
					params.put("appid", appId);
					String uuid = FenvilixUtils.getIMEI(app);
					// Prefers the telephony device id; when that is null or empty, the per-install
					// UUID from the preferences is sent.
					params.put("uuid", uuid == null || uuid.isEmpty() ? FenvilixUtils.getUUID(app) : uuid);
					// register blocks until GCM answers and throws on failure, which lands in the
					// catch below.
					params.put("regId", GoogleCloudMessaging.getInstance(app).register(appId));
					params.put(OPTOUT, String.valueOf(isPushBlocked(app)));
					for (Map.Entry<String, ?> entry : FenvilixUtils.prefs(app).getAll().entrySet()) {
						if (entry.getKey().startsWith(TAG_PREFIX)) {
							params.put("tags[" + entry.getKey().substring(TAG_PREFIX.length()) + "]",
									String.valueOf(entry.getValue()));
						}
					}
					JSONObject device = new JSONObject(FenvilixHttpUtils.POST("subscribe", params));
					// optString yields an empty string for any key missing from the answer.
					return new FenvilixDeviceInfo(device.optString("alias"), device.optString("regId"),
							device.optString(OPTOUT), device.optString("createdAt"));
				} catch (Exception e) {
					// Any failure, from registration to an answer that is not a JSON object, ends
					// here; returning null keeps the listeners from being called.
					Log.e(FenvilixUtils.TAG, "subscribe failed", e);
					return null;
				}
			}

			@Override
			protected void onPostExecute(FenvilixDeviceInfo device) {
				if (device != null) {
					for (OnFenvilixListener listener : listeners) {
						listener.onFenvilixAliasCreated(device.alias, device.regId);
					}
				}
			}
		}.goInParallel();
	}
}
