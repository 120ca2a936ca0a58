package br.com.fenvilix;

import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;

/**
 * Class responsible to hit FenviLix API to sync statistics
 * 
 */
public final class FenvilixTracking {
    
	/**
	 * Basic types of actions
	 */
	public enum Action {SEND, RECEIVED, CLICKED, INSTALLED, ONLINE}

    /**
     * Hits an action
     * 
     * @param action the action to report
     * @param campaignId the campaign id, or null
     * @param publisherId the publisher id, or null
     * @param context the context used to read device data
     */
    public static void hit(final Action action,
            final String campaignId, final String publisherId,
            final Context context) {
    	try {
    		// When the device is offline the hit is dropped, not queued.
    		if (FenvilixHttpUtils.isConnected(context)) {
    		     final HashMap<String, String> params = new
                         HashMap<String, String>();
				
				// Falls back to the UUID when the IMEI is null or empty.
				String uuid = FenvilixUtils.getIMEI(context);
				if (uuid == null || "".equals(uuid)) {
					uuid = FenvilixUtils.getUUID(context);
				}
				params.put("uuid", uuid);
				
				// Action
				params.put("action", action.name());
				
				// Campaign Id && Publisher Id
                params.put("campaignId",
                        campaignId == null ? "N/I" : campaignId);
                // Null ids are sent as "N/I" rather than left out of the form.
                params.put("publisherId",
                        publisherId == null ? "N/I" : publisherId);
				
				// Carrier
				params.put("carrier",
						FenvilixUtils.getCarrierName(context));
				
				// Latlong
				params.put("latlong",
                        FenvilixUtils.getLastKnowLocation(context));
				
				// AppId
				params.put("appid", FenvilixUtils.getFenviLixMetadata(context,
                        FenvilixUtils.SMARTP_APP_ID));
				
                // API key
                params.put("devid", FenvilixUtils.getFenviLixMetadata(context,
                        FenvilixUtils.SMARTP_API_KEY));
				
				// Android Framework Version
				params.put("framework", Build.VERSION.RELEASE);
				
				// SDK Version
				params.put("sdk_v", context.getString(R.string.sdk_version_name));
				
				// Platform Id
				params.put("plataformId", "ANDROID");
	            
	            // Blocks the calling thread through all retries and backoff sleeps, up to about 45
	            // s plus request time.
	            FenvilixHttpUtils.POST("hit", params);	
    		}	
		} catch (final UnsupportedEncodingException e) {
			// This catch exists because POST declares the exception; failed requests are already
			// logged inside POST.
			Log.e(FenvilixUtils.TAG, e.getMessage(), e);
		}
    }
}
