package fr.caldano.utils;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * Base64 of the web-service protocol: standard alphabet over the text's UTF-8 bytes, on one line.
 */
public class Base64 {

	public static String encodeStrtoStr(String text) {
		return android.util.Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), android.util.Base64.NO_WRAP);
	}

	public static String DecodeStrToStr(String encoded) throws IOException {
		try {
			return new String(android.util.Base64.decode(encoded, android.util.Base64.DEFAULT), StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			throw new IOException(e);
		}
	}
}
