/*
 * Collects app, device, network, carrier, time zone and language details into one parameter map.
 * It sends them through APWSManager as a GET request for the "apns" action, with an "activated"
 * flag that shows whether a push registration ID is known.
 */
package fr.caldano;

import android.content.Context;
import android.os.Build;
import android.telephony.TelephonyManager;

import fr.caldano.logs.APLog;
import fr.caldano.utils.Utils;
import fr.caldano.wsmanager.APWSManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class APNS {

	public static void sendDeviceInformations(Context ctx) {
		APLog.printAPLog(APLog.SDK.INIT, "APP VERSION = "
				+ APParameters.getAppVersion());
		TelephonyManager tm = (TelephonyManager) ctx
				.getSystemService(Context.TELEPHONY_SERVICE);
		// The offset is in whole hours and includes daylight saving at the current instant.
		// Integer division truncates toward zero, so UTC+5:30 (19,800,000 ms) gives 5 and UTC-3:30
		// gives -3.
		int TimeZoneOffset = TimeZone.getDefault().getOffset(System.currentTimeMillis())
				/ (60 * 60 * 1000);
		Map<String, String> param = new HashMap<String, String>();
		param.put("appversion", APParameters.getAppVersion());
		param.put("devicetoken", APParameters.registrationID);
		param.put("devicename", Build.DEVICE);
		param.put("deviceversion", Build.VERSION.RELEASE);
		param.put("devicemodel", Build.MODEL);
		param.put("os_type", "Android");
		param.put("connection_type", Utils.typeConnection(ctx));
		param.put("sdkversion", APParameters.SDKVERSION);
		param.put("carrier", tm.getNetworkOperatorName());
		param.put("fuseau", String.valueOf(TimeZoneOffset));
		param.put("lang", Locale.getDefault().getLanguage());
		// "none" is the initial registrationID in APParameters. A device counts as active (7) only
		// once some other non-null ID has been stored.
		if (APParameters.registrationID != null && !APParameters.registrationID.equals("none")) {
			// ACTIVE DEVICE
			param.put("activated", "7");
		} else {
			// LIMITED USER DEVICE
			param.put("activated", "0");
		}
		// call Method
		APWSManager apwsmanager = new APWSManager(ctx, null);
		// The host name is built from the configured app name. For this GET request the map goes
		// in the third argument and null in the fourth; the crash report does the reverse for
		// POST.
		apwsmanager.callAPWSRequest("http://sdk." + APParameters.getAppName()
				+ ".sdkhost.example/?", APParameters.ACTION_APNS, param, null,
				APWSManager.TypeMethod.GET, false);

	}
}
