/*
 * Sends GET and POST calls through one Volley RequestQueue that all instances share, then hands
 * the results to the APWSRequestState listener. callAPWSRequest builds the URL with APBaseUrl and
 * checks connectivity. A response goes to decodeData, which decodes the whole body when it looks
 * like Base64. It then runs DecodeData to parse the body as JSON and decode Base64-shaped string
 * values at every depth before calling customURLFinishedDownload. Being offline or a Volley error
 * leads to anErrorOccured, which replays a cached body when caching was requested and otherwise
 * calls customURLFailedDownload.
 */
package fr.caldano.wsmanager;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import fr.caldano.logs.APLog;
import fr.caldano.utils.Base64;
import fr.caldano.utils.Network;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APWSManager {

	public static enum TypeMethod {
		POST, GET
	}

	/**
	 * Created by the first constructor call from that call's context and reused afterwards, so
	 * stop and clearCache act on the requests and cache entries of every instance.
	 */
	private static RequestQueue mRequest;
	private Context mContext;
	protected APWSRequestState onRequestState;
	private Network myNetwork = new Network();
	private boolean disableDialogNetwork = false;

	public interface APWSRequestState {

		public void customURLFinishedDownload(String result);

		public void customURLFailedDownload(String result);
	}

	public APWSManager(Context context, APWSRequestState onRequest) {

		mContext = context;
		onRequestState = onRequest;

		if (mRequest == null) {
			mRequest = Volley.newRequestQueue(context);
		}
	}

	/**
	 * Returns null when offline or when method is neither GET nor POST; paramGet goes into the URL
	 * with format fixed to json, while paramPost is sent only for POST.
	 */
	public StringRequest callAPWSRequest(String customDomain,
			final String actionName, final Map<String, String> paramGet,
			final Map<String, String> paramPost, TypeMethod method,
			final boolean shouldCacheData) {

		StringRequest stringRequest = null;


		final String myUrl = APBaseUrl.getBaseUrlWithCustomDomain(customDomain,
				actionName, paramGet, "json");


		// When offline, a cached body may be decoded or the failure reported before this method
		// returns.
		if (!myNetwork.isConnected(mContext)) {
			try {
				anErrorOccured(actionName, myUrl, shouldCacheData,
						"connection failed");
			} catch (URISyntaxException e) {
				e.printStackTrace();
			}
		} else if (myNetwork.isConnected(mContext)) {


			if (method.equals(TypeMethod.GET)) {
				stringRequest = new StringRequest(Request.Method.GET, myUrl,

				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						decodeData(actionName, response);
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						try {
							anErrorOccured(actionName, myUrl,
									shouldCacheData, error.toString());
						} catch (URISyntaxException e) {
							e.printStackTrace();
						}
					}
				});

				// Ten-second timeout per attempt, with Volley's default retry count and backoff.
				stringRequest.setRetryPolicy(new DefaultRetryPolicy(10 * 1000,
						DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
						DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

				// Only a cached response lets anErrorOccured replay data after a later failure.
				stringRequest.setShouldCache(shouldCacheData);
				stringRequest.setTag("GET");
				mRequest.add(stringRequest);
			}


			else if (method.equals(TypeMethod.POST)) {
				stringRequest = new StringRequest(Request.Method.POST, myUrl,
						new Response.Listener<String>() {
							@Override
							public void onResponse(String response) {
								decodeData(actionName, response);
							}
						}, new Response.ErrorListener() {
							@Override
							public void onErrorResponse(VolleyError error) {
								try {
									anErrorOccured(actionName, myUrl,
											shouldCacheData, error.toString());
								} catch (URISyntaxException e) {
									e.printStackTrace();
								}
							}
						}) {
					@Override
					public Map<String, String> getParams()
							throws AuthFailureError {
						if (paramPost == null) {
							return new HashMap<String, String>();
						}
						// Works on a copy because convertMapValuesToBase64 rewrites its map in
						// place, which leaves the caller's paramPost unchanged.
						return APBaseUrl.convertMapValuesToBase64(new HashMap<String, String>(paramPost));
					}
				};
				stringRequest.setRetryPolicy(new DefaultRetryPolicy(10 * 1000,
						DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
						DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
				stringRequest.setShouldCache(shouldCacheData);
				stringRequest.setTag("POST");
				mRequest.add(stringRequest);

			} else if (onRequestState != null) {
				onRequestState
						.customURLFailedDownload("not a GET/POST method request, you idiot");
			}
		}

		return stringRequest;
	}

	public StringRequest callAPWSRequest(String actionName,
			Map<String, String> paramGet, Map<String, String> paramPost,
			TypeMethod method, boolean shouldCacheData) {

		return callAPWSRequest(APBaseUrl.getDefaultDomain(), actionName,
				paramGet, paramPost, method, shouldCacheData);
	}

	/**
	 * The filter accepts every request, so requests queued by any instance are cancelled, not only
	 * this one's.
	 */
	public void stop() {

		mRequest.cancelAll(new RequestQueue.RequestFilter() {

			@Override
			public boolean apply(Request<?> request) {

				Log.d("[APWSMANAGER] DEBUG",
						"request running: " + request.getTag().toString());
				return true;
			}
		});
	}

	public void clearCache() {
		mRequest.getCache().clear();
	}

	private void anErrorOccured(String action, String myUrl,
			Boolean shouldCacheData, String errorMessage)
			throws URISyntaxException {

		// Replays only when a cache entry exists under myUrl and caching was requested; the bytes
		// are read with the platform default charset.
		if (mRequest.getCache().get(myUrl) != null && shouldCacheData) {
			decodeData(action, new String(mRequest.getCache().get(myUrl).data));
		} else if (onRequestState != null) {
			onRequestState.customURLFailedDownload(errorMessage);
		}
	}

	/**
	 * Takes params[0] as the action, used only in logs, and params[1] as the body; an empty body
	 * yields an empty result. Arrays are tried before objects, and text that parses as neither is
	 * returned as it came.
	 */
	private class DecodeData extends
			AsyncTask<String, Void, String> {

		@Override
		protected String doInBackground(String... params) {


			String result = "";

			if (params[1] != null && params[1].length() > 0) {

				try {

					Object json = params[1];

					try {
						json = new JSONArray(params[1]);
					} catch (JSONException e) {
						json = new JSONObject(params[1]);
					}

					if (json instanceof JSONArray) {
						result = jsonArrayTreatment((JSONArray) json)
								.toString();

					} else if (json instanceof JSONObject) {
						result = jsonObjectTreatment((JSONObject) json)
								.toString();
					}
				} catch (JSONException e) {
					APLog.printAPLog(APLog.SDK.APWSMANAGER,
							params[0] + " = JSON malformaté");
					if (params[1] != null) {
						result = params[1];
					}
				}
				APLog.printAPLog(APLog.SDK.APWSMANAGER, "result "
						+ params[0] + " = " + result);
			}

			return result;
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);

			if (onRequestState != null) {
				onRequestState.customURLFinishedDownload(result);
			}
		}

		/**
		 * Each element must be an object; any other element throws JSONException, so the whole
		 * body is returned undecoded.
		 */
		private JSONArray jsonArrayTreatment(JSONArray arrayResp)
				throws JSONException {
			JSONObject objResp = null;

			JSONArray decodedArray = new JSONArray();
			for (int i = 0; i < arrayResp.length(); i++) {
				objResp = arrayResp.getJSONObject(i);
				decodedArray.put(jsonObjectTreatment(objResp));
			}

			return decodedArray;
		}

		/**
		 * Rebuilds the object through a HashMap, recursing into nested arrays and objects and
		 * decoding Base64-shaped strings, while numbers, booleans and JSON null pass through
		 * unchanged.
		 */
		private JSONObject jsonObjectTreatment(JSONObject objResp)
				throws JSONException {
			String key = "";
			Object value;

			HashMap<String, Object> map = new HashMap<String, Object>();

			for (Iterator<String> iter = objResp.keys(); iter.hasNext();) {
				key = iter.next();
				Object answerValue = objResp.get(key);

				if (answerValue instanceof JSONArray) {
					value = jsonArrayTreatment((JSONArray) answerValue);

				} else if (answerValue instanceof JSONObject) {
					value = jsonObjectTreatment((JSONObject) answerValue);
				} else if (answerValue instanceof String) {
					value = decodeIfBase64((String) answerValue);
				} else {
					value = answerValue;
				}

				map.put(key, value);
			}

			return new JSONObject(map);
		}
	}

	/**
	 * The whole body is decoded first, so a Base64 response is parsed as JSON only after decoding.
	 */
	private void decodeData(String action, String response) {
		new DecodeData()
				.execute(action, decodeIfBase64(response));
	}

	public APWSRequestState getOnRequestState() {
		return onRequestState;
	}

	public void setOnRequestState(APWSRequestState onRequestState) {
		this.onRequestState = onRequestState;
	}

	public void setDisableDialogNetwork(boolean disableDialogNetwork) {
		this.disableDialogNetwork = disableDialogNetwork;
	}

	public boolean isDisableDialogNetwork() {
		return disableDialogNetwork;
	}

	// Decodes the text only when it has the shape of a Base64 string
	private String decodeIfBase64(String contentText) {

		// Matches groups of four alphabet characters, with the last group allowing = or ==
		// padding, so aGk= matches; the empty string does not, but plain text such as abcd does
		// and is decoded too.
		String match = "^([A-Za-z0-9+/]{4})*([A-Za-z0-9+/]{4}|[A-Za-z0-9+/]{3}=|[A-Za-z0-9+/]{2}==)$";

		if (contentText.matches(match)) {
			try {
				contentText = Base64.DecodeStrToStr(contentText);
			} catch (IOException e) {
				// On failure contentText keeps its original value and is returned as it came.
				e.printStackTrace();
			}
		}

		return contentText;
	}
}
