/*
 * Tests offline stats: the opens, events and paths APStats records are saved to files when the
 * activity stops and posted to statsoffline at restart as three objects (open, event, parcours),
 * and a failed post keeps them to be sent with the next session.
 */
package fr.caldano.stats;

import static org.junit.Assert.assertEquals;

import fr.caldano.SdkTestCase;
import fr.caldano.logs.APLog;
import fr.caldano.test.DemoAppsPanelActivity;

import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

import stub.WebServiceStub;

public class StatsTest extends SdkTestCase {

	@Test
	public void sessionStatsAreSavedAtStopAndSentAtRestart() throws Exception {
		ActivityController<DemoAppsPanelActivity> app = launch();
		DemoAppsPanelActivity activity = app.get();
		awaitCall("apns");
		APStats.registerEventInAppsPanel(activity, "achat");
		APStats.registerPathInAppsPanel(activity, "Accueil", "clic");
		APStats.registerPathInAppsPanel(activity, "Panier", "retour");
		// Stopping the activity saves the arrays; awaitSaved waits until the save has finished.
		app.pause().stop();
		awaitSaved(1);

		app.restart();
		JSONArray sent = new JSONArray(awaitCall("statsoffline").get(0).get("data"));
		// Three objects in order: open, event, parcours.
		assertEquals(3, sent.length());
		JSONArray open = sent.getJSONObject(0).getJSONArray("open").getJSONArray(0);
		assertEquals(2, open.length());
		assertEquals("achat", sent.getJSONObject(1).getJSONArray("event").getJSONArray(0).getString(1));
		JSONArray paths = sent.getJSONObject(2).getJSONArray("parcours");
		// Each path entry keeps the previous screen, the screen and the action at elements 1 to 3;
		// the first has "" as its previous screen.
		assertEquals("[\"\",\"Accueil\",\"clic\"]", tail(paths.getJSONArray(0)));
		assertEquals("[\"Accueil\",\"Panier\",\"retour\"]", tail(paths.getJSONArray(1)));
		// After a successful send, the saved "open" file is deleted.
		await("sent files removed", () -> !new File(activity.getFilesDir(), "open").exists());
	}

	@Test
	public void statsThatFailToGoAreKeptForTheNextStart() throws Exception {
		ActivityController<DemoAppsPanelActivity> app = launch();
		DemoAppsPanelActivity activity = app.get();
		awaitCall("apns");
		APStats.registerEventInAppsPanel(activity, "achat");
		app.pause().stop();
		awaitSaved(1);

		// The post at restart fails, and the second stop saves both sessions' opens together, so
		// the log reads "OPEN = 2".
		server.stop();
		app.restart().resume();
		await("send failed", () -> sdkLog(APLog.SDK.STATS).contains("Echec de l'envoi des stats : nouvelle tentative au prochain lancement"));
		app.pause().stop();
		awaitSaved(2);
		server = WebServiceStub.start(WebServiceStub.DATA);
		app.restart();
		JSONArray sent = new JSONArray(awaitCall("statsoffline").get(0).get("data"));
		// Both opens go out in one post, while event has only the first session's "achat".
		assertEquals("both sessions", 2, sent.getJSONObject(0).getJSONArray("open").length());
		assertEquals(1, sent.getJSONObject(1).getJSONArray("event").length());
	}

	/** saveArrays logs the number of opens, writes the files, and only then starts empty lists. */
	private void awaitSaved(int opens) {
		// Both checks are needed: the log line comes before the files are written, and the list is
		// emptied only afterwards.
		await("saved with " + opens + " opens", () -> sdkLog(APLog.SDK.STATS).contains("OPEN = " + opens) && APStats.openArray.isEmpty());
	}

	/**
	 * Keeps elements 1 to 3 of a path entry and drops element 0.
	 */
	private static String tail(JSONArray path) throws Exception {
		return new JSONArray().put(path.get(1)).put(path.get(2)).put(path.get(3)).toString();
	}
}
