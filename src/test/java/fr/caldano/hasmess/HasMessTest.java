/*
 * Tests the hasmess dialog: the demo data's message appears with a Fermer button that closes it,
 * and an empty message shows no dialog.
 */
package fr.caldano.hasmess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;

import fr.caldano.SdkTestCase;

import org.junit.Test;

public class HasMessTest extends SdkTestCase {

	@Test
	public void aWaitingMessageIsShownUntilFermer() {
		launch();
		AlertDialog message = awaitDialog("Bienvenue dans Demo AppsPanel : une nouvelle version est disponible.");
		assertEquals("Fermer", message.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
		click(message, DialogInterface.BUTTON_NEGATIVE);
		await("closed", () -> !message.isShowing());
	}

	@Test
	public void anEmptyMessageShowsNothing() throws Exception {
		serveWith("hasmess.json", "{\"message\": \"\"}");
		launch();
		awaitCall("hasmess");
		// awaitCall only proves the request arrived; a second of looper time lets the answer reach
		// the handler before the check.
		idle(1000);
		assertTrue(shownDialogs().stream().noneMatch(dialog -> dialog instanceof AlertDialog
				&& ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_NEGATIVE).getText().equals("Fermer")));
	}
}
