/*
 * Loads the SDK configuration. It downloads an XML document, parses it with ConfigurationHandler,
 * saves the parsed handler to the private file "conf" and reads it back, then copies any values
 * found into APParameters. A failed download still succeeds when an earlier saved copy exists,
 * since the read-back always runs. loadSavedConfig separately restores app key, name, version,
 * activity class, icon and sender ID from shared preferences.
 */
package fr.caldano.conf;

import android.content.Context;
import android.content.SharedPreferences;

import fr.caldano.APParameters;
import fr.caldano.AppsPanel;
import fr.caldano.R;
import fr.caldano.logs.APLog;

import fr.caldano.wsmanager.APBaseUrl;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;

public class APConfManager {

	private static ConfigurationHandler configXML;
	 
	public static void doyourjob(Context ctxt){

		// This is true also when the download failed but a previously saved conf file was read, so
		// the online flag is then set from cached values.
		if(chargeOnlineConfiguration(ctxt)){
			replaceParametersByConfigXML();
			APParameters.setConfigurationOnline(true);
		}
		else{
			APLog.printAPLog(APLog.SDK.INIT, "Impossible de récupérer le conf online");
		}
		
		// These three come from the local configuration whatever the outcome above.
		APParameters.setSenderId(AppsPanel.LocalConf.projectID());
		APParameters.setNotificationIcon(AppsPanel.LocalConf.notificationIcon() );
		APParameters.setMyActivity(AppsPanel.LocalConf.myActivity());
	}
	
	/**
	 * Télécharge la configuration en ligne et la sauvegarde dans le fichier "conf",
	 * puis recharge la configuration depuis ce fichier.
	 */
	@SuppressWarnings("deprecation")
	private static boolean chargeOnlineConfiguration(Context appsContext){

		try {
			// Any exception in this block is caught below and at most logged, so control always
			// reaches the read-back of the saved file.
			URL url = new URL(APBaseUrl.getBaseUrlWithCustomDomain(APBaseUrl.getSDKDomaine(), APParameters.ACTION_CONF, null, null));
			
			APLog.printAPLog(APLog.SDK.INIT, "CONF-URL = " + url);
			
			SAXParserFactory spf = SAXParserFactory.newInstance();
			// ConfigurationHandler matches element local names, which only a namespace-aware parser gives
			spf.setNamespaceAware(true);
			// Pas de résolution d'entités externes
			try {
				spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception featureException) {
				// fonctionnalité non supportée par le parseur
			}
			SAXParser parser = spf.newSAXParser();

			URLConnection connection = url.openConnection();
			ConfigurationHandler recupConf = new ConfigurationHandler();
			InputStream confStream = connection.getInputStream();
			parser.parse(confStream, recupConf);
			confStream.close();

			if (recupConf != null) {
				// The old file is deleted before writing. A failure while writing leaves no
				// earlier copy, and the read-back then fails and returns false.
				appsContext.deleteFile("conf");
				FileOutputStream fos = appsContext.openFileOutput("conf", Context.MODE_PRIVATE);
				ObjectOutputStream oos = new ObjectOutputStream(fos);
				// The whole handler instance is serialized, which relies on ConfigurationHandler
				// implementing Serializable with a fixed serialVersionUID.
				oos.writeObject(recupConf);
				oos.flush();
				oos.close();
				fos.close();
				APLog.printAPLog(APLog.SDK.INIT, "Nouvelle Configuration en ligne sauvegardée");
			}


		} catch (MalformedURLException e1) {
			e1.printStackTrace();
			APLog.printAPLog(APLog.SDK.INIT, "Erreur de connexion : Fichier de conf en ligne non récupéré");
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
			APLog.printAPLog(APLog.SDK.INIT, "Erreur de connexion : Fichier de conf en ligne non récupéré");
			
		}catch(Throwable t){
			// Any other failure falls back on the saved conf below, as when the connection fails.
		}
			
		try {
			// A missing file (FileNotFoundException is an IOException), unreadable data or a class
			// mismatch all return false and leave configXML as it was.
			FileInputStream ins = appsContext.openFileInput("conf");
			ObjectInputStream ois = new ObjectInputStream(ins);
			configXML = (ConfigurationHandler) ois.readObject();
			ois.close();
			ins.close();
			return true;
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			return false;
		} catch (StreamCorruptedException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}

	private static void replaceParametersByConfigXML(){
		
		// This needs configXML set by a successful chargeOnlineConfiguration. A null value keeps
		// the current parameter, and only the exact lower-case string "true" enables a feature, so
		// "TRUE" or "1" disable it.
		if (configXML.getAppKey()!=null) 		APParameters.setAppKey(configXML.getAppKey());
		if (configXML.getAppName()!=null) 	APParameters.setAppName(configXML.getAppName());
		if (configXML.getPubEnabled()!=null) 	APParameters.setActivatePub(configXML.getPubEnabled().equals("true"));
		if (configXML.getPollsEnabled()!=null) 	APParameters.setActivateSondage(configXML.getPollsEnabled().equals("true"));			
		if (configXML.getPushEnabled()!=null) 	APParameters.setActivatePush(configXML.getPushEnabled().equals("true"));				
		if (configXML.getLocationEnabled()!=null) 	APParameters.setActivateLocation(configXML.getLocationEnabled().equals("true"));
		if (configXML.getCrashReportEnabled()!=null) 	APParameters.setActivateCrashReport(configXML.getCrashReportEnabled().equals("true"));					
		if (configXML.getStatsEnabled()!=null) 	APParameters.setActivateStats(configXML.getStatsEnabled().equals("true"));				
		if (configXML.getAppreciationEnabled()!=null) 	APParameters.setActivateAppreciation(configXML.getAppreciationEnabled().equals("true"));					
		if (configXML.getTutoEnabled()!=null) 	APParameters.setActivateTutorial(configXML.getTutoEnabled().equals("true"));
		if (configXML.getHasmessEnabled()!=null) 	APParameters.setActivateHasMess(configXML.getHasmessEnabled().equals("true"));
		
		APLog.printAPLog(APLog.SDK.INIT, "Utilisation du conf ONLINE");
	}
	


	/**
	 * Restores parameters saved in shared preferences; it returns Boolean.TRUE or Boolean.FALSE,
	 * never null.
	 */
	public static Boolean loadSavedConfig(Context ctxt) {
		try {

			SharedPreferences appspanelpref = ctxt.getSharedPreferences(AppsPanel.APPREF, Context.MODE_PRIVATE);

			String classePush = appspanelpref.getString("app_classepush", "");

			APParameters.setAppKey(appspanelpref.getString("app_key", ""));
			APParameters.setAppName(appspanelpref.getString("app_name", ""));
			APParameters.setAppVersion(appspanelpref.getString("app_version", ""));
			// An unset or unloadable class name makes Class.forName throw. The method then returns
			// false, while the key, name and version set just above stay applied.
			APParameters.setMyActivity(Class.forName(classePush));
			// Falls back to the SDK's ic_stat_appspanel icon, and to a sender ID of "0", when
			// nothing was saved.
			APParameters.setNotificationIcon( appspanelpref.getInt("app_iconepush", R.drawable.ic_stat_appspanel) );
			APParameters.setSenderId(appspanelpref.getString("senderID", "0"  ) );

			return true;

		} catch( Exception e){
			e.printStackTrace();
			return false;
		}

	}

}
