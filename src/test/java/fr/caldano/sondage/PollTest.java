/*
 * Tests polls: the question dialog starts with no answer checked; OK sends setanswer with the
 * checked answer's id and then a thanks toast; OK with nothing checked sends nothing even after an
 * earlier answer; cancel sends cancelsondage; and Sondage parsing keeps what it read before an
 * error.
 */
package fr.caldano.sondage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ListView;

import fr.caldano.SdkTestCase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

public class PollTest extends SdkTestCase {

	private static final String QUESTION = "Quelle couleur préférez-vous ?";

	@Test
	public void noAnswerLooksChosenUntilTappedThenOkSendsItWithThanks() {
		launch();
		AlertDialog poll = awaitDialog(QUESTION);
		assertEquals(ListView.INVALID_POSITION, poll.getListView().getCheckedItemPosition());

		clickItem(poll, 1);
		await("answer checked", () -> poll.getListView().getCheckedItemPosition() == 1);
		// The label at position 1 is read rather than assumed, since only the id-to-label mapping
		// (1 Bleu, 2 Rouge, 3 Vert) is checked.
		String chosen = String.valueOf(poll.getListView().getItemAtPosition(1));
		click(poll, DialogInterface.BUTTON_POSITIVE);
		Map<String, String> answer = awaitCall("setanswer").get(0);
		assertEquals("12", answer.get("id_sondage"));
		assertEquals(chosen, Map.of("1", "Bleu", "2", "Rouge", "3", "Vert").get(answer.get("id_sondage_answer")));
		await("thanks", () -> ShadowToast.showedToast("Merci d'avoir répondu au sondage !"));
	}

	@Test
	public void okWithoutAChoiceSendsNothingThoughAnEarlierPollWasAnswered() {
		Context context = launch().get();
		AlertDialog answered = awaitDialog(QUESTION);
		clickItem(answered, 0);
		await("answer checked", () -> answered.getListView().getCheckedItemPosition() == 0);
		click(answered, DialogInterface.BUTTON_POSITIVE);
		awaitCall("setanswer");
		await("closed", () -> !answered.isShowing());

		// A second poll opened in the same process; the answer given earlier must not be sent
		// again when OK is tapped with nothing checked.
		APSondageManager.doyourjob(context);
		AlertDialog poll = awaitDialog(QUESTION);
		click(poll, DialogInterface.BUTTON_POSITIVE);
		await("closed", () -> !poll.isShowing());
		idle(1000);
		assertEquals(1, server.received("setanswer").size());
	}

	@Test
	public void cancelSendsCancelsondage() {
		launch();
		click(awaitDialog(QUESTION), DialogInterface.BUTTON_NEGATIVE);
		assertEquals("12", awaitCall("cancelsondage").get(0).get("id_sondage"));
	}

	@Test
	public void parsingKeepsWhatWasReadBeforeAnError() throws Exception {
		// The duplicate id '1' keeps the later value B, and id 'x' is not a number, so C is
		// dropped, giving {1=B}.
		Sondage poll = new Sondage(new JSONObject("{id_sondage:'4',data:Q,answers:[{id:'1',value:A},{id:'1',value:B},{id:'x',value:C}]}"));
		assertEquals(4, poll.getId_sondage());
		assertEquals("Q", poll.getQuestion());
		assertEquals(Map.of(1, "B"), poll.getMapRep());
		// A non-numeric id_sondage leaves the id at 0.
		assertEquals(0, new Sondage(new JSONObject("{id_sondage:'n',data:Q,answers:[]}")).getId_sondage());
	}
}
