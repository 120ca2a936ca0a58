package br.com.fenvilix;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import java.util.UUID;

/**
 * Device data and settings the SDK sends with its requests.
 */
public final class FenvilixUtils {

	public static final String TAG = "Fenvilix";

	/**
	 * Name of the extra that carries the page address.
	 */
	public static final String URL = "url";

	/**
	 * Names of the manifest meta-data that hold the app id and the API key.
	 */
	public static final String SMARTP_APP_ID = "br.com.fenvilix.APP_ID";
	public static final String SMARTP_API_KEY = "br.com.fenvilix.API_KEY";

	static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("fenvilix", Context.MODE_PRIVATE);
	}

	public static String getFenviLixMetadata(Context context, String name) {
		try {
			Bundle metaData = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData;
			return metaData == null ? null : metaData.getString(name);
		} catch (PackageManager.NameNotFoundException e) {
			return null;
		}
	}

	/**
	 * Null where the device id can't be read.
	 */
	public static String getIMEI(Context context) {
		try {
			return telephony(context).getDeviceId();
		} catch (RuntimeException e) {
			return null;
		}
	}

	/**
	 * Made once per install and kept.
	 */
	public static synchronized String getUUID(Context context) {
		String uuid = prefs(context).getString("uuid", null);
		if (uuid == null) {
			uuid = UUID.randomUUID().toString();
			prefs(context).edit().putString("uuid", uuid).commit();
		}
		return uuid;
	}

	public static String getCarrierName(Context context) {
		return telephony(context).getNetworkOperatorName();
	}

	/**
	 * "lat,long" of the last known fix of any enabled provider, empty when there is none.
	 */
	public static String getLastKnowLocation(Context context) {
		try {
			LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			for (String provider : lm.getProviders(true)) {
				Location location = lm.getLastKnownLocation(provider);
				if (location != null) {
					return location.getLatitude() + "," + location.getLongitude();
				}
			}
		} catch (RuntimeException e) {
			// No permission to read the location.
		}
		return "";
	}

	private static TelephonyManager telephony(Context context) {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}
}
