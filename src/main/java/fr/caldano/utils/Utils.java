package fr.caldano.utils;

import android.content.Context;

public class Utils {

	public static boolean verifieConnexion(Context context) {
		return new Network().isConnected(context);
	}

	/**
	 * The kind of the current connection: "WIFI", "MOBILE", or "" without either.
	 */
	public static String typeConnection(Context context) {
		if (Network.isWifiConnected(context)) {
			return "WIFI";
		}
		return Network.isMobileConnected(context) ? "MOBILE" : "";
	}
}
