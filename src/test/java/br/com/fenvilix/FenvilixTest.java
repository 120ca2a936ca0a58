/*
 * Exercises the push SDK against the stub server. It checks FenvilixActivity loading a pushed
 * page, tracking the click, swapping its placeholder for the WebView, and closing on a load error
 * or when offline. It also checks the fields of a tracking hit and FenvilixHttpUtils' GET, POST
 * and retry. Requests reach the stub because AppTestBase points PROXY_HOST at it.
 */
package br.com.fenvilix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import br.com.gartetor.goplay.AppTestBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.URL;
import java.util.HashMap;
import java.util.Map;

import stub.ApiServer;

public class FenvilixTest extends AppTestBase {

	/**
	 * With no active network the SDK's online check fails, which the tests use to make the screen
	 * close and a hit be dropped.
	 */
	private void offline() {
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
	}

	/**
	 * setup() runs the activity through resume, so loading and the click hit start before it
	 * returns.
	 */
	private ActivityController<FenvilixActivity> openAd(String page) {
		return Robolectric.buildActivity(FenvilixActivity.class,
				new Intent(app, FenvilixActivity.class).putExtra(FenvilixUtils.URL, base + page).putExtra("campaignId", "c7")).setup();
	}

	@Test
	public void adScreenTracksLoadsAndReloads() {
		ActivityController<FenvilixActivity> controller = openAd("ad");
		// The content view's first child holds the placeholder at index 0 and the WebView at index
		// 1.
		ViewGroup container = (ViewGroup) ((ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
		View placeholder = container.getChildAt(0);
		WebView web = (WebView) container.getChildAt(1);
		assertEquals(base + "ad", shadowOf(web).getLastLoadedUrl());
		// The hit posts asynchronously, so the main looper is pumped until the server records it.
		assertTrue(idleUntil(() -> !server.received("hit").isEmpty()));
		assertEquals("CLICKED", server.received("hit").get(0).get("action"));
		assertEquals(View.VISIBLE, placeholder.getVisibility());
		// Robolectric's WebView fetches nothing, so the client's callbacks are called by hand.
		shadowOf(web).getWebViewClient().onPageFinished(web, base + "ad");
		assertEquals(View.GONE, placeholder.getVisibility());
		assertEquals(View.VISIBLE, web.getVisibility());

		// A new intent to the open screen loads its url in the same WebView.
		controller.newIntent(new Intent().putExtra(FenvilixUtils.URL, base + "ad2"));
		assertEquals(base + "ad2", shadowOf(web).getLastLoadedUrl());
		// A load error reported for the page finishes the activity.
		shadowOf(web).getWebViewClient().onReceivedError(web, -2, "unreachable", base + "ad2");
		assertTrue(controller.get().isFinishing());
	}

	@Test
	public void adScreenOfflineToastsAndCloses() {
		offline();
		assertTrue(openAd("ad").get().isFinishing());
		assertEquals("Uma conexÃ£o ativa com a internet Ã© necessÃ¡ria!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void hitCarriesEveryField() {
		// The last known fix makes latlong "-23.55,-46.63".
		setLocation(-23.55, -46.63);
		// A null campaign id goes out as "N/I".
		FenvilixTracking.hit(FenvilixTracking.Action.SEND, null, "p3", app);
		Map<String, String> hit = server.received("hit").get(0);
		assertEquals(FenvilixUtils.getUUID(app), hit.get("uuid"));
		assertEquals("SEND", hit.get("action"));
		assertEquals("N/I", hit.get("campaignId"));
		assertEquals("p3", hit.get("publisherId"));
		assertEquals("-23.55,-46.63", hit.get("latlong"));
		assertEquals("goplay", hit.get("appid"));
		assertEquals("goplay-key", hit.get("devid"));
		assertEquals(Build.VERSION.RELEASE, hit.get("framework"));
		assertEquals(app.getString(R.string.sdk_version_name), hit.get("sdk_v"));
		assertEquals("ANDROID", hit.get("plataformId"));
		// Only the presence of carrier is checked, since its value depends on the emulated
		// telephony.
		assertTrue(hit.containsKey("carrier"));

		offline();
		// Offline, this hit is not sent, so the server still holds one.
		FenvilixTracking.hit(FenvilixTracking.Action.SEND, "c7", "p3", app);
		assertEquals(1, server.received("hit").size());
	}

	@Test
	public void httpGetAndPostReturnTheBody() throws Exception {
		assertTrue(FenvilixHttpUtils.GET("sports/allJson").contains("Futebol"));
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("action", "ONLINE");
		assertEquals("{\"hits\":1}", FenvilixHttpUtils.POST("hit", params));
	}

	@Test
	public void failedRequestIsRetriedAfterBackoffUntilInterrupted() throws Exception {
		// With the server down, GET keeps retrying on its own thread. A new server on the same
		// port 500 ms later lets a retry succeed within the 10 s join.
		stopServerNow();
		String[] body = new String[2];
		Thread retrying = new Thread(() -> body[0] = FenvilixHttpUtils.GET("sports/allJson"));
		retrying.start();
		Thread.sleep(500);
		server = new ApiServer(new URL(base).getPort());
		retrying.join(10000);
		assertTrue(body[0].contains("Futebol"));

		stopServerNow();
		Thread interrupted = new Thread(() -> {
			// Interrupting the thread before the call makes the retry loop give up and return an
			// empty string instead of waiting.
			Thread.currentThread().interrupt();
			body[1] = FenvilixHttpUtils.GET("sports/allJson");
		});
		interrupted.start();
		// If the loop kept waiting, body[1] would still be null after 1 s, and the assertion
		// fails.
		interrupted.join(1000);
		assertEquals("", body[1]);
	}
}
