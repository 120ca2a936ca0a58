/*
 * Shows an ad campaign page in a WebView that is built in code, with a centred text logo and a
 * thin progress bar at the bottom. Both onCreate and onNewIntent check connectivity and then call
 * load, which reads the URL and tracking ids from the current intent's extras. Progress callbacks
 * from the WebChromeClient drive the bar. When the page finishes, the WebViewClient fades the page
 * in and hides the logo and bar. A load error closes the activity.
 */
package br.com.fenvilix;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

@SuppressLint("SetJavaScriptEnabled")
public final class FenvilixActivity extends Activity {
	
	private WebView webview;
	private ProgressBar progress;
	private TextView logo;
	
	/**
	 * Each animation object is shared by the logo and the WebView, so the two views swap roles in
	 * load and in onPageFinished.
	 */
	private Animation fadeIn;
	private Animation fadeOut;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		fadeOut = new AlphaAnimation(1.0f, 0.0f);
		fadeOut.setInterpolator(new AccelerateInterpolator());
		fadeOut.setDuration(500);
		
		fadeIn = new AlphaAnimation(0.0f, 1.0f);
		fadeIn.setInterpolator(new DecelerateInterpolator());
		fadeIn.setDuration(250);
		
		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT);
		// Children are added in the order logo, WebView, bar, so each later child draws above the
		// earlier ones.
		RelativeLayout container = new RelativeLayout(this);
		container.setLayoutParams(lp);
		container.setBackgroundColor(Color.WHITE);
		
		RelativeLayout.LayoutParams logoLp = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		logoLp.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		logo = new TextView(this);
		logo.setLayoutParams(logoLp);
		logo.setText("powered by sampleads.example");
		logo.setTextSize(24f);
		logo.setTextColor(Color.parseColor("#DDDDDD"));
		container.addView(logo);
		
		webview = new WebView(this);
		webview.getSettings().setJavaScriptEnabled(true);
		webview.setWebChromeClient(new WebChromeClient() {
			
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				setValue(newProgress);
				
			}
			
		});
		
		webview.setWebViewClient(new WebViewClient() {
			
			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				logo.startAnimation(fadeOut);
				logo.setVisibility(View.GONE);
				
				webview.startAnimation(fadeIn);
				webview.setVisibility(View.VISIBLE);
				
				progress.setVisibility(View.GONE);
			}
			
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				// Any main-frame load error ends the activity instead of leaving an error page on
				// screen.
				finish();
			}
			
		});
		container.addView(webview);
		
		// The bar is 3 dp tall, converted to pixels; at density 2.0 this gives (int)(3 * 2.0) = 6
		// px.
		RelativeLayout.LayoutParams lpp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				(int) (3 * getResources().getDisplayMetrics().density));
		lpp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		
		progress = new ProgressBar(this, null,
				android.R.attr.progressBarStyleHorizontal);
		progress.setLayoutParams(lpp);
		// The maximum matches WebChromeClient progress, which runs from 0 to 100.
		progress.setMax(100);
		container.addView(progress);

		// Without a connection, a short toast is shown and the activity finishes, so no page is
		// requested.
		if (FenvilixHttpUtils.isConnected(this)) {
			load();
		} else {
			Toast.makeText(this, "Uma conexÃ£o ativa com a internet Ã© necessÃ¡ria!",
					Toast.LENGTH_SHORT).show();
			finish();
		}
		
		setContentView(container);
	}
	
	public void setValue(int progresso) {
		this.progress.setProgress(progresso);
	}
	
	private void load() {
		// Resets the screen to its loading state: the bar is back at 0, the WebView is hidden, and
		// the logo shows until onPageFinished reverses this.
		progress.setProgress(0);
		
		webview.startAnimation(fadeOut);
		webview.setVisibility(View.GONE);
		
		logo.startAnimation(fadeIn);
		logo.setVisibility(View.VISIBLE);
		
		progress.setVisibility(View.VISIBLE);
		
		final Bundle extras = getIntent().getExtras();
		
		// With no extras, nothing is tracked or loaded, and the logo stays on screen.
		if (extras != null) {
			// The tracking hit runs off the main thread; the URL load below does not wait for it.
			new AsyncTask<Void, Void, Void>() {

				@Override
				protected Void doInBackground(Void... params) {
					FenvilixTracking.hit(FenvilixTracking.Action.CLICKED, 
							extras.getString("campaignId"), extras.getString("publisherId"), 
							FenvilixActivity.this);
					return null;
				}
				
				
				
			}.execute();
			
			webview.loadUrl(extras.getString(FenvilixUtils.URL));
		}
		
		
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// This must come before load, because load reads extras through getIntent(); otherwise the
		// previous intent's URL would be loaded again.
		this.setIntent(intent);
		
		if (FenvilixHttpUtils.isConnected(this)) {
			load();
		} else {
			Toast.makeText(this, "Uma conexÃ£o ativa com a internet Ã© necessÃ¡ria!",
					Toast.LENGTH_SHORT).show();
			finish();
		}
		
		super.onNewIntent(intent);
	}

}
