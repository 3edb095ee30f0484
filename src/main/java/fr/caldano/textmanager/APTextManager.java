/*
 * Holds the localized texts as a key-to-string map for one language. setTextHashMap reloads only
 * when the map is empty or the language changes: it starts an asynchronous download of the server
 * file and at once fills the map from the file saved by an earlier download, or from the bundled
 * asset, falling back to French. When the download ends, its JSON is merged into the same map and
 * saved for the next launch, and the callback hears downloadBegin and downloadFinished. Map reads
 * and writes synchronize on the map because the parse and the lookups may run from different
 * calls.
 */
package fr.caldano.textmanager;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.AsyncTask;

import fr.caldano.AppsPanel;
import fr.caldano.logs.APLog;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONException;
import org.json.JSONObject;

public class APTextManager {
	/**
	 * Endpoint name handed to AppsPanel.getBaseUrl when building the download URL.
	 */
	private final static String GET_STRING = "getstrings";
	/**
	 * Keys are only added or overwritten, never removed, so after a language change keys absent
	 * from the new file keep their old text.
	 */
	private static Map <String, String> textHashMap = new HashMap<String, String>();
	/**
	 * Used to skip reloading; getLocalTextFile may reset it to "fr" when falling back.
	 */
	private static String currentMapLanguage = "fr";
	private static APTextManagerCallback textManagerCallback;

	private static class DownloadFileTask extends AsyncTask<String, Void, String>
	{
		public DownloadFileTask(String aLanguage, Context pContext) {
			aFileName = aLanguage;
			aContext = pContext;
		}
		String aString;
		URL aURL;
		String aFileName;
		Context aContext;

		@Override
		protected void onCancelled() {
			super.onCancelled();
		}

		@Override
		protected void onPreExecute()
		{
			super.onPreExecute();
			// Uses the static callback, so it reports to whichever callback setTextHashMap stored
			// last.
			textManagerCallback.downloadBegin();
		}

		@Override
		protected String doInBackground(String... strings)
		{
			HttpURLConnection aHttpURLConnection = null;
			try
			{
				aURL = new URL(strings[0]);
				aHttpURLConnection = (HttpURLConnection)aURL.openConnection();
				InputStream aInputStream = aHttpURLConnection.getInputStream();
				BufferedInputStream aBufferedInputStream = new BufferedInputStream(aInputStream);
				ByteArrayBuffer aByteArrayBuffer = new ByteArrayBuffer(50);
				int current = 0;
				// Reads one byte at a time into a buffer that grows from 50 bytes; the bytes are
				// decoded with the platform default charset.
				while((current = aBufferedInputStream.read()) != -1)
				{
					aByteArrayBuffer.append((byte)current);
				}
				aString = new String(aByteArrayBuffer.toByteArray());
			}
			catch(IOException e)
			{
				APLog.printAPLog(APLog.SDK.APTEXTMANAGER, "Impossible de charger le fichier depuis le serveur ");
				// "error" is the failure marker that onPostExecute checks.
				return "error";
			}
			finally
			{
				if (aHttpURLConnection != null)
					aHttpURLConnection.disconnect();
			}

			return aString;
		}

		@Override
		protected void onPostExecute(String pString)
		{
			if(!pString.equals("error"))
			{
				try
				{
					// Parsing happens before saving, so server values overwrite those read from
					// file or asset; parseHashMap swallows bad JSON, so the body is written to
					// file even then.
					parseHashMap(pString);
					FileOutputStream fos = aContext.openFileOutput("apnl_strings_"+aFileName+".json", Context.MODE_PRIVATE);

					fos.write(pString.getBytes());
					fos.close();
					APLog.printAPLog(APLog.SDK.APTEXTMANAGER, "Succès de l'import de " + aFileName + " depuis le serveur");
				}
				catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// Reported after a failed download too: the map then holds the saved or asset texts.
			textManagerCallback.downloadFinished();
		}
	}

	public interface APTextManagerCallback
	{
		public abstract void downloadFinished();
		public abstract void downloadBegin();
	}

    public static void setTextHashMap(Context pContext, String pLocale, APTextManagerCallback pTextManagerCallback)
    {
		textManagerCallback = pTextManagerCallback;
		// Example: with a map filled for "fr", a call with "en" reloads; a call with null also
		// reloads, since equals(null) is false, and the locale then comes from the device
		// configuration.
		if(textHashMap.size() == 0 || !(currentMapLanguage.equals(pLocale)))
		{
			if(pLocale == null)
				pLocale = pContext.getResources().getConfiguration().locale.getLanguage();
			currentMapLanguage = pLocale;
			// The download runs in the background while the next line fills the map right away, so
			// texts exist before the server copy arrives.
			checkFileFromServer(pContext, pLocale);
			parseHashMap(getTextFile(pContext, "apnl_strings_"+pLocale+".json"));
		}
	}

	private static void parseHashMap(String pStringJSON)
	{
		try {
			JSONObject jo = new JSONObject(pStringJSON);
			APLog.printAPLog(APLog.SDK.APTEXTMANAGER, " JSON = "+jo.toString());

			Iterator<String> iter = jo.keys();

			while(iter.hasNext()) {
			   String key = iter.next();
			   // getString converts non-string values to their text form.
			   String value = jo.getString(key);
			   synchronized(textHashMap)
			   {
				   textHashMap.put(key, value);
			   }
			}
		} catch (JSONException e) {
			APLog.printAPLog(APLog.SDK.APTEXTMANAGER, " Attention JSON mal formaté !");
			e.printStackTrace();
		}
	}

	public static int numberOfKey()
	{
		synchronized(textHashMap)
		{
			return textHashMap.size();
		}
	}

	public static String stringForKey( String pKey)
	{
		synchronized(textHashMap)
		{
			return textHashMap.get(pKey);
		}
	}

	private static String getTextFile( Context pContext, String pNameFichier)
	{
		String aText = "";
		try
		{
			FileInputStream app = pContext.openFileInput(pNameFichier);
			// available() is taken as the whole file size and read in one call.
			int size = app.available();
			byte[] buffer = new byte[size];
			app.read(buffer);
			app.close();

			aText = new String(buffer);

		}
		catch (FileNotFoundException e)
		{
			APLog.printAPLog(APLog.SDK.APTEXTMANAGER, "Pas de fichier enregistré depuis le serveur name=" + pNameFichier);
			aText = getLocalTextFile(pContext, pNameFichier);
		}

		catch (IOException e)
		{
			APLog.printAPLog(APLog.SDK.APTEXTMANAGER, "Impossible de charger le fichier récupéré du serveur name=" + pNameFichier);
			aText = getLocalTextFile(pContext, pNameFichier);
		}

		return aText;
	}

	private static String getLocalTextFile(Context pContext, String pNameFichier)
	{
		String tContents = "";
	    AssetManager tAssetManager = pContext.getAssets();
	    InputStream tInput;
	    try
	    {
			// Repli sur le fichier francais si la langue demandee n'existe pas dans les assets
			if(!Arrays.asList(pContext.getAssets().list("")).contains(pNameFichier))
			{
				pNameFichier ="apnl_strings_fr.json";
				currentMapLanguage = "fr";
			}
	    	
	    	tInput = tAssetManager.open(pNameFichier);
	        int size = tInput.available();
	        byte[] buffer = new byte[size];
	        tInput.read(buffer);
	        tInput.close();
	        
	        tContents = new String( buffer);
			APLog.printAPLog(APLog.SDK.APTEXTMANAGER, "Nom du fichier local chargé = " + pNameFichier);
	    }
	    catch( IOException tIOException)
	    {
			APLog.printAPLog(APLog.SDK.APTEXTMANAGER, "Impossible de charger le fichier depuis asset "+pNameFichier);
	    }
	    return tContents;
	}

	private static void checkFileFromServer(Context pContext, String pLocale)
	{
		DownloadFileTask aDownloadFileTask = new DownloadFileTask(pLocale, pContext);
		Map<String,String> paramGetString = new HashMap<String,String>();
		paramGetString.put("lang", pLocale);
		// The URL carries the requested language as the "lang" parameter.
		String aString = AppsPanel.getBaseUrl(GET_STRING, paramGetString, "json");
		aDownloadFileTask.execute(aString);
	}
}
