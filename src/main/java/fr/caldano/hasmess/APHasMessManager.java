/*
 * Asks the hasmess action of the SDK domain for a waiting message on a background thread and shows
 * it in a dialog with a Fermer button. The answer's "message" field goes into a static field, and
 * then an empty message is posted to a Handler, so the dialog is built on the thread that called
 * doyourjob. A failed download only logs, so no dialog appears. Both static fields are replaced by
 * every call.
 */
package fr.caldano.hasmess;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import fr.caldano.APParameters;
import fr.caldano.logs.APLog;
import fr.caldano.wsmanager.APBaseUrl;
import fr.caldano.wsmanager.APWSManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Asks the web service whether a message waits for this device, and shows it in a dialog.
 */
public class APHasMessManager {

	private static String message;
	private static Handler handler;

	public static void doyourjob(final Context context) {

		// The no-argument Handler binds to the calling thread's looper, so doyourjob must run on a
		// looper thread such as the main one.
		handler = new Handler() {
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					launchMessage(context);
				}
			}
		};

		new Thread(new Runnable() {
			public void run() {

				APWSManager apwsmanager = new APWSManager(context,
						new APWSManager.APWSRequestState() {

							@Override
							public void customURLFinishedDownload(String result) {
								try {
									message = new JSONObject(result).getString("message");
								} catch (JSONException e) {
									// Bad or incomplete JSON clears any earlier message, so
									// launchMessage logs "Aucun message" instead of showing stale
									// text.
									message = null;
									APLog.printAPLog(APLog.SDK.HASMESS,
											"Checker le WS hasmess, problème dans le JSON");
								}
								handler.sendEmptyMessage(0);
							}

							@Override
							public void customURLFailedDownload(String result) {
								APLog.printAPLog(APLog.SDK.HASMESS,
										"Impossible de récupérer hasmess");
							}
						});

				apwsmanager.callAPWSRequest(APBaseUrl.getSDKDomaine(),
						APParameters.ACTION_HASMESS, null, null,
						APWSManager.TypeMethod.GET, false);
			}
		}).start();
	}

	private static void launchMessage(Context context) {
		// An empty string counts as no message; HasMessTest serves {"message": ""} and expects no
		// Fermer dialog.
		if (message == null || message.length() == 0) {
			APLog.printAPLog(APLog.SDK.HASMESS, "Aucun message");
			return;
		}
		new AlertDialog.Builder(context).setMessage(message)
				.setNegativeButton("Fermer", null).show();
	}
}
