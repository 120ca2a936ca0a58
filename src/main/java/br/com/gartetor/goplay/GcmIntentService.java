/*
 * Runs once per push intent and drops the intent early in the cases checked below. Otherwise it
 * reports a RECEIVED hit with the push's campaign and publisher ids. It then posts a notification
 * whose tap opens FenvilixActivity on the pushed url with those same ids.
 */
package br.com.gartetor.goplay;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;

import br.com.fenvilix.Fenvilix;
import br.com.fenvilix.FenvilixActivity;
import br.com.fenvilix.FenvilixTracking;
import br.com.fenvilix.FenvilixUtils;

import com.google.android.gms.gcm.GoogleCloudMessaging;

/**
 * Handles the pushes GcmBroadcastReceiver hands on: unless the device blocked pushes, tracks a
 * RECEIVED hit and shows a notification that opens the pushed page.
 */
public class GcmIntentService extends IntentService {

	/**
	 * Every push reuses this id, so a new notification replaces one still showing.
	 */
	private static final int NOTIFICATION_ID = 1;

	public GcmIntentService() {
		super("GcmIntentService");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		Bundle extras = intent.getExtras();
		// Intents without extras, any push while blocked, and GCM types other than a plain message
		// are ignored, with no hit and no notification.
		if (extras == null || Fenvilix.isPushBlocked(this) || !GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE
				.equals(GoogleCloudMessaging.getInstance(this).getMessageType(intent))) {
			return;
		}
		String campaignId = extras.getString("campaignId");
		String publisherId = extras.getString("publisherId");
		FenvilixTracking.hit(FenvilixTracking.Action.RECEIVED, campaignId, publisherId, this);

		// NEW_TASK is set because the activity is started from outside any activity.
		Intent open = new Intent(this, FenvilixActivity.class)
				.putExtra(FenvilixUtils.URL, extras.getString(FenvilixUtils.URL))
				.putExtra("campaignId", campaignId)
				.putExtra("publisherId", publisherId)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// FLAG_UPDATE_CURRENT makes the shared pending intent carry this push's extras rather than
		// an earlier one's; auto-cancel dismisses the notification on tap.
		Notification notification = new Notification.Builder(this)
				.setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(getString(R.string.app_name))
				.setContentText(extras.getString("message"))
				.setAutoCancel(true)
				.setContentIntent(PendingIntent.getActivity(this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT))
				.build();
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, notification);
	}
}
