/*
 * Static helpers for push: GCM registration, saving the notification options, handing out
 * increasing notification ids and reporting push events to the SDK server. State lives in the
 * shared preferences under AppsPanel.APPREF or in APParameters.registrationID, and no instance is
 * ever needed.
 */
package fr.caldano.push;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.android.gcm.GCMRegistrar;

import fr.caldano.APParameters;
import fr.caldano.AppsPanel;
import fr.caldano.logs.APLog;
import fr.caldano.wsmanager.APBaseUrl;
import fr.caldano.wsmanager.APWSManager;

import java.util.HashMap;
import java.util.Map;

public class APPushManager {

	public static void doyourjob(Context ctxt) {
		registrationToGCM(ctxt);
	}

	private static void registrationToGCM(Context ctxt) {

		// do the 2 checks
		GCMRegistrar.checkDevice(ctxt);
		// Both checks run before any registration id is read or requested.
		GCMRegistrar.checkManifest(ctxt);

		// Get GCM registration id
		String regId = GCMRegistrar.getRegistrationId(ctxt);
		APLog.printAPLog(APLog.SDK.PUSH, "regId > " + regId);
		
		// Check if regid already presents
		if (regId.equals("")) {
			// Registration is not present, register
			GCMRegistrar.register(ctxt.getApplicationContext(), APParameters.getSenderId());

		} else {
			APParameters.registrationID = regId;
		}
	}
	
	
	public static void changeNotificationOption(Context ctxt, APParameters.NotificationType typeNotif, String sonNotif) {
		SharedPreferences appspanelpref = ctxt.getSharedPreferences(AppsPanel.APPREF, Context.MODE_PRIVATE);
		SharedPreferences.Editor pushEditor = appspanelpref.edit();
		// The enum is stored by name, so reading it back needs NotificationType.valueOf with the
		// same names.
		pushEditor.putString("appush_typeNotif", typeNotif.name());
		pushEditor.putString("appush_sonNotif", sonNotif);
		pushEditor.commit();
	}
	
	public static int getIdnotification(Context ctxt) {
		SharedPreferences appspanelpref = ctxt.getSharedPreferences(AppsPanel.APPREF, Context.MODE_PRIVATE);
		SharedPreferences.Editor pushEditor = appspanelpref.edit();
		// Each call increments and saves the counter, so ids start at 1 (stored default 0) and
		// never repeat while the preferences last; a stored 4 gives 5 and saves 5.
		int idNotif = appspanelpref.getInt("appush_idnotif", 0);
		idNotif++;
		pushEditor.putInt("appush_idnotif", idNotif);
		pushEditor.commit();
		
		APLog.printAPLog(APLog.SDK.PUSH, "idNotif = " + idNotif);
		
		return idNotif;
	}

	
	public static void sendTrackPush(Context ctx, String typeTrack, String originalPush) {
		Map<String, String> param = new HashMap<String, String>();
		// The raw push text goes in the "message" parameter, and typeTrack chooses the server
		// action.
		param.put("message", originalPush);

		// With a null callback the outcome of the tracking request is not observed.
		APWSManager apwsmanager = new APWSManager(ctx, null);
		apwsmanager.callAPWSRequest(APBaseUrl.getSDKDomaine(), typeTrack, param, null,
				APWSManager.TypeMethod.GET, false);
	}
}
