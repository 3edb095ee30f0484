/*
 * Stand-in for the SDK's web service, which can't be had here. The SDK names its hosts, so it
 * reaches this server through the JVM's HTTP proxy setting (http.proxyHost/http.proxyPort, pointed
 * at this machine by start), and the server answers whatever host a request names.
 *
 * It decodes the Base64 action and parameters (query, and POST form), answers getconf, pubhome,
 * getsondage, getnote, hasmess and getstrings from the data files of one demo app (each string
 * value of a JSON answer in Base64, numbers, booleans and null as they are, the conf XML and the
 * strings plain), serves the pictures of
 * that folder, keeps every call with its decoded parameters for a caller to read, and prints one
 * line for each.
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WebServiceStub {

	public static final File DATA = new File("stubs/webservice/data");

	private final HttpServer server;
	private final File data;
	private final List<Map<String, String>> calls = new ArrayList<Map<String, String>>();

	private WebServiceStub(File data) throws IOException {
		this.data = data;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts a server on a free loopback port and points the JVM's HTTP proxy at it. */
	public static WebServiceStub start(File data) throws IOException {
		WebServiceStub stub = new WebServiceStub(data);
		System.setProperty("http.proxyHost", stub.server.getAddress().getHostString());
		System.setProperty("http.proxyPort", String.valueOf(stub.server.getAddress().getPort()));
		return stub;
	}

	public void stop() {
		server.stop(0);
	}

	/** The decoded parameters of each call received for this action, oldest first. */
	public synchronized List<Map<String, String>> received(String action) {
		List<Map<String, String>> found = new ArrayList<Map<String, String>>();
		for (Map<String, String> call : calls) {
			if (action.equals(call.get("action"))) {
				found.add(call);
			}
		}
		return found;
	}

	private void handle(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		if (path.endsWith(".png")) {
			answer(exchange, 200, "image/png", Files.readAllBytes(new File(data, new File(path).getName()).toPath()));
			return;
		}
		Map<String, String> params = decode(exchange.getRequestURI().getRawQuery(), false);
		params.putAll(decode(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), true));
		String action = String.valueOf(params.get("action"));
		synchronized (this) {
			calls.add(params);
		}
		System.out.println("[web service] " + exchange.getRequestMethod() + " " + action + " " + params);
		try {
			switch (action) {
			case "getconf":
				answer(exchange, 200, "text/xml; charset=utf-8", read("getconf.xml").getBytes(StandardCharsets.UTF_8));
				break;
			case "getstrings":
				File strings = new File(data, "getstrings_" + params.get("lang") + ".json");
				if (strings.exists()) {
					answer(exchange, 200, "application/json; charset=utf-8", Files.readAllBytes(strings.toPath()));
				} else {
					answer(exchange, 404, "text/plain", new byte[0]);
				}
				break;
			case "pubhome":
			case "getsondage":
			case "getnote":
			case "hasmess":
				String json = read(action + ".json").trim();
				Object encoded = json.startsWith("[") ? encode(new JSONArray(json)) : encode(new JSONObject(json));
				answer(exchange, 200, "application/json; charset=utf-8", encoded.toString().getBytes(StandardCharsets.UTF_8));
				break;
			default:
				answer(exchange, 200, "application/json; charset=utf-8", "{}".getBytes(StandardCharsets.UTF_8));
			}
		} catch (JSONException e) {
			answer(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	private String read(String name) throws IOException {
		return new String(Files.readAllBytes(new File(data, name).toPath()), StandardCharsets.UTF_8);
	}

	/** Query values are plain Base64; form values are URL-encoded Base64. */
	private static Map<String, String> decode(String pairs, boolean urlEncoded) {
		Map<String, String> params = new LinkedHashMap<String, String>();
		if (pairs == null || pairs.isEmpty()) {
			return params;
		}
		for (String pair : pairs.split("&")) {
			int equals = pair.indexOf('=');
			if (equals < 0) {
				continue;
			}
			String value = pair.substring(equals + 1);
			if (urlEncoded) {
				value = URLDecoder.decode(value, StandardCharsets.UTF_8);
			}
			try {
				value = new String(Base64.getDecoder().decode(value), StandardCharsets.UTF_8);
			} catch (IllegalArgumentException notBase64) {
				// kept as sent
			}
			params.put(pair.substring(0, equals), value);
		}
		return params;
	}

	private static JSONArray encode(JSONArray array) throws JSONException {
		JSONArray encoded = new JSONArray();
		for (int i = 0; i < array.length(); i++) {
			encoded.put(encode(array.getJSONObject(i)));
		}
		return encoded;
	}

	private static JSONObject encode(JSONObject object) throws JSONException {
		JSONObject encoded = new JSONObject();
		for (Iterator<String> keys = object.keys(); keys.hasNext();) {
			String key = keys.next();
			Object value = object.get(key);
			if (value instanceof JSONArray) {
				value = encode((JSONArray) value);
			} else if (value instanceof JSONObject) {
				value = encode((JSONObject) value);
			} else if (value instanceof String) {
				value = Base64.getEncoder().encodeToString(((String) value).getBytes(StandardCharsets.UTF_8));
			}
			encoded.put(key, value);
		}
		return encoded;
	}

	private static void answer(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
