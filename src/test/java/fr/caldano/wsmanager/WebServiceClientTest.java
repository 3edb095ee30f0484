/*
 * Checks APWSManager against the stub server: values sent in Base64 and answers decoded, cached
 * answers, failure callbacks, stopping, and the base URL. Each test gets a new client whose
 * callbacks add results to two lists that the test thread polls.
 */
package fr.caldano.wsmanager;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;

import fr.caldano.APParameters;
import fr.caldano.AppsPanel;
import fr.caldano.SdkTestCase;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import stub.WebServiceStub;

public class WebServiceClientTest extends SdkTestCase {

	/**
	 * Thread-safe lists, because the callbacks add to them while the test thread reads them in
	 * await.
	 */
	private final List<String> finished = new CopyOnWriteArrayList<String>();
	private final List<String> failed = new CopyOnWriteArrayList<String>();
	private Activity activity;
	private APWSManager client;

	@Before
	public void client() {
		APParameters.setAppName("demo");
		APParameters.setAppKey("demo-key");
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		client = new APWSManager(activity, new APWSManager.APWSRequestState() {
			public void customURLFinishedDownload(String result) {
				finished.add(result);
			}

			public void customURLFailedDownload(String result) {
				failed.add(result);
			}
		});
	}

	@Test
	public void valuesGoInBase64AndAnswersComeBackDecoded() throws Exception {
		// Mixes an accent, plus, slash, space and question mark, characters that clash with Base64
		// or URL encoding; the stub decodes the value and the test compares it with the original.
		client.callAPWSRequest(APBaseUrl.getSDKDomaine(), "getsondage", values("q", "é+/ ?"), null, APWSManager.TypeMethod.GET, false);
		await("answer", () -> finished.size() == 1);
		assertEquals("é+/ ?", server.received("getsondage").get(0).get("q"));
		JSONObject poll = new JSONArray(finished.get(0)).getJSONObject(0);
		// The stub sends every string value in Base64, so plain text here shows the client decoded
		// it, also inside the nested answers array.
		assertEquals("Quelle couleur préférez-vous ?", poll.getString("data"));
		assertEquals("Rouge", poll.getJSONArray("answers").getJSONObject(1).getString("value"));

		// A POST without a domain whose content holds space, plus, ampersand, equals and an
		// accent, all of which must survive form encoding.
		com.android.volley.Request<String> post = client.callAPWSRequest("reporterror", null, values("content", "a b+c&d=é"),
				APWSManager.TypeMethod.POST, false);
		assertEquals("a b+c&d=é", awaitCall("reporterror").get(0).get("content"));
		// getBody is read twice and must give the same bytes, since a retry builds the body again.
		assertEquals("the body of a retry", new String(post.getBody(), "UTF-8"), new String(post.getBody(), "UTF-8"));

		client.callAPWSRequest(APBaseUrl.getSDKDomaine(), "getconf", null, null, APWSManager.TypeMethod.GET, false);
		await("not JSON", () -> finished.size() == 3);
		// getconf is XML, so the client is expected to pass it on unchanged, equal to the data
		// file.
		assertEquals("not JSON comes as it is", new String(Files.readAllBytes(
				new java.io.File(WebServiceStub.DATA, "getconf.xml").toPath()), "UTF-8"), finished.get(2));
	}

	@Test
	public void numbersBooleansNullAndObjectsInAnAnswerComeBackAsTheyAre() throws Exception {
		// The stub encodes only strings, so the number, boolean, null and nested object must reach
		// the callback with their types intact.
		serveWith("hasmess.json", "{\"message\": \"Bonjour\", \"unread\": 2, \"urgent\": true, \"link\": null,"
				+ " \"from\": {\"name\": \"Demo\"}}");
		client.callAPWSRequest(APBaseUrl.getSDKDomaine(), "hasmess", null, null, APWSManager.TypeMethod.GET, false);
		await("answer", () -> finished.size() == 1);
		JSONObject message = new JSONObject(finished.get(0));
		assertEquals("Bonjour", message.getString("message"));
		assertEquals(2, message.getInt("unread"));
		assertTrue(message.getBoolean("urgent") && message.isNull("link"));
		assertEquals("Demo", message.getJSONObject("from").getString("name"));
	}

	@Test
	public void aFailureIsCalledBackUnlessACachedAnswerStands() {
		// The last argument true asks for caching; the answer from the running server fills the
		// cache.
		client.callAPWSRequest(APBaseUrl.getSDKDomaine(), "hasmess", null, null, APWSManager.TypeMethod.GET, true);
		await("answer", () -> finished.size() == 1);
		server.stop();
		// With the server stopped, the same call is expected to be answered from the cache, equal
		// to the first answer.
		client.callAPWSRequest(APBaseUrl.getSDKDomaine(), "hasmess", null, null, APWSManager.TypeMethod.GET, true);
		await("cached answer", () -> finished.size() == 2);
		assertEquals(finished.get(0), finished.get(1));

		// After clearCache no cached answer stands, so the same call must fail.
		client.clearCache();
		client.callAPWSRequest(APBaseUrl.getSDKDomaine(), "hasmess", null, null, APWSManager.TypeMethod.GET, true);
		await("failure", () -> failed.size() == 1);

		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		client.callAPWSRequest(APBaseUrl.getSDKDomaine(), "getnote", null, null, APWSManager.TypeMethod.GET, false);
		// Checked without waiting: with no active network, the failure is expected to be called
		// back at once with this text.
		assertEquals("connection failed", failed.get(1));
	}

	@Test
	public void stopCancelsTheRequestsUnderway() throws Exception {
		client.callAPWSRequest(APBaseUrl.getSDKDomaine(), "getnote", null, null, APWSManager.TypeMethod.GET, false);
		// Polls up to 500 times 10 ms, about 5 seconds, until the server has the request, so stop
		// cancels a request already sent.
		for (int i = 0; i < 500 && server.received("getnote").isEmpty(); i++) {
			Thread.sleep(10);
		}
		client.stop();
		// Gives a second for any late callback; none may arrive after stop.
		idle(1000);
		assertTrue(finished.isEmpty() && failed.isEmpty());
	}

	@Test
	public void baseUrlCarriesTheKeyDeviceActionFormatAndValuesInBase64() {
		APParameters.setAppKey("k");
		APParameters.setAppVersion("1.2");
		APParameters.setDeviceUID("dWlk");
		// Every value is expected in Base64 except the device id, which is sent as given; the
		// order expected is version, key, deviceuid, action, format, then the extra values.
		assertEquals("http://demo.sdkhost.example/?version=MTI=&key=aw==&deviceuid=dWlk&action=Z2V0c3RyaW5ncw=="
				+ "&format=anNvbg==&lang=ZW4=", AppsPanel.getBaseUrl("getstrings", values("lang", "en"), "json"));
	}

	private static Map<String, String> values(String key, String value) {
		Map<String, String> values = new HashMap<String, String>();
		values.put(key, value);
		return values;
	}
}
