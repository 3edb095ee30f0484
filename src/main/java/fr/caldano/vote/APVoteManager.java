/*
 * Fetches the rating prompt settings from the SDK web service on a background thread and stores
 * them in static fields. It then posts message 0 to a Handler, which runs launchVote on the thread
 * that called doyourjob. launchVote combines firstTime and frequency with the launch counter and
 * the stored aVoter flag to decide whether to show the rating dialog, and the dialog's choices
 * update that flag. The static fields hold server values only after the download callback has
 * filled them.
 */
package fr.caldano.vote;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import fr.caldano.APParameters;
import fr.caldano.AppsPanel;
import fr.caldano.logs.APLog;
import fr.caldano.wsmanager.APBaseUrl;
import fr.caldano.wsmanager.APWSManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

public class APVoteManager {

	public static String isActive;
	public static int firstTime = 0, frequency = 0;
	public static String urlNote = "", txtNote = "", txtBtnNoter = "",
			txtBtnNoterJamais = "", txtBtnNoterPlusTard = "";
	public static Handler handler;

	public static void doyourjob(final Context context) {

		// Created without a Looper argument, so it binds to the calling thread's Looper; doyourjob
		// must run on a thread that has one, such as the main thread.
		handler = new Handler() {
			public void handleMessage(Message msg) {

				if (msg.what == 0) {
					try {
						if (isActive != null && isActive.equals("1")) {
							launchVote(context);
						}
					} catch (IOException e) {

						e.printStackTrace();
					}
				}
			}
		};

		new Thread(new Runnable() {
			public void run() {

				APWSManager apwsmanager = new APWSManager(context,
						new APWSManager.APWSRequestState() {

							@Override
							public void customURLFinishedDownload(
									String result) {

								try {
									JSONObject note = new JSONObject(result);

									// All values arrive as strings; a JSONException returns before
									// the message is sent, so no dialog appears, though fields
									// read before the failing key keep their new values.
									isActive = note.getString("isActive");
									firstTime = Integer.valueOf(note
											.getString("firstTime"));
									frequency = Integer.valueOf(note
											.getString("frequency"));
									urlNote = note.getString("urlNote");
									txtNote = note.getString("txtNote");
									txtBtnNoter = note.getString("txtBtnNoter");
									txtBtnNoterJamais = note
											.getString("txtBtnNoterJamais");
									txtBtnNoterPlusTard = note
											.getString("txtBtnNoterPlusTard");

								} catch (JSONException e) {

									APLog.printAPLog(
											APLog.SDK.NOTE,
											"Checker le WS getnote, problème dans le JSON");
									return;
								}

								handler.sendEmptyMessage(0);
							}

							@Override
							public void customURLFailedDownload(String result) {

								APLog.printAPLog(APLog.SDK.NOTE,
										"Impossible de récupérer getnote");
							}
						});

				apwsmanager.callAPWSRequest(APBaseUrl.getSDKDomaine(),
						APParameters.ACTION_VOTE, null, null, APWSManager.TypeMethod.GET,
						false);

			}
		}).start();
	}

	/**
	 * With firstTime 5 and frequency 3, launches 5, 6, 9 and 12 show the dialog while 7 and 8 do
	 * not, and no launch shows it once aVoter is true.
	 */
	private static void launchVote(final Context context) throws IOException {

		SharedPreferences myPref = context.getSharedPreferences(
				AppsPanel.APPREF, Context.MODE_PRIVATE);

		int nbLaunch = AppsPanel.appspanelpref.getInt("cpt_lancement", 0);
		// A frequency of 0 asks only at firstTime.
		int check = frequency == 0 ? -1 : nbLaunch % frequency;
		boolean userHasVoted = myPref.getBoolean("aVoter", false);

		if (!userHasVoted
				&& (((check == 0) && (nbLaunch > firstTime)) || nbLaunch == firstTime)) {
			AlertDialog.Builder builder = new AlertDialog.Builder(context);

			builder.setTitle(txtNote);
			// Not cancelable, so the dialog closes only through one of the three items.
			builder.setCancelable(false);
			CharSequence[] charSequence = { txtBtnNoter, txtBtnNoterPlusTard,
					txtBtnNoterJamais };

			builder.setItems(charSequence, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					SharedPreferences mySharedPreferences = context
							.getSharedPreferences(AppsPanel.APPREF,
									Context.MODE_PRIVATE);

					SharedPreferences.Editor mySharedPreferencesEd = mySharedPreferences
							.edit();

					switch (which) {

					// Item order follows charSequence: 0 rates, 1 postpones, 2 declines for good.
					// Rating sets aVoter first, then opens the store app through the market scheme
					// and falls back to the web store page when no app handles that scheme.
					case 0:
						mySharedPreferencesEd.putBoolean("aVoter", true);
						mySharedPreferencesEd.commit();
						try {
							context.startActivity(new Intent(
									Intent.ACTION_VIEW, Uri
											.parse("market://details?id="
													+ urlNote)));
						} catch (ActivityNotFoundException ae) {
							context.startActivity(new Intent(Intent.ACTION_VIEW,
									Uri.parse("http://play.google.com/store/apps/details?id="
											+ urlNote)));
						}
						break;

					// Nothing is stored, so the prompt returns at the next matching launch.
					case 1:
						break;

					// Sets the same flag as rating, so the prompt is not shown again.
					case 2:
						mySharedPreferencesEd.putBoolean("aVoter", true);
						mySharedPreferencesEd.commit();
						break;
					}

					dialog.dismiss();
				}
			});

			AlertDialog alertDialog = builder.create();
			alertDialog.show();
		}

		else {

			// With firstTime 5 and nbLaunch 3 the log says 2; with frequency 3 and nbLaunch 7,
			// check is 1 and the log also says 2.
			if (nbLaunch < firstTime) {
				APLog.printAPLog(APLog.SDK.NOTE,
						"Incitation à noter dans " + (firstTime - nbLaunch)
								+ " fois");
			} else {
				APLog.printAPLog(APLog.SDK.NOTE,
						"Incitation à noter dans " + (frequency - check)
								+ " fois");
			}
		}
	}
}
