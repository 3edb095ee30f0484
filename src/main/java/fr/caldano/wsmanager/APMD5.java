/*
 * Provides a hex MD5 digest of a string and extracts the md5 query parameter from a URL.
 */
package fr.caldano.wsmanager;

import android.util.Log;

import java.net.URI;
import java.net.URISyntaxException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;

public class APMD5 {

	protected static String encryptToMd5(String stringToEncrypt)
			throws NoSuchAlgorithmException {

		MessageDigest md = MessageDigest.getInstance("MD5");
		// Hashes the bytes in the platform default charset.
		md.update(stringToEncrypt.getBytes());

		byte byteData[] = md.digest();

		StringBuffer md5Hash = new StringBuffer();
		for (int i = 0; i < byteData.length; i++) {
			// The 0xFF mask stops negative bytes from sign-extending, and padding keeps two digits
			// per byte, so byte 10 becomes 0a and the result is always 32 characters.
			String h = Integer.toHexString(0xFF & byteData[i]);
			while (h.length() < 2)
				h = "0" + h;
			md5Hash.append(h);
		}

		return md5Hash.toString();
	}

	/**
	 * When md5 appears more than once the last value wins; the result is null when it is absent,
	 * and a malformed URL throws URISyntaxException.
	 */
	protected static String getMd5Value(String ws) throws URISyntaxException {

		URI uri = new URI(ws);
		List<NameValuePair> params = URLEncodedUtils.parse(uri, "UTF-8");
		Map<String, String> map = new HashMap<String, String>();
		for (NameValuePair param : params) {
			map.put(param.getName(), param.getValue());
		}

		if (map.get("md5") != null) {
			Log.i("[SDK NOVAKIT] [MD5 VALUE] ", map.get("md5"));
		} else if (map.get("md5") == null) {
			Log.i("[SDK NOVAKIT] [MD5 VALUE]",
					"Aucune Valeur contenue dans la balise &md5=");
		}

		return map.get("md5");

	}

}
