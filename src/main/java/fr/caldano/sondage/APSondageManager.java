/*
 * Fetches the list of polls, picks one at random, asks it in a single-choice dialog, then reports
 * the answer or the cancel. doyourjob starts the request on a new thread; the callback parses the
 * JSON into listeSondage and posts message 0 to a Handler, which picks the poll and calls
 * launchSondage. All state sits in static fields, so a second call overwrites the list, the chosen
 * poll, the answer and appContext. The two send methods rely on appContext, which doyourjob sets.
 */
package fr.caldano.sondage;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

import fr.caldano.APParameters;
import fr.caldano.logs.APLog;
import fr.caldano.wsmanager.APBaseUrl;
import fr.caldano.wsmanager.APWSManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APSondageManager {

	/**
	 * Replaced by a new list on each successful download.
	 */
	static ArrayList<Sondage> listeSondage;
	private static Sondage sondageChoisi;

	private static String reponse;
	private static int id_rep;
	
	/**
	 * Context from the last doyourjob call, used by the answer and cancel requests.
	 */
	private static Context appContext;

	public static void doyourjob(final Context context) {
		appContext = context;
		
		// Handler qui va gerer la fin de la requete
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {

				// Si message ok
				if (msg.what == 0) {
					// An empty list, from a response of "[]" or a parse error before the first
					// poll, shows no dialog.
					if (listeSondage != null && !listeSondage.isEmpty()) {
						// Choix aleatoire du sondage
						Random randomGenerator = new Random();
						// nextInt(n) returns 0 to n-1; with 3 polls, i is 0, 1 or 2.
						int i = randomGenerator.nextInt(listeSondage.size());
						sondageChoisi = listeSondage.get(i);
						APLog.printAPLog(APLog.SDK.SONDAGE, "Sondage choisi aleatoirement = " + sondageChoisi.getQuestion());
						launchSondage(context);
					}
				}
			}
		};


		// Creation et execution de la requete de recuperation des sondages
		new Thread(new Runnable() {
			@Override
			public void run() {
				APWSManager apwsmanager = new APWSManager(context,
						new APWSManager.APWSRequestState() {

							@Override
							public void customURLFinishedDownload(String result) {
								// The list is created before parsing, so after a JSONException the
								// polls parsed so far are kept and can still be asked.
								listeSondage = new ArrayList<Sondage>();

								try {
									JSONArray listeSondages = new JSONArray(result);

									if (listeSondages.length() > 0) {
										for (int i = 0; i < listeSondages.length(); i++) {
											Sondage s = new Sondage((JSONObject) listeSondages.get(i));
											listeSondage.add(s);
										}
									}

								} catch (JSONException e) {
									e.printStackTrace();
								}

								// Si message ok
								handler.sendEmptyMessage(0);
							}

							@Override
							public void customURLFailedDownload(String errorMessage) {
								// No message is posted on failure, so no dialog shows and
								// listeSondage keeps its earlier value.
								APLog.printAPLog(APLog.SDK.SONDAGE, "Impossible de récupérer les sondages");
							}
						});

				// Execute the request
				apwsmanager.callAPWSRequest(APBaseUrl.getSDKDomaine(), APParameters.ACTION_SONDAGE, null, null, APWSManager.TypeMethod.GET, false);
			}
		}).start();
	}

	private static void launchSondage(final Context context) {
		if (sondageChoisi != null) {
			Map<Integer, String> mapRep = sondageChoisi.getMapRep();
			// Parallel arrays follow the map's iteration order, so a tapped index gives both the
			// answer text and its id; for a HashMap that order need not match the JSON order.
			final CharSequence[] items = new CharSequence[mapRep.size()];
			final int[] key = new int[mapRep.size()];

			int i = 0;
			for (Map.Entry<Integer, String> e : mapRep.entrySet()) {
				items[i] = e.getValue();
				key[i] = e.getKey();
				i++;
			}

			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(sondageChoisi.getQuestion());
		
			// No item is shown checked: reponse and id_rep are only set by a tap on this poll.
			reponse = null;
			// Passing -1 as the checked item means no answer starts selected.
			builder.setSingleChoiceItems(items, -1, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int item) {
					reponse = (String) items[item];
					id_rep = key[item];
				}
			});
			
			// Set the action buttons
			builder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					// OK with nothing selected sends no request and just closes the dialog.
					if (reponse != null) {
						envoiReponseSondage(sondageChoisi.getId_sondage(), id_rep);
						Toast.makeText(context, "Merci d'avoir répondu au sondage !", Toast.LENGTH_SHORT).show();
					}
				}
			});
			
			// Only Annuler reports a cancel; closing the dialog with Back sends neither request.
			builder.setNegativeButton("Annuler",new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					envoiAnnuleSondage(sondageChoisi.getId_sondage());
				}
			});
			
			builder.show();
		}
	}

	private static void envoiReponseSondage(int id_sondage, int id_rep) {
		Map<String, String> param = new HashMap<String, String>();
		// Both ids are sent as strings: poll 12 with answer 3 gives id_sondage=12 and
		// id_sondage_answer=3.
		param.put("id_sondage", String.valueOf(id_sondage));
		param.put("id_sondage_answer", String.valueOf(id_rep));
		
		APWSManager apwsmanager = new APWSManager(appContext,null);
		apwsmanager.callAPWSRequest(APBaseUrl.getSDKDomaine(), APParameters.ACTION_SONDAGE_REP, param,
				null, APWSManager.TypeMethod.GET, false);
	}
	
	private static void envoiAnnuleSondage(int id_sondage) {
		Map<String, String> param = new HashMap<String, String>();
		// A cancel sends only the poll id.
		param.put("id_sondage", String.valueOf(id_sondage));

		APWSManager apwsmanager = new APWSManager(appContext,null);
		apwsmanager.callAPWSRequest(APBaseUrl.getSDKDomaine(), APParameters.ACTION_SONDAGE_CANCEL,
				param, null, APWSManager.TypeMethod.GET, false);
	}

}
