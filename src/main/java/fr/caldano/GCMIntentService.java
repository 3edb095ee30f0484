/*
 * Handles GCM callbacks. On registration it records the registration ID and reports the device. On
 * each push it stores the parsed message in shared preferences and posts a notification that opens
 * APPushDialog. Both callbacks first reload saved settings through APConfManager.loadSavedConfig
 * and go no further when that fails. onMessage keeps the context and builder in fields that
 * setNotificationOptions reads, so that method must run only after both are set.
 */
package fr.caldano;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;

import com.google.android.gcm.GCMBaseIntentService;

import fr.caldano.conf.APConfManager;
import fr.caldano.logs.APLog;
import fr.caldano.push.APPushDialog;
import fr.caldano.push.APPushManager;

import java.util.List;

/**
 * Réception des notifications push GCM
 * 
 * @See com.google.android.gcm.GCMBaseIntentService
 */
public class GCMIntentService extends GCMBaseIntentService {

	Context ct;
	SharedPreferences appspanelpref;
	NotificationCompat.Builder notificationBuilder;

	public GCMIntentService() {
		// The sender ID is read from APParameters when the system instantiates the service, so it
		// has to be set by then.
		super(APParameters.getSenderId());
	}

	public GCMIntentService(String senderId) {
		super(senderId);

		APLog.printAPLog(APLog.SDK.PUSH, "GCMIntentService = " + senderId);
	}

	@Override
	protected void onError(Context ctxt, String arg1) {
		APLog.printAPLog(APLog.SDK.PUSH, "GCM erreur");
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onMessage(Context ctxt, Intent intent) {

		APLog.printAPLog(APLog.SDK.PUSH, "Un push a été reçu !");
		ct = ctxt;
		SharedPreferences appspanelpref = ctxt.getSharedPreferences(AppsPanel.APPREF, Context.MODE_PRIVATE);
		SharedPreferences.Editor prefsEditor = appspanelpref.edit();

		// Without a loadable saved configuration the push is dropped: nothing is stored and no
		// notification appears.
		if (APConfManager.loadSavedConfig(ctxt)) {

			String originalPushMessage = intent.getStringExtra("message");
			if (originalPushMessage == null) {
				originalPushMessage = "";
			}
			APLog.printAPLog(APLog.SDK.PUSH, " le message brut = " + originalPushMessage);

			// Format du message : texte##url##persistant ; url et persistant absents valent "0"
			String tab[] = (originalPushMessage + "##0##0").split("##");
			// The appended suffix guarantees at least three parts. "Promo" gives
			// ["Promo","0","0"], and "Promo##page" gives ["Promo","page","0","0"], where the extra
			// part is ignored.
			String pushMessage = tab[0];
			String urlWebView = tab[1];
			String persistant = tab[2];

			// These values are written under fixed keys and committed synchronously before the
			// notification is built, so each push overwrites the previous one's values.
			prefsEditor.putString("appush_persist", persistant);
			prefsEditor.putString("appush_msg", pushMessage);
			prefsEditor.putString("appush_url", urlWebView);
			prefsEditor.putString("appush_original", originalPushMessage);
			prefsEditor.commit();

			// Création de la Notification
			String notificationTitle = getResources().getString(R.string.push_title_default);
			int notificationIconId = APParameters.getNotificationIcon();
			NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);

			notificationBuilder = new NotificationCompat.Builder(this).setSmallIcon(notificationIconId);
			notificationBuilder.setContentTitle(notificationTitle).setContentText(pushMessage);

			// No task runs when the push starts the app's process: the app is then not in the foreground
			List<ActivityManager.RunningTaskInfo> tasks = ((ActivityManager) ctxt.getSystemService(Context.ACTIVITY_SERVICE)).getRunningTasks(1);
			// getRunningTasks(1) returns at most the top task. Comparing its package
			// case-insensitively with ours decides whether the app is in front, and only then is
			// the push tracked as received with the app open.
			String packageAvantPlanName = tasks.isEmpty() ? "" : tasks.get(0).topActivity.getPackageName();
			if (!ctxt.getPackageName().equalsIgnoreCase(packageAvantPlanName))
				APLog.printAPLog(APLog.SDK.PUSH, "receive push app not open or in the foreground");
			else {
				APLog.printAPLog(APLog.SDK.PUSH, "receive push app open");
				APPushManager.sendTrackPush(ctxt, APParameters.ACTION_PUSH_APPOPEN, originalPushMessage);
			}

			Intent notifIntent = new Intent(ctxt.getApplicationContext(), APPushDialog.class);
			notifIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			// Request code 0, flags 0 and an identical intent let the system hand back the same
			// PendingIntent for every push; a tap always just opens APPushDialog.
			PendingIntent contentIntent = PendingIntent.getActivity(ctxt, 0, notifIntent, 0);

			notificationBuilder.setContentIntent(contentIntent);

			setNotificationOptions();

			notificationManager.notify(APPushManager.getIdnotification(ctxt), notificationBuilder.build());
		}
	}

	@Override
	protected void onUnregistered(Context ctxt, String arg1) {

	}

	@Override
	protected void onRegistered(Context ctxt, String registrationId) {
		ct = ctxt;
		// The ID is kept in APParameters for later calls; the device is reported only if the saved
		// configuration loads.
		APParameters.registrationID = registrationId;

		APLog.printAPLog(APLog.SDK.PUSH, "ID PUSH = " + registrationId);

		if (APConfManager.loadSavedConfig(ctxt)) {
			APNS.sendDeviceInformations(ctxt);
		}
	}

	private void setNotificationOptions() {
		appspanelpref = ct.getSharedPreferences(AppsPanel.APPREF, Context.MODE_PRIVATE);
		// Missing settings fall back to sound plus vibration, and a missing sound name means the
		// system default sound.
		String typeNotif = appspanelpref.getString("appush_typeNotif", APParameters.NotificationType.SOUNDVIBRATE.name());
		String sonNotif = appspanelpref.getString("appush_sonNotif", null);
		Uri uriSon;
		/* ************************ */
		/* * DEFINITION DE LA LED * */
		/* ************************ */
		notificationBuilder.setAutoCancel(true);
		// Green LED, on for 300 ms and off for 1000 ms; auto-cancel removes the notification once
		// it is tapped.
		notificationBuilder.setLights(Color.GREEN, 300, 1000);

		// Son et vibreur
		if (APParameters.NotificationType.SOUNDVIBRATE.name().equals(typeNotif)) {
			// The pattern alternates off and on in milliseconds: wait 200, vibrate 300, wait 400,
			// vibrate 500.
			notificationBuilder.setVibrate(new long[] { 200, 300, 400, 500 });
			if (sonNotif != null) {

				// Builds an android.resource URI for a res/raw file named by sonNotif, so "ding"
				// becomes .../raw/ding under this package.
				uriSon = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + ct.getPackageName() + "/raw/"
						+ sonNotif);
				notificationBuilder.setSound(uriSon);
			} else
				notificationBuilder.setDefaults(Notification.DEFAULT_SOUND);

			APLog.printAPLog(APLog.SDK.PUSH, "NOTIF TYPE = Son + Vibreur");
		}
		// Vibreur
		else if (APParameters.NotificationType.VIBRATE.name().equals(typeNotif)) {
			notificationBuilder.setVibrate(new long[] { 200, 300, 400, 500 });
			APLog.printAPLog(APLog.SDK.PUSH, "NOTIF TYPE = Vibreur");
		}
		// Son
		else if (APParameters.NotificationType.SOUND.name().equals(typeNotif)) {
			if (sonNotif != null) {
				uriSon = Uri.parse(ContentResolver.SCHEME_ANDROID_RESOURCE + "://" + ct.getPackageName() + "/raw/"
						+ sonNotif);
				notificationBuilder.setSound(uriSon);
			} else
				notificationBuilder.setDefaults(Notification.DEFAULT_SOUND);
			APLog.printAPLog(APLog.SDK.PUSH, "NOTIF TYPE = Son");
		}
		// Silence
		else if (APParameters.NotificationType.SILENCE.name().equals(typeNotif)) {
			// A type string matching none of the four names gets no sound or vibration, only the
			// LED and auto-cancel set above.
			APLog.printAPLog(APLog.SDK.PUSH, "NOTIF TYPE = Silencieux");
		}
	}
}
