/*
 * SDK entry point, built as a lazily created singleton. onCreate reads the APConfiguration
 * annotation on the host activity's class, records identity in APParameters and SharedPreferences,
 * then starts the startup sequence on a thread named "AppsPanelBackground". That thread prepares a
 * Looper, sets the device UID, installs the crash handler, runs configuration and starts stats.
 * Only when a network connection exists does it also count the launch, start each enabled module,
 * send device information and enter Looper.loop(). onStop and onRestart pass stats work to
 * short-lived threads and rely on the APStats, context and preferences held in static fields by
 * onCreate.
 */
package fr.caldano;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;

import fr.caldano.conf.APConfManager;
import fr.caldano.conf.APConfiguration;
import fr.caldano.hasmess.APHasMessManager;
import fr.caldano.location.APLocationManager;
import fr.caldano.logs.APLog;
import fr.caldano.pub.APPubManager;
import fr.caldano.push.APPushManager;
import fr.caldano.sondage.APSondageManager;
import fr.caldano.splashscreen.APSplashscreen;
import fr.caldano.stats.APStats;
import fr.caldano.utils.Utils;
import fr.caldano.vote.APVoteManager;
import fr.caldano.wsmanager.APBaseUrl;

import java.util.HashSet;
import java.util.Map;

public class AppsPanel {

    /**
     * Created on the first getInstance call; the private constructor keeps other code from making
     * more instances.
     */
    private static AppsPanel instance = null;
    /**
     * Set only in onCreate and never cleared by this class. isInitialized treats it as the sole
     * marker, so a second onCreate does nothing.
     */
    private static Context appsContext;
    protected CustomExceptionHandler myException;
    /**
     * The conf local.
     */
    public static APConfiguration LocalConf;
    private Runnable chargeConfig;
    /**
     * Mirrors the "cpt_lancement" preference. It stays 0 until the background thread counts a
     * launch while connected.
     */
    private static int cpt;
    /**
     * Shared by the startup thread, onStop and onRestart; it is null until onCreate runs.
     */
    private static APStats apStats;
    /**
     * The Constant APPREF.
     */
    public static final String APPREF = "appspanel.pref";
    /**
     * The appspanelpref.
     */
    public static SharedPreferences appspanelpref;
    /**
     * The editor.
     */
    public static SharedPreferences.Editor editor;
    /**
     * Read by the background thread only when it reaches the ad step. disableAdOnLaunching
     * therefore affects startup only if it is called before that point, and calling it before
     * onCreate guarantees this.
     */
    private boolean desactivePub = false;

    private AppsPanel() {
    }

    /**
     * Gets the single instance of AppsPanel.
     *
     * @return single instance of AppsPanel
     */
    public static AppsPanel getInstance() {
        if (instance == null) {
            instance = new AppsPanel();
        }
        return instance;
    }

    /**
     * On create.
     *
     * @param activity the app activity
     */
    public void onCreate(final Activity activity) {
        if (!isInitialized()) {
            APLog.printAPLog(APLog.SDK.INIT, "LANCEMENT DU SDK APPS PANEL");
            APLog.printAPLog(APLog.SDK.INIT, "SDK VERSION : " + APParameters.SDKVERSION);

            APParameters.window = activity.getWindow();
            // The context comes from the window's layout inflater and is kept for the whole
            // background sequence and the preference files.
            appsContext = activity.getWindow().getLayoutInflater().getContext();
            appspanelpref = appsContext.getSharedPreferences(APPREF, Context.MODE_PRIVATE);
            editor = appspanelpref.edit();

            apStats = new APStats(appsContext, appspanelpref, editor);
            // Runs on the calling thread before the background thread starts, so the session start
            // time is taken during onCreate.
            apStats.saveStartTime();

            // Precondition: the activity class must carry the APConfiguration annotation.
            // getAnnotation returns null otherwise, and the following calls on LocalConf would
            // throw NullPointerException.
            LocalConf = activity.getClass().getAnnotation(APConfiguration.class);
            APLog.printAPLog(APLog.SDK.INIT, "APPNAME Conf Local = " + LocalConf.appName());
            APLog.printAPLog(APLog.SDK.INIT, "APPKEY Conf Local = " + LocalConf.appkey());

            APParameters.setAppKey(AppsPanel.LocalConf.appkey());
            APParameters.setAppName(AppsPanel.LocalConf.appName());
            // If the package lookup fails, the stack trace is printed and the app version keeps
            // its previous value, which is empty by default.
            try {
                APParameters.setAppVersion(appsContext.getPackageManager().getPackageInfo(appsContext.getPackageName(), 0).versionName);
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            chargeConfig = new Runnable() {
                public void run() {
                    // Looper.prepare attaches a message queue to this background thread. It must
                    // come before the Looper.loop call below, which then blocks the thread to
                    // process that queue.
                    Looper.prepare();
                    APAndroidId.setDeviceUID(appsContext);
                    // The handler captures the current default handler in its constructor, so
                    // installing it here chains crash reports to whatever handler was set before.
                    Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler());
                    // Configuration runs before any module switch below is read.
                    APConfManager.doyourjob(appsContext);
                    APLog.printAPLog(APLog.SDK.STATS, "Activation du module de stats");
                    apStats.processStartStats();
                    savePreferences();
                    // Without a connection the thread skips the launch count, every module and
                    // Looper.loop, so it ends right after saving preferences.
                    if (Utils.verifieConnexion(appsContext)) {
                        // The count is read, incremented and committed, so a stored 4 becomes 5
                        // and is logged as launch 5.
                        cpt = appspanelpref.getInt("cpt_lancement", 0);
                        cpt++;
                        APLog.printAPLog(APLog.SDK.INIT, "Lancement de l'application numéro :" + cpt);
                        editor.putInt("cpt_lancement", cpt);
                        editor.commit();
                        if (APParameters.isActivateLocation()) {
                            APLog.printAPLog(APLog.SDK.LOCALISATION, "Activation du module de localisation");
                            APLocationManager.doyourjob(appsContext);
                        }
                        if (APParameters.isActivateHasMess()) {
                            APLog.printAPLog(APLog.SDK.HASMESS, "Activation du module has mess");
                            APHasMessManager.doyourjob(appsContext);
                        }
                        if (desactivePub) {
                            APLog.printAPLog(APLog.SDK.PUB, "La pub est désactivée au lancement");
                        }
                        // The ad module starts only when ads were not disabled for launch and the
                        // ad switch is on. With desactivePub true, the thread only logs at the
                        // previous step.
                        if (!desactivePub && APParameters.isActivatePub()) {
                            APLog.printAPLog(APLog.SDK.PUB, "Activation de la pub");
                            APPubManager.doyourjob(appsContext);
                        }
                        if (APParameters.isActivateSondage()) {
                            APLog.printAPLog(APLog.SDK.SONDAGE, "Activation du module Sondage");
                            APSondageManager.doyourjob(appsContext);
                        }
                        if (APParameters.isActivatePush()) {
                            APLog.printAPLog(APLog.SDK.PUSH, "Activation du module PUSH");
                            APPushManager.doyourjob(appsContext);
                        }
                        // The "aVoter" preference defaults to false. While it is unset or false
                        // and the appreciation switch is on, the vote module starts on every
                        // connected launch.
                        final boolean userHasVoted = appspanelpref.getBoolean("aVoter", false);
                        if (APParameters.isActivateAppreciation() && !userHasVoted) {
                            APLog.printAPLog(APLog.SDK.NOTE, "Activation du module Note");
                            APVoteManager.doyourjob(appsContext);
                        }
                        // Device information is sent last, after every enabled module has been
                        // started.
                        APNS.sendDeviceInformations(appsContext);
                        Looper.loop();
                    }
                }
            };
            Thread threadConf = new Thread(null, chargeConfig, "AppsPanelBackground");
            threadConf.start();
        }
    }

    public boolean isInitialized() {
        if (appsContext != null) {
            return true;
        }
        return false;
    }

    /**
     * @return Return the Launch Number of the AppsPanel SDK
     */
    public static int getLaunchNumber() {
        // Returns the last counted launch, or 0 if no launch has been counted yet in this process.
        return cpt;
    }

    /**
     * On stop.
     *
     * @return true, if successful
     */
    public boolean onStop() {
        // Returns true at once, without waiting for the stats thread. apStats must already have
        // been set by onCreate.
        new Thread(new Runnable() {
            @Override
            public void run() {
                apStats.processEndStats();
            }
        }).start();
        return true;
    }

    /**
     * On restart.
     */
    public void onRestart() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A new start time is saved before start stats are processed, so the restarted
                // session is measured from this call.
                apStats.saveStartTime();
                apStats.processStartStats();
            }
        }).start();
    }

    /**
     * Sets the log types printed by the SDK.
     *
     * @param types List of type registered in APLog
     */
    public static void setAPSDKLogType(HashSet<APLog.TypeLog> types) {
        APLog.setAPLogType(types);
    }

    /**
     * Savepreferences.
     */
    private void savePreferences() {
        // Stores the raw app key from the annotation, not the encoded form that APParameters
        // keeps. LocalConf.myActivity() must be non-null for getName to succeed.
        editor.putString("app_name", LocalConf.appName());
        editor.putString("app_version", APParameters.getAppVersion());
        editor.putString("app_key", LocalConf.appkey());
        editor.putInt("app_iconepush", LocalConf.notificationIcon());
        editor.putString("app_classepush", LocalConf.myActivity().getName());
        editor.putString("senderID", LocalConf.projectID());
        editor.commit();
    }

    /**
     * Desactiver la pub au moment du lancement.
     *
     * @param etat the etat
     */
    public void disableAdOnLaunching(boolean etat) {
        desactivePub = etat;
    }

    /**
     * Afficher la pub à sa guise
     *
     * @param activity the activity that shows the ad
     */
    public void showAd(final Activity activity) {
        // Runs the ad manager on the calling thread for the given activity, without checking the
        // ad switch or the launch flag.
        APPubManager.doyourjob(activity);
    }

    /**
     * Allow AppsPanel user to get Server API base URL
     *
     * @param action the action of webservice call
     * @param params the parameters of webservice call
     * @return the base url of webservice call
     */
    public static String getBaseUrl(String action, Map<String, String> params, String time) {
        // Hands the work directly to APBaseUrl.getBaseUrl, including the time argument.
        return APBaseUrl.getBaseUrl(action, params, time);
    }

    /**
     * Sets the splashscreen on the activity.
     *
     * @param context       the context
     * @param resourcesID   the resources id
     * @param time          the delay in milliseconds
     */
    public static void setSplashScreenOnActivity(Context context, int resourcesID, int time) {
        APSplashscreen.setSplashScreenOnActivity(context, resourcesID, time);
    }

    /**
     * Gets the splashscreen.
     *
     * @param layout  the layout
     * @param nextActivity the activity started after the splash
     * @param time    the time
     * @param context the context
     */
    public static <T> void getSplashscreen(int layout, Class<T> nextActivity, int time, Activity context) {
        APSplashscreen.getSplashscreen(layout, nextActivity, time, context);
    }

}
