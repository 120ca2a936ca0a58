/*
 * Delivers a fake GCM push through GcmBroadcastReceiver, checks that it starts GcmIntentService,
 * and runs that service's handler directly. It then reads the tracking hit from the stub server
 * and the posted notification. One test checks that the tap intent carries url, campaign and
 * publisher; the other blocks pushes first and expects neither.
 */
package br.com.gartetor.goplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import br.com.fenvilix.Fenvilix;
import br.com.fenvilix.FenvilixActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.Map;

public class GcmIntentServiceTest extends AppTestBase {

	private NotificationManager push() {
		// The RECEIVE action and these extras mimic what GCM delivers for a push.
		Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("url", base + "ad")
				.putExtra("campaignId", "c7").putExtra("publisherId", "p3").putExtra("message", "Quadra livre");
		new GcmBroadcastReceiver().onReceive(app, message);
		Intent started = shadowOf(app).getNextStartedService();
		assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
		// onHandleIntent runs on the test thread, so its hit and notification exist when push
		// returns.
		Robolectric.buildService(GcmIntentService.class, started).create().get().onHandleIntent(started);
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Test
	public void pushTracksAndNotifiesWithTheAdPage() {
		NotificationManager notifications = push();
		Map<String, String> hit = server.received("hit").get(0);
		assertEquals("RECEIVED", hit.get("action"));
		assertEquals("c7", hit.get("campaignId"));
		assertEquals("p3", hit.get("publisherId"));
		Notification shown = shadowOf(notifications).getAllNotifications().get(0);
		// The pending intent's saved intent shows where a tap would lead.
		Intent tap = shadowOf(shown.contentIntent).getSavedIntent();
		assertEquals(FenvilixActivity.class.getName(), tap.getComponent().getClassName());
		assertEquals(base + "ad", tap.getStringExtra("url"));
		assertEquals("c7", tap.getStringExtra("campaignId"));
		assertEquals("p3", tap.getStringExtra("publisherId"));
	}

	@Test
	public void blockedPushIsNeitherTrackedNorShown() {
		// Set before the push, so the service's blocked check ends it early.
		Fenvilix.blockPush(app, true);
		NotificationManager notifications = push();
		assertTrue(server.received("hit").isEmpty());
		assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
	}
}
