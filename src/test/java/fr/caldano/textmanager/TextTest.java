/*
 * Checks how APTextManager fills its static string map for a language: downloaded from the stub
 * server and saved to a file, or, with the server stopped, read from that saved file, else from
 * the French asset. The callback only raises a flag that the tests wait on, and the map is reset
 * before each test.
 */
package fr.caldano.textmanager;

import static org.junit.Assert.assertEquals;

import fr.caldano.SdkTestCase;
import fr.caldano.test.DemoAppsPanelActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;

public class TextTest extends SdkTestCase {

	private boolean finished;
	/**
	 * Only downloadFinished sets the flag, and the second test awaits it after a failed download
	 * too, so it is expected to fire whether or not the download succeeds.
	 */
	private final APTextManager.APTextManagerCallback callback = new APTextManager.APTextManagerCallback() {
		public void downloadFinished() {
			finished = true;
		}

		public void downloadBegin() {
		}
	};

	@Before
	public void noTextsYet() {
		// The map is static, so without this reset a test would see strings loaded by an earlier
		// one.
		ReflectionHelpers.setStaticField(APTextManager.class, "textHashMap", new HashMap<String, String>());
	}

	@Test
	public void aLanguagesStringsAreDownloadedSavedAndServed() {
		DemoAppsPanelActivity activity = launch().get();
		APTextManager.setTextHashMap(activity, "en", callback);
		await("downloaded", () -> finished);
		assertEquals("en", awaitCall("getstrings").get(0).get("lang"));
		assertEquals("Welcome", APTextManager.stringForKey("bienvenue"));
		assertEquals(2, APTextManager.numberOfKey());
		assertEquals(true, new File(activity.getFilesDir(), "apnl_strings_en.json").exists());
	}

	@Test
	public void withoutTheServerTheSavedFileIsReadElseTheFrenchAsset() throws Exception {
		DemoAppsPanelActivity activity = launch().get();
		server.stop();
		Files.write(new File(activity.getFilesDir(), "apnl_strings_en.json").toPath(), "{\"bienvenue\": \"Hello\"}".getBytes());
		APTextManager.setTextHashMap(activity, "en", callback);
		// Asserted before waiting: the saved file is expected to be read at once, with the failed
		// download ending later.
		assertEquals("Hello", APTextManager.stringForKey("bienvenue"));
		await("failed download ended", () -> finished);

		// Cleared again so the German lookup can't reuse the English map; with no saved German
		// file and no server, the French asset is expected to answer.
		noTextsYet();
		APTextManager.setTextHashMap(activity, "de", callback);
		assertEquals("Bienvenue", APTextManager.stringForKey("bienvenue"));
		assertEquals("Fermer", APTextManager.stringForKey("fermer"));
	}
}
