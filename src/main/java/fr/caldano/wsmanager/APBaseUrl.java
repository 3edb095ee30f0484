/*
 * Assembles web service URLs from a domain prefix plus key, deviceuid, action, an optional format
 * and extra query parameters. Each value goes through Base64.encodeStrtoStr while keys stay as
 * given. Both domain helpers end with & so that the appended key= part joins the query string.
 */
package fr.caldano.wsmanager;

import fr.caldano.APParameters;
import fr.caldano.logs.APLog;
import fr.caldano.utils.Base64;

import java.util.Iterator;
import java.util.Map;

public class APBaseUrl {

	public static String getBaseUrl(String action,
			Map<String, String> params, String format) {

		return getBaseUrlWithCustomDomain(getDefaultDomain(), action, params,
				format);
	}

	public static String getBaseUrlWithCustomDomain(String domaine,
			String action, Map<String, String> params, String format) {

		String key = "key=" + APParameters.getAppKey();
		String uuid = "&deviceuid=" + APParameters.getDeviceUID();
		String actionPart = "&action=" + Base64.encodeStrtoStr(action);

		String formatPart = "";

		if (format != null) {
			formatPart = "&format=" + Base64.encodeStrtoStr(format);
		}

		String parameters = "";

		// Pairs follow the map's iteration order, so {"id":"v"} adds &id= followed by the encoded
		// v.
		if (params != null && params.size() > 0) {
			for (String keyPara : params.keySet()) {
				String value = Base64.encodeStrtoStr(params.get(keyPara));
				parameters = parameters + "&" + keyPara + "=" + value;
			}
		}

		APLog.printAPLog(APLog.SDK.APWSMANAGER, "action = " + action
				+ "\n" + domaine + key + uuid + actionPart + formatPart
				+ parameters);
		
		return domaine + key + uuid + actionPart + formatPart + parameters;
	}

	/**
	 * Rewrites the given map in place and returns that same map; replacing values of existing keys
	 * during iteration leaves the key set unchanged.
	 */
	public static Map<String, String> convertMapValuesToBase64(
			Map<String, String> map) {
		if (map == null) {
			return null;
		}

		Iterator<String> iter = map.keySet().iterator();
		String key;
		while (iter.hasNext()) {
			key = iter.next();
			map.put(key, Base64.encodeStrtoStr(map
					.get(key)));
		}
		return map;
	}

	public static String getDefaultDomain() {
		// Dots are stripped from the version before encoding, so 1.2.3 becomes 123.
		return "http://" + APParameters.getAppName()
				+ ".sdkhost.example/?version="
				+ Base64.encodeStrtoStr(APParameters.getAppVersion().replace(".", ""))
				+ "&";
	}

	public static String getSDKDomaine() {
		return "http://sdk." + APParameters.getAppName() + ".sdkhost.example"
				+ "/?sdkversion=" + Base64.encodeStrtoStr(APParameters.SDKVERSION) + "&";
	}

}
