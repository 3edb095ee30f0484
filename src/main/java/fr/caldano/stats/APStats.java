/*
 * Collects usage statistics for a session and sends the statistics of earlier sessions to a stats
 * server. Each statistic is a JSON array string appended by the register methods to one of three
 * static current-session lists (open, event, parcours); the open and stop times and the last view
 * live in SharedPreferences. At launch processStartStats loads the lists saved by earlier sessions
 * from the private files "open", "event" and "parcours", and POSTs them if any holds lines. At
 * close processEndStats adds the open line and writes the current lists to those files. State is
 * static, so the constructor must run before any static method touches pref or editor.
 */
package fr.caldano.stats;

import android.content.Context;
import android.content.SharedPreferences;

import fr.caldano.APParameters;
import fr.caldano.logs.APLog;
import fr.caldano.wsmanager.APWSManager;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class APStats {
	
	/**
	 * Static, yet set by the instance constructor: saveStopTime and the register methods
	 * dereference pref and editor, so calling them before an APStats exists throws
	 * NullPointerException.
	 */
	private static Context context;
	private static SharedPreferences pref;
	private static SharedPreferences.Editor editor;

	/**
	 * Current-session lines, one JSON array string each; saveArrays and initArrays replace these
	 * with new empty lists rather than clearing them.
	 */
	public static ArrayList<String> eventArray = new ArrayList<String>();
	public static ArrayList<String> openArray = new ArrayList<String>();
	public static ArrayList<String> parcoursArray = new ArrayList<String>();
	/**
	 * Lines from earlier sessions read back from files; null until loadOldArrays or
	 * clearSavedArrays runs, so makePreviousSessionJSONArray needs one of them first.
	 */
	public static ArrayList<String> oldEventArray;
	public static ArrayList<String> oldOpenArray;
	public static ArrayList<String> oldParcoursArray;

	public APStats(Context ctx,SharedPreferences prefs, SharedPreferences.Editor prefEditor)
	{
		context = ctx;
        pref = prefs;
        editor = prefEditor;
	}

	public void processStartStats()
	{
        // Envoie via une requete POST les stats enregistrees lors de la session precedente

		editor.putString("old_view","");
        editor.commit();

        loadOldArrays();

            // One non-empty list is enough to send; for example two parcours lines with no open or
            // event lines still trigger the request.
            if ( oldEventArray.size() > 0 || oldOpenArray.size() > 0 || oldParcoursArray.size() > 0)
            {
                APLog.printAPLog(APLog.SDK.STATS, "Envoi des stats de la session précédente");
                String jsonArray = makePreviousSessionJSONArray();

                // Request

                Map<String, String> param = new HashMap<String, String>();
                param.put("data", jsonArray);

                APWSManager apwsmanager = new APWSManager(context, new APWSManager.APWSRequestState(){

                    public void customURLFinishedDownload(String string)
                    {
                        APLog.printAPLog(APLog.SDK.STATS, string);
                        // On success the files are deleted and the old lists emptied, so the same
                        // lines are not sent again next launch.
                        clearSavedArrays();
                    }

                    public void customURLFailedDownload(String string)
                    {
                        // Enregistre de manière persistante pour une tentative d'envoi à la prochaine session
                        APLog.printAPLog(APLog.SDK.STATS, "Echec de l'envoi des stats : nouvelle tentative au prochain lancement");

                        // On failure old lines are placed before current ones and the current list
                        // becomes that merged copy, so saveArrays at close writes both to file;
                        // for example 2 old open lines plus 1 current gives openArray 3 lines.
                        for (String myopen : openArray)
                        {
                            oldOpenArray.add(myopen);
                        }
                        openArray = new ArrayList<String>(oldOpenArray);

                        for (String myEvent : eventArray)
                        {
                            oldEventArray.add(myEvent);
                        }

                        eventArray = new ArrayList<String>(oldEventArray);

                        for (String myParcours : parcoursArray)
                        {
                            oldParcoursArray.add(myParcours);
                        }
                        parcoursArray = new ArrayList<String>(oldParcoursArray);
                    }
                });
                // The serialized old lists go in the POST parameter "data".
                apwsmanager.callAPWSRequest("http://stats."+APParameters.getAppName()+".apnl.ws/?", APParameters.ACTION_STATS, null, param, APWSManager.TypeMethod.POST, false);
            }
    }

    public void processEndStats()
    {

        // Order matters: the stop time must be stored before registerOpenInAppsPanel reads it, and
        // the open line must be added before saveArrays writes and resets the lists.
        saveStopTime();

        registerOpenInAppsPanel(context);

        saveArrays();
    }

    //  *** METHODES POUR LE SUIVI DES STATS

	// Enregistre la date d'ouverture du panel
	
	public void saveStartTime()
	{
		// Seconds since the epoch as text, truncated by integer division; 5999 ms gives "5".
		String date = String.valueOf(System.currentTimeMillis()/1000);
		APLog.printAPLog(APLog.SDK.STATS, "date ouverture = "+date);
	    editor.putString("start_timestamp", date);
	    editor.commit();
	}
	
	// Enregistre la date de fermeture du panel
	
	public static void saveStopTime()
	{
		String date = String.valueOf(System.currentTimeMillis()/1000);
		APLog.printAPLog(APLog.SDK.STATS, "date fermeture = "+date);
		editor.putString("stop_timestamp", date);
	    editor.commit();
	}
	
	// Enregistrement de l'open dans le tableau d'open

    public static void registerOpenInAppsPanel(Context context)
    {
        // A timestamp never stored reads as an empty string, which then goes into the line
        // unchanged.
        String fermeture = pref.getString("stop_timestamp", "");
        String ouverture = pref.getString("start_timestamp", "");

        // Gives a line of the form ["start","stop"].
        String statsTime =  formatJSONOpenline(ouverture,fermeture);

        openArray.add(statsTime);
    }
	
	// Enregistrement de l'event dans le tableau d'event
	
	public static void registerEventInAppsPanel(Context context, String event_action)
	{
        String statsEvent = formatJSONEventline(event_action);

        eventArray.add(statsEvent);
	}
	
	// Enregistrement du parcours dans le tableau de parcours
	
	public static void registerPathInAppsPanel(Context context, String view, String event_action)
	{	
		// The previous view is read before the new one is stored, so calls chain: view A then view
		// B give lines [t,"",A,e1] and [t,A,B,e2] after processStartStats reset old_view.
		String oldView = pref.getString("old_view", "");
		
		String statsParcours = formatJSONParcoursline(event_action,view,oldView);

        parcoursArray.add(statsParcours);
		
		editor.putString("old_view",view);
	    editor.commit();
			
	}

    //  *** METHODES DE LA CLASSE

    private static String formatJSONOpenline(String start, String stop)
    {
        JSONArray array = new JSONArray();
        array.put(start);
        array.put(stop);
        APLog.printAPLog(APLog.SDK.STATS, "nouvelle open stat : " + array.toString());
        return array.toString();
    }

    private static String  formatJSONEventline(String event)
    {
        // Gives a line of the form [seconds, event].
        String date =  String.valueOf(System.currentTimeMillis()/1000);

        JSONArray array = new JSONArray();
        array.put(date);
        array.put(event);
        APLog.printAPLog(APLog.SDK.STATS, "nouvelle event stat : " + array.toString());
        return array.toString();
    }

    private static String  formatJSONParcoursline(String event, String view, String oldview)
    {
        String date =  String.valueOf(System.currentTimeMillis()/1000);

        // Gives a line of the form [seconds, previous view, view, event].
        JSONArray array = new JSONArray();
        array.put(date);
        array.put(oldview);
        array.put(view);
        array.put(event);
        APLog.printAPLog(APLog.SDK.STATS, "nouvelle parcours stat : " + array.toString());
        return array.toString();
    }
	
	/**
	 * Result shape: [{"open":[...]},{"event":[...]},{"parcours":[...]}], each inner list holding
	 * the parsed lines.
	 */
	public static String makePreviousSessionJSONArray()
	{
        JSONArray array = new JSONArray();

        array.put(makeJSONObject("open",oldOpenArray));
        array.put(makeJSONObject("event", oldEventArray));
        array.put(makeJSONObject("parcours", oldParcoursArray));

        APLog.printAPLog(APLog.SDK.STATS, "MAKE JSONARRAY : " + array.toString());
		return array.toString();
	} 

    /**
     * Same shape as makePreviousSessionJSONArray but built from the current-session lists.
     */
    public static String makeCurrentSessionJSONArray()
    {
        JSONArray array = new JSONArray();

        array.put(makeJSONObject("open",openArray));
        array.put(makeJSONObject("event", eventArray));
        array.put(makeJSONObject("parcours", parcoursArray));

        APLog.printAPLog(APLog.SDK.STATS, "MAKE CURRENT SESSION JSONARRAY : " + array.toString());
        return array.toString();
    }

    /**
     * Each stored line is parsed back into a JSONArray so the output holds nested arrays, not
     * quoted strings.
     */
    public static JSONObject makeJSONObject (String name_section, ArrayList<String> array)
    {
        JSONObject jObject = new JSONObject();
        try
        {
            JSONArray jArray = new JSONArray();

            for (String ligne : array)
            {
                JSONArray j2 = new JSONArray(ligne);
                jArray.put(j2);
            }
            // The section is put only after every line parsed; one malformed line throws before
            // this, leaving the returned object empty ({}).
            jObject.put(name_section, jArray);
        } catch (JSONException e)
        {
            APLog.printAPLog(APLog.SDK.STATS, "Impossible de faire JSONObject");
        }
        return jObject;
    }

	//  *** LE STOCKAGE ET LE VIDAGE DES TABLEAUX
	
	public void initArrays()
	{
		eventArray = new ArrayList<String>();
		openArray = new ArrayList<String>();
		parcoursArray = new ArrayList<String>();
	}

    /**
     * Only the files and old lists are reset; the current-session lists keep their lines.
     */
    public void clearSavedArrays()
    {
        APLog.printAPLog(APLog.SDK.STATS, "Réinitilisation des tableaux de stats");

        context.deleteFile("open");
        context.deleteFile("event");
        context.deleteFile("parcours");

        oldEventArray = new ArrayList<String>();
        oldOpenArray = new ArrayList<String>();
        oldParcoursArray = new ArrayList<String>();
    }

    public void loadOldArrays()
    {
        oldEventArray = loadArray("event");
        oldOpenArray = loadArray("open");
        oldParcoursArray = loadArray("parcours");
    }

	/**
	 * Only non-empty lists are written, so an empty current list leaves any earlier file of that
	 * name as it was; all three lists are replaced afterwards.
	 */
	public void saveArrays()
	{
        APLog.printAPLog(APLog.SDK.STATS, "sauvegarde des tableaux de APStats");

        APLog.printAPLog(APLog.SDK.STATS, "OPEN = "+openArray.size() );
        APLog.printAPLog(APLog.SDK.STATS, "EVENT = "+eventArray.size());
        APLog.printAPLog(APLog.SDK.STATS, "PARCOURS = " + parcoursArray.size());

        if (openArray.size() > 0) saveArray("open", openArray);
        if (eventArray.size() > 0) saveArray("event", eventArray);
        if (parcoursArray.size() > 0) saveArray("parcours", parcoursArray);

        openArray = new ArrayList<String>();
        eventArray = new ArrayList<String>();
        parcoursArray = new ArrayList<String>();
	}
	

	/**
	 * Any read failure, including a missing file, yields an empty list rather than null, so
	 * callers can take size() directly.
	 */
	private ArrayList<String> loadArray(String name)
	{
		ArrayList<String> array = new ArrayList<String>();
		
		try {		      
		  FileInputStream fis = context.openFileInput(name);
		  
		  ObjectInputStream ois = new ObjectInputStream(fis);
		  // Unchecked cast of the deserialized object; nothing checks the element type.
		  array = (ArrayList) ois.readObject();
		  ois.close();

		} 

		catch (ClassNotFoundException e) {
			e.printStackTrace();
		} 

		catch (FileNotFoundException e) {
			APLog.printAPLog(APLog.SDK.STATS, "Aucun tableau "+name);
		} 

		catch (StreamCorruptedException e) {
			e.printStackTrace();
		} 

		catch (IOException e) {
			e.printStackTrace();
		}
		 
		return array;
	}
	
	public void saveArray(String name, ArrayList<String> array)
	{		      
		  // The file is removed first; if opening the output then fails, the exception is
		  // swallowed and the file stays deleted.
		  context.deleteFile(name);

		  FileOutputStream fos;
		try
		{
			fos = context.openFileOutput(name, Context.MODE_PRIVATE);
		  // Enregistrement du tableau
		  ObjectOutputStream oos = new ObjectOutputStream(fos);
		  oos.writeObject(array);

		  oos.flush();
		  oos.close();
		  fos.close();

		}

		catch (FileNotFoundException e) {
		} 

		catch (IOException e) {
			e.printStackTrace();
		} 
	}
}
