/*
 * Reads the active network from ConnectivityManager and classifies it as connected, Wi-Fi, mobile
 * or fast, where fast comes from a fixed table of mobile subtypes. getSpeedConnection adds the
 * Wi-Fi link speed and logs connection details through APLog. showSettings offers the Wi-Fi and
 * operator settings screens in a dialog when there is no connection. Every check starts from
 * getNetworkInfo, and the dialog sits in a static field shared by all instances, so repeated calls
 * reuse one that is still visible.
 */
package fr.caldano.utils;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import fr.caldano.logs.APLog;

public class Network {

	/**
	 * Shared by every Network instance; showSettings replaces it only when it is null or hidden,
	 * so a dialog already on screen stays the one referenced.
	 */
	private static Dialog dialog;

	static public NetworkInfo getNetworkInfo(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Returns null when no network is active, which is why every caller tests for null before
		// reading it.
		return cm.getActiveNetworkInfo();
	}

	public boolean isConnected(Context context) {
		NetworkInfo netInfo = getNetworkInfo(context);
		if (netInfo != null && netInfo.isConnected()) {
			return true;
		}
		return false;
	}

	public static boolean isWifiConnected(Context context) {
		NetworkInfo netInfo = getNetworkInfo(context);
		if (netInfo != null && netInfo.isConnected()
				&& netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
			return true;
		}
		return false;
	}

	public static boolean isMobileConnected(Context context) {
		NetworkInfo netInfo = getNetworkInfo(context);

		if (netInfo != null && netInfo.isConnected()
				&& netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
			return true;
		}
		return false;
	}

	public boolean isFastConnected(Context context) {
		NetworkInfo netInfo = getNetworkInfo(context);

		if (netInfo != null
				&& netInfo.isConnected()
				&& isFastConnection(netInfo.getType(), netInfo.getSubtype())) {
			return true;
		}
		return false;
	}

	/**
	 * Wi-Fi is always fast and for mobile the subtype decides, so TYPE_MOBILE with
	 * NETWORK_TYPE_LTE gives true and with NETWORK_TYPE_GPRS gives false; any other type, such as
	 * Ethernet, gives false.
	 */
	public static boolean isFastConnection(int type, int subType) {

		if (type == ConnectivityManager.TYPE_WIFI) {
			return true;
		} else if (type == ConnectivityManager.TYPE_MOBILE) {
			switch (subType) {
			case TelephonyManager.NETWORK_TYPE_1xRTT:
				return false;
			case TelephonyManager.NETWORK_TYPE_CDMA:
				return false;
			case TelephonyManager.NETWORK_TYPE_EDGE:
				return false;
			case TelephonyManager.NETWORK_TYPE_EVDO_0:
				return true;
			case TelephonyManager.NETWORK_TYPE_EVDO_A:
				return true;
			case TelephonyManager.NETWORK_TYPE_GPRS:
				return false;
			case TelephonyManager.NETWORK_TYPE_HSDPA:
				return true;
			case TelephonyManager.NETWORK_TYPE_HSPA:
				return true;
			case TelephonyManager.NETWORK_TYPE_HSUPA:
				return true;
			case TelephonyManager.NETWORK_TYPE_UMTS:
				return true;
			case TelephonyManager.NETWORK_TYPE_IDEN:
				return false;
			case TelephonyManager.NETWORK_TYPE_EVDO_B:
				return true;
			case TelephonyManager.NETWORK_TYPE_EHRPD:
				return true;
			case TelephonyManager.NETWORK_TYPE_HSPAP:
				return true;
			case TelephonyManager.NETWORK_TYPE_LTE:
				return true;
			case TelephonyManager.NETWORK_TYPE_NR:
				return true;
			// Subtypes not listed above, including NETWORK_TYPE_UNKNOWN, count as slow.
			default:
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Returns the Wi-Fi link speed as WifiInfo reports it, or 0 when the active network is not
	 * Wi-Fi or either info object is null; the mobile branch only logs and never changes the
	 * returned value.
	 */
	@SuppressLint("ServiceCast") 
	public static int getSpeedConnection(Context context) {

		ConnectivityManager myConnManager = (ConnectivityManager) context
				.getApplicationContext().getSystemService(
						Context.CONNECTIVITY_SERVICE);

		WifiManager wifiManager = (WifiManager) context.getApplicationContext()
				.getSystemService(Context.WIFI_SERVICE);

		// Read even on mobile, and the mobile branch below also needs it to be non-null before it
		// logs.
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		NetworkInfo myNetworkInfo = myConnManager.getActiveNetworkInfo();
		int myNetSpeed = 0;

		if (wifiInfo != null && myNetworkInfo != null
				&& myNetworkInfo.getType() == ConnectivityManager.TYPE_WIFI) {

			String wifiTypeName = myNetworkInfo.getTypeName();
			int subtype = myNetworkInfo.getSubtype();
			int type = myNetworkInfo.getType();


			myNetSpeed = wifiInfo.getLinkSpeed();

			APLog.printAPLog(APLog.SDK.CRASH,
					"[NETWORK TYPE] = " + isFastConnection(type, subtype));
			APLog.printAPLog(APLog.SDK.CRASH, "[NETWORK SPEED] = "
					+ myNetSpeed + " MBps");

			APLog.printAPLog(APLog.SDK.CRASH, "[WIFI CONNECTION] TYPE NAME = "
					+ wifiTypeName);
		}

		if (wifiInfo != null && myNetworkInfo != null
				&& myNetworkInfo.getType() == ConnectivityManager.TYPE_MOBILE) {

			String mobileTypeName = myNetworkInfo.getTypeName();
			String mobileSubTypeName = myNetworkInfo.getSubtypeName();
			int type = myNetworkInfo.getType();
			int subtype = myNetworkInfo.getSubtype();

			APLog.printAPLog(APLog.SDK.CRASH, "[NETWORK TYPE / DEBIT] = "
					+ isFastConnection(type, subtype));
			APLog.printAPLog(APLog.SDK.CRASH,
					"[MOBILE CONNECTION] NETWORK TYPE NAME = " + mobileTypeName);
			APLog.printAPLog(APLog.SDK.CRASH,
					"[MOBILE CONNECTION] SUBTYPE NAME = " + mobileSubTypeName);
		}

		return myNetSpeed;
	}

	/**
	 * Builds a fresh builder on each call, but a dialog is created from it only when the stored
	 * one is missing or hidden.
	 */
	public void showSettings(final Context context) {

		AlertDialog.Builder myDialog = new AlertDialog.Builder(context);
		myDialog.setTitle("Parametre de connexion");
		myDialog.setMessage("Aucune connexion, verifiez vos parametres");

		myDialog.setPositiveButton("Wifi",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						Intent wifiIntent = new Intent(
								Settings.ACTION_WIFI_SETTINGS);
						// Needed because context may not be an Activity, and starting an activity
						// from a non-Activity context requires a new task.
						wifiIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(wifiIntent);
					}
				});

		myDialog.setNegativeButton("Annuler",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});

		myDialog.setNeutralButton("Reseau Mobile",
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

						Intent mobileIntent = new Intent(
								Settings.ACTION_NETWORK_OPERATOR_SETTINGS);
						mobileIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						context.startActivity(mobileIntent);

					}
				});

		// A dialog that is already showing is kept, so a second call while it is visible neither
		// replaces it nor stacks another.
		if (dialog == null || !dialog.isShowing()) {
			dialog = myDialog.create();
		}

		// The dialog may be created while online, but it is shown only when isConnected is false.
		if (!isConnected(context) && !dialog.isShowing()) {
			dialog.show();
		}
	}
}
