/*
 * Full-screen web view that opens the link of the last push. The URL and raw push text come from
 * the same preference keys APPushDialog reads. Each finished page load is reported to the server,
 * and Back returns to the app's activity when a saved config loads.
 */
package fr.caldano.push;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.http.SslError;
import android.os.Bundle;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import fr.caldano.APParameters;
import fr.caldano.AppsPanel;
import fr.caldano.conf.APConfManager;

@SuppressLint("SetJavaScriptEnabled")
public class APPushWebview extends Activity {
	private SharedPreferences appspanelpref;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The layout is built in code: a vertical LinearLayout and its WebView both fill the
		// screen.
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				LinearLayout.LayoutParams.MATCH_PARENT);
		layout.setLayoutParams(layoutParams);

		WebView wvSite = new WebView(this);
		wvSite.setLayoutParams(layoutParams);

		layout.addView(wvSite);
		setContentView(layout);

		// read the push data
		appspanelpref = getSharedPreferences(AppsPanel.APPREF, MODE_PRIVATE);

		// Unlike APPushDialog, the default here is the empty string, not "0".
		String pushUrl = appspanelpref.getString("appush_url", "");
		final String original=appspanelpref.getString("appush_original", "");

		WebSettings webSettings = wvSite.getSettings();
		// JavaScript is enabled; the class-level SuppressLint covers this lint warning.
		webSettings.setJavaScriptEnabled(true);
		wvSite.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				// Cancelling the handler stops a page with a certificate error from loading.
				handler.cancel();
			}
			
			@Override
			public void onPageFinished(WebView view, String url) {
				// This fires once per finished page, so following links inside the view reports
				// another load each time.
				APPushManager.sendTrackPush(APPushWebview.this, APParameters.ACTION_PUSH_URLOAD, original);
				
				super.onPageFinished(view, url);
			}
		});

		wvSite.loadUrl(pushUrl);

	}
	
	@Override
	public void onBackPressed() {
		// The config is reloaded only to find the activity to return to; without it, Back just
		// finishes.
		if (APConfManager.loadSavedConfig(APPushWebview.this)) {
			Class openPushClass = APParameters.getMyActivity();
			
			Intent backToApp  = new Intent(APPushWebview.this, openPushClass);
			backToApp.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
			startActivity(backToApp);
		}
		
		finish();
	}
}
