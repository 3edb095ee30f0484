/*
 * The start: Robolectric, the host, launches the demo app's activity against the web service
 * stand-in and does the host's part of a device and no more: a location fix, the main looper run
 * long enough for the SDK's work, the services the app starts, a stop and a restart. It prints the
 * SDK's log, the title, message and items of each dialog shown, and the stand-in's lines.
 *
 *   mvn -q test -Dtest=DemoStart -Dsurefire.failIfNoSpecifiedTests=false
 */
package stub;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import fr.caldano.GCMIntentService;
import fr.caldano.test.DemoAppsPanelActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

@RunWith(RobolectricTestRunner.class)
public class DemoStart {

	private final Set<Dialog> printed = new HashSet<Dialog>();

	@Test
	public void start() throws Exception {
		ShadowLog.stream = System.out;
		WebServiceStub server = WebServiceStub.start(WebServiceStub.DATA);
		// As a device's runtime does, an uncaught exception is reported.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> e.printStackTrace(System.out));

		System.out.println("[host] launching DemoAppsPanelActivity");
		ActivityController<DemoAppsPanelActivity> app = Robolectric.buildActivity(DemoAppsPanelActivity.class).setup();
		run(6000);

		System.out.println("[host] location fix 48.8566, 2.3522");
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(48.8566);
		fix.setLongitude(2.3522);
		fix.setTime(System.currentTimeMillis());
		LocationManager locations = (LocationManager) app.get().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(locations).simulateLocation(fix);
		run(3000);

		System.out.println("[host] stopping the activity");
		app.pause().stop();
		run(2000);
		System.out.println("[host] restarting the activity");
		app.restart().resume();
		run(4000);
		server.stop();
	}

	private void run(long millis) throws InterruptedException {
		for (long elapsed = 0; elapsed < millis; elapsed += 100) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
			if (service != null) {
				System.out.println("[host] starting service " + service.getComponent().getClassName());
				Robolectric.buildService(GCMIntentService.class, service).create().startCommand(0, 1);
			}
			// A copy: the SDK's background thread may show a dialog meanwhile.
			for (Dialog dialog : ShadowDialog.getShownDialogs().toArray(new Dialog[0])) {
				if (dialog != null && dialog.isShowing() && printed.add(dialog)) {
					print(dialog);
				}
			}
			Thread.sleep(100);
		}
	}

	private static void print(Dialog dialog) {
		if (dialog instanceof AlertDialog) {
			ShadowAlertDialog alert = shadowOf((AlertDialog) dialog);
			System.out.println("[dialog] title: " + alert.getTitle() + " | message: " + alert.getMessage()
					+ " | items: " + (((AlertDialog) dialog).getListView() == null ? "none" : Arrays.toString(alert.getItems())));
			return;
		}
		ImageView picture = findImage(dialog.getWindow().getDecorView());
		if (picture != null && picture.getDrawable() instanceof BitmapDrawable) {
			BitmapDrawable image = (BitmapDrawable) picture.getDrawable();
			System.out.println("[dialog] picture " + image.getBitmap().getWidth() + "x" + image.getBitmap().getHeight());
		} else {
			System.out.println("[dialog] layout");
		}
	}

	private static ImageView findImage(View view) {
		if (view instanceof ImageView) {
			return (ImageView) view;
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ImageView found = findImage(((ViewGroup) view).getChildAt(i));
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
