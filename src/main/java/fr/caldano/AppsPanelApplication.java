/*
 * Application subclass whose lifecycle callbacks add no behavior of their own.
 */
package fr.caldano;

import android.app.Application;

public class AppsPanelApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();

	}
	@Override
	public void onTerminate() {

	}


}
