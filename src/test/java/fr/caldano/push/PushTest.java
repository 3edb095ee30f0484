/*
 * Tests push: the registration intent started at launch drives GCMIntentService to resend apns
 * with the token; a received message is split into text, link and persist flag, stored in
 * appspanel.pref and notified with the stored vibrate option; APPushDialog tracks the open and
 * returns to the app; and APPushWebview loads the link and tracks the load.
 */
package fr.caldano.push;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.WebView;

import fr.caldano.APParameters;
import fr.caldano.GCMIntentService;
import fr.caldano.SdkTestCase;
import fr.caldano.test.DemoAppsPanelActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

import java.util.Collections;

public class PushTest extends SdkTestCase {

	/**
	 * The text, link and persist flag are joined by "##"; the tests expect "1" stored as
	 * appush_persist and the link as appush_url.
	 */
	private static final String PUSH = "Promo d'hiver##http://demo.sdkhost.example/hiver##1";

	@Test
	public void theRegistrationIdReachesOnRegisteredWhichResendsDeviceInformation() {
		launch();
		Intent[] registration = new Intent[1];
		// The test runs GCMIntentService on the intent that the SDK itself started at launch.
		await("registration", () -> (registration[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null);
		Robolectric.buildService(GCMIntentService.class, registration[0]).create().startCommand(0, 1);
		// The apns call with activated "7" must carry the registration id as devicetoken.
		await("apns activated", () -> server.received("apns").stream().anyMatch(apns -> "7".equals(apns.get("activated"))));
		assertEquals(APParameters.registrationID, server.received("apns").stream()
				.filter(apns -> "7".equals(apns.get("activated"))).findFirst().get().get("devicetoken"));
	}

	@Test
	public void aPushIsStoredTrackedAndNotifiedWithTheStoredOptions() {
		Context context = launch().get();
		awaitCall("apns");
		// VIBRATE is stored first, so the notification must have the pattern {200, 300, 400, 500}
		// and no default sound.
		APPushManager.changeNotificationOption(context, APParameters.NotificationType.VIBRATE, null);
		// Puts the demo activity on top of the running tasks; with it there, the push is expected
		// to send trackpushappopen.
		ActivityManager.RunningTaskInfo foreground = new ActivityManager.RunningTaskInfo();
		foreground.topActivity = new ComponentName(context, DemoAppsPanelActivity.class);
		shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(foreground));

		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", PUSH);
		Robolectric.buildService(GCMIntentService.class, push).create().startCommand(0, 1);
		NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		await("notified", () -> shadowOf(notifications).size() == 1);
		Notification notification = shadowOf(notifications).getAllNotifications().get(0);
		assertEquals("Promo d'hiver", notification.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("Demo AppsPanel", notification.extras.getString(Notification.EXTRA_TITLE));
		assertArrayEquals(new long[] { 200, 300, 400, 500 }, notification.vibrate);
		assertEquals(0, notification.defaults & Notification.DEFAULT_SOUND);
		assertEquals(PUSH, awaitCall("trackpushappopen").get(0).get("message"));
		SharedPreferences stored = context.getSharedPreferences("appspanel.pref", 0);
		assertEquals("http://demo.sdkhost.example/hiver", stored.getString("appush_url", null));
		assertEquals("1", stored.getString("appush_persist", null));

		// With no running task and a message without "##" parts, a second notification is posted
		// and appush_url becomes "0".
		shadowOf((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.emptyList());
		Robolectric.buildService(GCMIntentService.class, new Intent(push).putExtra("message", "Bonjour")).create().startCommand(0, 2);
		await("notified without link", () -> shadowOf(notifications).size() == 2);
		assertEquals("0", stored.getString("appush_url", null));
	}

	@Test
	public void thePushDialogTracksTheOpenAndFermerGoesBackToTheApp() {
		APPushDialog dialog = openPush();
		AlertDialog shown = awaitDialog("Promo d'hiver");
		assertEquals("Demo AppsPanel", String.valueOf(shadowOf(shown).getTitle()));
		assertEquals(PUSH, awaitCall("trackpushopen").get(0).get("message"));
		awaitCall("trackpushopenappopen");
		// The negative button must start DemoAppsPanelActivity and finish the dialog activity.
		shown.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		assertEquals(DemoAppsPanelActivity.class.getName(), awaitStarted(dialog).getComponent().getClassName());
		assertTrue(dialog.isFinishing());
	}

	@Test
	public void itsLinkOpensInTheWebviewWhichTracksTheLoad() {
		APPushDialog dialog = openPush();
		// The neutral button opens the stored link in APPushWebview.
		awaitDialog("Promo d'hiver").getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		Intent link = awaitStarted(dialog);
		assertEquals(APPushWebview.class.getName(), link.getComponent().getClassName());

		APPushWebview webview = Robolectric.buildActivity(APPushWebview.class, link).setup().get();
		WebView page = find(webview);
		ShadowWebView shadow = shadowOf(page);
		assertEquals("http://demo.sdkhost.example/hiver", shadow.getLastLoadedUrl());
		// Robolectric's WebView loads no page, so the test calls onPageFinished itself to trigger
		// trackpushurlload.
		shadow.getWebViewClient().onPageFinished(page, shadow.getLastLoadedUrl());
		assertEquals(PUSH, awaitCall("trackpushurlload").get(0).get("message"));
	}

	/**
	 * Fills appspanel.pref as a received push would before APPushDialog starts, since the dialog
	 * shows what it reads there.
	 */
	private APPushDialog openPush() {
		Context context = launch().get();
		awaitCall("apns");
		context.getSharedPreferences("appspanel.pref", 0).edit().putString("appush_msg", "Promo d'hiver")
				.putString("appush_url", "http://demo.sdkhost.example/hiver").putString("appush_original", PUSH).commit();
		return Robolectric.buildActivity(APPushDialog.class).setup().get();
	}

	/**
	 * The web view is the first child of the content view's first child.
	 */
	private static WebView find(APPushWebview webview) {
		android.view.ViewGroup content = webview.findViewById(android.R.id.content);
		return (WebView) ((android.view.ViewGroup) content.getChildAt(0)).getChildAt(0);
	}
}
