/*
 * Checks the rating prompt of APVoteManager. Each button is picked by its item index (0 Noter, 1
 * Plus tard, 2 Jamais), and the aVoter flag in the SDK preferences records a vote. The launch
 * counter cpt_lancement is set by hand, and each run then either shows the prompt or logs that it
 * is not due yet, which the helpers watch.
 */
package fr.caldano.vote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;

import fr.caldano.AppsPanel;
import fr.caldano.SdkTestCase;
import fr.caldano.logs.APLog;
import fr.caldano.test.DemoAppsPanelActivity;

import org.junit.Test;

public class VoteTest extends SdkTestCase {

	/**
	 * Dialogs are found by this message, so it must match the txtNote of the served getnote
	 * answer.
	 */
	private static final String PROMPT = "Vous aimez Demo AppsPanel ? Notez-la !";

	@Test
	public void noterMarksVotedAndOpensTheStore() {
		DemoAppsPanelActivity activity = launch().get();
		clickItem(awaitDialog(PROMPT), 0);
		assertEquals("market://details?id=fr.caldano.demo", awaitStarted(activity).getDataString());
		assertTrue(voted(activity));
	}

	@Test
	public void plusTardChangesNothing() {
		DemoAppsPanelActivity activity = launch().get();
		AlertDialog prompt = awaitDialog(PROMPT);
		clickItem(prompt, 1);
		// Waits for the dialog to close before reading the flag, so the answer has been handled
		// when voted is checked.
		await("closed", () -> !prompt.isShowing());
		assertFalse(voted(activity));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void jamaisMarksVoted() {
		DemoAppsPanelActivity activity = launch().get();
		clickItem(awaitDialog(PROMPT), 2);
		await("voted", () -> voted(activity));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void promptComesAtFirstTimeThenEveryFrequencyLaunchesUntilVoted() throws Exception {
		serveWith("getnote.json", note(2));
		DemoAppsPanelActivity activity = launch().get();
		// With firstTime 3, launch 1 is expected only to log that the prompt is not due; this
		// waits for that line before the counter is set by hand.
		await("launch 1 not due", () -> notDue() == 1);
		// With firstTime 3 and frequency 2, the prompt is expected at launches 3 and 4 but not at
		// 2 or 5.
		assertFalse(prompts(activity, 2));
		assertTrue(prompts(activity, 3));
		assertTrue(prompts(activity, 4));
		assertFalse(prompts(activity, 5));
		// Once aVoter is true, no launch should prompt.
		AppsPanel.appspanelpref.edit().putBoolean("aVoter", true).commit();
		assertFalse(prompts(activity, 6));

		serveWith("getnote.json", note(0));
		AppsPanel.appspanelpref.edit().putBoolean("aVoter", false).commit();
		// With frequency 0, only launch 3 is expected to prompt, not launch 4.
		assertTrue(prompts(activity, 3));
		assertFalse(prompts(activity, 4));
	}

	/** The rating prompt's answer, first at launch 3. */
	private static String note(int frequency) {
		return "{\"isActive\": \"1\", \"firstTime\": \"3\", \"frequency\": \"" + frequency + "\", \"urlNote\": \"x\","
				+ " \"txtNote\": \"" + PROMPT + "\", \"txtBtnNoter\": \"Noter\", \"txtBtnNoterJamais\": \"Jamais\","
				+ " \"txtBtnNoterPlusTard\": \"Plus tard\"}";
	}

	private boolean prompts(DemoAppsPanelActivity activity, int launchNumber) {
		AppsPanel.appspanelpref.edit().putInt("cpt_lancement", launchNumber).commit();
		// The count of not-due lines before the run; a higher count afterwards shows this launch
		// ended without a prompt.
		long notDue = notDue();
		APVoteManager.doyourjob(activity);
		// A one-element array, because the lambda below can't assign a local variable.
		AlertDialog[] prompt = new AlertDialog[1];
		await("prompt or delay", () -> (prompt[0] = shownDialog(PROMPT)) != null || notDue() > notDue);
		if (prompt[0] != null) {
			// Dismissed so that the next launch tried starts with no prompt showing.
			prompt[0].dismiss();
		}
		return prompt[0] != null;
	}

	/** The times the SDK has logged that no prompt is due yet. */
	private static long notDue() {
		// Counts every not-due line logged so far; prompts waits for this count to grow.
		return sdkLog(APLog.SDK.NOTE).stream().filter(line -> line.startsWith("Incitation à noter dans ")).count();
	}

	private static boolean voted(DemoAppsPanelActivity activity) {
		SharedPreferences preferences = activity.getSharedPreferences("appspanel.pref", 0);
		return preferences.getBoolean("aVoter", false);
	}
}
