/*
 * Demo host activity, keyed by its annotation, that shows demo_main behind demo_splash for 3000 ms
 * and forwards onCreate, onStop and onRestart to the AppsPanel singleton.
 */
package fr.caldano.test;

import android.os.Bundle;

import fr.caldano.AppsPanel;
import fr.caldano.R;
import fr.caldano.conf.APConfiguration;
import fr.caldano.splashscreen.AppsPanelActivity;

/**
 * The app activity that embeds the SDK: the one the host launches.
 */
@APConfiguration(appkey = "demo-key", appName = "demo")
public class DemoAppsPanelActivity extends AppsPanelActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// SplashTest expects the splash dialog gone after idle(3000).
		setContentView(R.layout.demo_main, R.layout.demo_splash, 3000);
		AppsPanel.getInstance().onCreate(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		AppsPanel.getInstance().onStop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		AppsPanel.getInstance().onRestart();
	}
}
