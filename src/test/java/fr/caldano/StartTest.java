/*
 * Tests SDK startup: the getconf and apns calls and the device fields they send, the launch
 * counter kept in shared preferences, an online configuration that turns modules on and whose
 * saved file serves an offline start, and the crash handler that posts reporterror and then hands
 * the exception on.
 */
package fr.caldano;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import fr.caldano.test.DemoAppsPanelActivity;

import org.junit.Test;

import java.io.File;
import java.util.Map;

public class StartTest extends SdkTestCase {

	@Test
	public void startSendsDeviceInformationUnderTheLocalConfAndCountsLaunches() {
		DemoAppsPanelActivity activity = launch().get();
		Map<String, String> conf = awaitCall("getconf").get(0);
		assertEquals("demo-key", conf.get("key"));
		assertNotEquals("123456", conf.get("deviceuid"));
		Map<String, String> apns = awaitCall("apns").get(0);
		assertEquals(conf.get("deviceuid"), apns.get("deviceuid"));
		assertEquals("1.0", apns.get("appversion"));
		assertEquals("Android", apns.get("os_type"));
		// connection_type comes from Utils.typeConnection, so this expects a mobile connection
		// without Wi-Fi.
		assertEquals("MOBILE", apns.get("connection_type"));
		assertEquals("0", apns.get("activated"));
		assertEquals(1, AppsPanel.getLaunchNumber());

		// freshProcess clears statics but keeps preferences, so the second launch reads
		// "cpt_lancement" as 1 and stores 2.
		freshProcess();
		launch();
		await("second launch", () -> server.received("apns").size() == 2);
		assertEquals(2, AppsPanel.getLaunchNumber());
		assertEquals(2, activity.getSharedPreferences(AppsPanel.APPREF, 0).getInt("cpt_lancement", 0));
	}

	@Test
	public void onlineConfSwitchesTheModulesAndItsSavedCopyServesAStartWithoutNetwork() throws Exception {
		// Only AdEnabled and PollEnabled are true, so the other modules keep the false that
		// freshProcess set.
		serveWith("getconf.xml", "<root><NAME_APP>demo</NAME_APP><APP_KEY>k</APP_KEY>"
				+ "<AdEnabled>true</AdEnabled><PollEnabled>true</PollEnabled></root>");
		DemoAppsPanelActivity activity = launch().get();
		// The key in apns is the online conf's "k", not the annotation's "demo-key".
		assertEquals("k", awaitCall("apns").get(0).get("key"));
		awaitCall("pubhome");
		awaitCall("getsondage");
		assertSwitchesOfThatConf();
		assertTrue(server.received("getnote").isEmpty() && server.received("hasmess").isEmpty());
		assertTrue(new File(activity.getFilesDir(), "conf").exists());

		freshProcess();
		server.stop();
		// With the server stopped and no active network, the second start can only apply the saved
		// "conf" file; sondage was reset to false, so its return to true marks that the file was
		// read.
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		launch();
		await("saved conf applied", APParameters::isActivateSondage);
		assertSwitchesOfThatConf();
	}

	private static void assertSwitchesOfThatConf() {
		assertTrue(APParameters.isActivatePub());
		assertTrue(APParameters.isActivateSondage());
		assertFalse(APParameters.isActivatePush() || APParameters.isActivateLocation()
				|| APParameters.isActivateAppreciation() || APParameters.isActivateHasMess());
	}

	@Test
	public void anUncaughtExceptionPostsItsStackTraceAndTheSessionStats() throws Exception {
		launch();
		awaitCall("apns");
		Thread crashing = new Thread(() -> {
			throw new IllegalStateException("boom");
		});
		crashing.start();
		crashing.join();
		Map<String, String> report = awaitCall("reporterror").get(0);
		assertEquals(IllegalStateException.class.getName(), report.get("name"));
		assertTrue(report.get("content").contains("boom"));
		assertTrue(report.get("stats_offline"), report.get("stats_offline").startsWith("[{\"open\":[[\""));
		// The SDK's handler must pass the throwable on to the handler freshProcess installed,
		// which records it in uncaught.
		assertEquals("handed on to the previous handler", 1, uncaught.size());

		// An empty stack trace makes the report fail, yet the exception must still reach the
		// earlier handler, bringing uncaught to 2.
		Thread failingReport = new Thread(() -> {
			IllegalStateException noTrace = new IllegalStateException("no trace");
			noTrace.setStackTrace(new StackTraceElement[0]);
			throw noTrace;
		});
		failingReport.start();
		failingReport.join();
		assertEquals("handed on though the report failed", 2, uncaught.size());
	}
}
