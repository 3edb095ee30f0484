/*
 * Derives a device identifier and stores it Base64-encoded in APParameters. The telephony device
 * ID is used when it is present; otherwise a UUID is built from the Wi-Fi MAC address and the
 * Settings ANDROID_ID string.
 */
package fr.caldano;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import fr.caldano.logs.APLog;
import fr.caldano.utils.Base64;

import java.util.UUID;

public class APAndroidId {

    /**
     * Precondition: the context must supply the telephony service. If the telephony ID is null and
     * generateDeviceId also returns null, APParameters keeps its previous device UID. The value
     * written to the log is the raw ID, not the encoded one.
     */
    protected static void setDeviceUID(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm.getDeviceId() == null) {
            if (generateDeviceId(context) != null) {
                APParameters.setDeviceUID(Base64.encodeStrtoStr(generateDeviceId(context)));
                APLog.printAPLog(APLog.SDK.INIT, "Device UID ALTERNATIVE = " + generateDeviceId(context));
            }
        } else {
            APParameters.setDeviceUID(Base64.encodeStrtoStr(tm.getDeviceId()));
            APLog.printAPLog(APLog.SDK.INIT, "Device UID = " + tm.getDeviceId());
        }
    }

    /**
     * The high 64 bits of the UUID come from the hash of the ANDROID_ID text and the low 64 bits
     * from the hash of the MAC address. Each int hash is sign-extended to a long, so a hash of -1
     * gives "ffffffff-ffff-ffff" and a hash of 1 gives "00000000-0000-0001". Returns null when the
     * MAC address is null.
     */
    private static String generateDeviceId(Context context) {
        final WifiManager wifiMan = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        final WifiInfo wifiInf = wifiMan.getConnectionInfo();
        final String tmAndroidID = wifiInf.getMacAddress();
        // Prefixing with an empty string always yields a String; a null setting becomes the text
        // "null".
        final String androidID = "" + Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        UUID deviceUuid = null;
        if (androidID != null && tmAndroidID != null) {
            deviceUuid = new UUID(androidID.hashCode(), tmAndroidID.hashCode());
        }
        if (deviceUuid == null) {
            return null;
        }
        return deviceUuid.toString();
    }

}
