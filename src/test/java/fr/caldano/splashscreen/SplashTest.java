/*
 * Tests splash screens: the demo activity's splash dialog, themed APSplashscreen, covers the white
 * main layout until its 3000 ms delay, and AppsPanel.getSplashscreen shows a layout, then starts
 * the next activity and finishes.
 */
package fr.caldano.splashscreen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.ColorDrawable;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.view.ViewGroup;

import fr.caldano.AppsPanel;
import fr.caldano.R;
import fr.caldano.SdkTestCase;
import fr.caldano.test.DemoAppsPanelActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

public class SplashTest extends SdkTestCase {

	/**
	 * Background of demo_splash's root view, told apart from the white 0xFFFFFFFF of demo_main.
	 */
	private static final int SPLASH_COLOR = 0xFF1E88E5;

	@Test
	public void theAppsSplashDialogCoversItsLayoutUntilTheDelay() {
		DemoAppsPanelActivity activity = launch().get();
		// Right after setup, the first dialog shown is the splash.
		Dialog splash = shownDialogs().get(0);
		assertTrue(splash.isShowing());
		assertEquals(R.style.APSplashscreen, ((ContextThemeWrapper) splash.getContext()).getThemeResId());
		assertEquals(SPLASH_COLOR, color(splash.findViewById(android.R.id.content)));
		assertEquals(0xFFFFFFFF, color(activity.findViewById(android.R.id.content)));
		idle(3000);
		assertFalse(splash.isShowing());
	}

	@Test
	public void getSplashscreenShowsTheLayoutThenTheNextActivity() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// With a 250 ms delay, awaitStarted sees the next activity well within its 10 s.
		AppsPanel.getSplashscreen(R.layout.demo_splash, DemoAppsPanelActivity.class, 250, activity);
		assertEquals(SPLASH_COLOR, color(activity.findViewById(android.R.id.content)));
		assertEquals(DemoAppsPanelActivity.class.getName(), awaitStarted(activity).getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	/**
	 * Reads the ColorDrawable of the content view's first child, so each layout's root needs a
	 * plain color background.
	 */
	private static int color(View content) {
		return ((ColorDrawable) ((ViewGroup) content).getChildAt(0).getBackground()).getColor();
	}
}
