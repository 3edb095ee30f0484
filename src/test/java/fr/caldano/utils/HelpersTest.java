/*
 * Checks three helpers against Robolectric shadows: the SDK log filter set through AppsPanel, the
 * Network dialog that offers the Wi-Fi settings, and the Network speed checks. The two private
 * helpers set the shadow ConnectivityManager's active network, which each Network call then reads.
 */
package fr.caldano.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import fr.caldano.AppsPanel;
import fr.caldano.SdkTestCase;
import fr.caldano.logs.APLog;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Collections;
import java.util.HashSet;

public class HelpersTest extends SdkTestCase {

	@Test
	public void aSetOfNoneSilencesTheSdkLog() {
		AppsPanel.setAPSDKLogType(new HashSet<APLog.TypeLog>(Collections.singleton(APLog.TypeLog.NONE)));
		// Logged while the filter holds only NONE, so it must not reach the log; the size check of
		// 1 below proves it was dropped and not just placed after "printed".
		APLog.printAPLog(APLog.SDK.NOTE, "silenced");
		AppsPanel.setAPSDKLogType(new HashSet<APLog.TypeLog>(Collections.singleton(APLog.TypeLog.FULL)));
		APLog.printAPLog(APLog.SDK.NOTE, "printed");
		assertEquals("printed", sdkLog(APLog.SDK.NOTE).get(0));
		assertEquals(1, sdkLog(APLog.SDK.NOTE).size());
	}

	@Test
	public void showSettingsOffersTheWifiSettingsOnlyWhenOffline() {
		ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
		Activity activity = first.get();
		new Network().showSettings(activity);
		// With the shadow's default active network, the device counts as online and no dialog is
		// expected.
		assertNull(shownDialog("Aucune connexion, verifiez vos parametres"));

		// A null active network is how the tests make the device offline.
		connectivity(activity).setActiveNetworkInfo(null);
		new Network().showSettings(activity);
		AlertDialog settings = shownDialog("Aucune connexion, verifiez vos parametres");
		// The positive button is expected to start an intent with the Wi-Fi settings action on the
		// asking activity.
		settings.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertEquals(Settings.ACTION_WIFI_SETTINGS, awaitStarted(activity).getAction());

		// The first activity is destroyed before the second asks, so the dialog must be built on
		// the new activity and not on the old one.
		first.pause().stop().destroy();
		Activity next = Robolectric.buildActivity(Activity.class).setup().get();
		new Network().showSettings(next);
		Context owner = shownDialog("Aucune connexion, verifiez vos parametres").getContext();
		// A dialog's context may wrap the activity in one or more ContextWrapper layers, so the
		// loop unwraps them until it reaches the Activity itself.
		while (!(owner instanceof Activity)) {
			owner = ((ContextWrapper) owner).getBaseContext();
		}
		assertSame("shown for the activity that asks", next, owner);
	}

	@Test
	public void speedAndFastnessFollowTheConnection() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// A link speed of 54 is set on the Wi-Fi info; getSpeedConnection is expected to return it
		// on Wi-Fi and 0 on mobile.
		WifiInfo wifi = ShadowWifiInfo.newInstance();
		shadowOf(wifi).setLinkSpeed(54);
		shadowOf((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);

		connectivity(activity).setActiveNetworkInfo(network(ConnectivityManager.TYPE_WIFI, 0));
		assertTrue(new Network().isFastConnected(activity));
		assertEquals(54, Network.getSpeedConnection(activity));

		// Mobile subtypes set the speed class: EDGE is expected to be slow, HSPA and LTE fast.
		connectivity(activity).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE));
		assertFalse(new Network().isFastConnected(activity));
		assertEquals(0, Network.getSpeedConnection(activity));
		connectivity(activity).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_HSPA));
		assertTrue(new Network().isFastConnected(activity));
		connectivity(activity).setActiveNetworkInfo(network(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE));
		assertTrue(new Network().isFastConnected(activity));
	}

	private static org.robolectric.shadows.ShadowConnectivityManager connectivity(Context context) {
		return shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
	}

	private static NetworkInfo network(int type, int subType) {
		// Every network made here is connected and available; only its type and subtype vary.
		return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, subType, true, NetworkInfo.State.CONNECTED);
	}
}
