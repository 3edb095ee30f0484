/*
 * Holds SDK-wide state as static fields: the fixed SDK version, the action names used in
 * web-service calls, the module switches, and the app and device identity. Values start at
 * defaults and are overwritten by setters during startup. AppsPanel sets the key, name and version
 * from the activity's annotation, and APAndroidId sets the device UID. Every caller reads and
 * writes the same process-wide copy.
 */
package fr.caldano;

import android.view.Window;

import fr.caldano.utils.Base64;

public class APParameters {
    // APPs-Panel SDK version
    public static final String SDKVERSION = "3.0.1";

    // Liste des action APPs-Panel
    public static final String ACTION_CONF = "getconf";
    /**
     * Action names are passed as the second argument of APWSManager.callAPWSRequest, for example
     * ACTION_APNS by APNS and ACTION_CRASHREPORT by CustomExceptionHandler.
     */
    public static final String ACTION_APNS = "apns";
    public static final String ACTION_PUB = "pubhome";
    public static final String ACTION_SONDAGE = "getsondage";
    public static final String ACTION_SONDAGE_REP = "setanswer";
    public static final String ACTION_SONDAGE_CANCEL = "cancelsondage";
    public static final String ACTION_MAJGEOLOC = "majgeoloc";
    public static final String ACTION_HASMESS = "hasmess";
    public static final String ACTION_TUTO = "gettutorial";
    public static final String ACTION_VOTE = "getnote";
    public static final String ACTION_STATS = "statsoffline";
    public static final String ACTION_CRASHREPORT = "reporterror";
    public static final String ACTION_PUSH_OPEN = "trackpushopen";
    public static final String ACTION_PUSH_OPENAPPOPEN = "trackpushopenappopen";
    public static final String ACTION_PUSH_APPOPEN = "trackpushappopen";
    public static final String ACTION_PUSH_URLOAD = "trackpushurlload";

    /**
     * Starts false and changes only through setConfigurationOnline.
     */
    private static boolean ConfigurationOnline = false;
    /**
     * Holds the key in encoded form, because setAppKey Base64-encodes its argument before storing
     * it. getAppKey therefore does not return the value that was passed in.
     */
    private static String appKey = "";
    private static String appName = "";
    /**
     * Empty until set. AppsPanel fills it from the package versionName and leaves it unchanged if
     * the package lookup fails.
     */
    private static String appVersion = "";
    /**
     * Every module switch defaults to false, so a module stays off until its setter is called with
     * true.
     */
    private static boolean activatePub = false;
    private static boolean activateSondage = false;
    private static boolean activatePush = false;
    private static boolean activateLocation = false;
    private static boolean activateCrashReport = false;
    private static boolean activateAppreciation = false;

    /* Module HasMess */
    public static boolean activateHasMess = false;
    private static boolean activateTutorial = false;
    private static boolean activateStats = false;
    private static String senderId = "";
    private static Class myActivity;
    /**
     * Defaults to 0 until setNotificationIcon is called.
     */
    private static int notificationIcon;
    /**
     * Returned by getDeviceUID until setDeviceUID runs. Values stored by APAndroidId are
     * Base64-encoded, so readers should expect the encoded form.
     */
    private static String deviceUID = "MTIzNDU2";
    /**
     * Public and written directly, without a setter. APNS reports "activated" as 0 while it is
     * null or "none".
     */
    public static String registrationID = "none";
    public static boolean existsLocation = false;
    public static boolean isFirstLaunch = true;
    /**
     * AppsPanel.onCreate stores the launching activity's window here. CustomExceptionHandler takes
     * every Context it needs from this window, so crash reporting depends on onCreate having run.
     */
    public static Window window;

    public static boolean isConfigurationOnline() {
        return ConfigurationOnline;
    }

    public static void setConfigurationOnline(boolean configurationOnline) {
        ConfigurationOnline = configurationOnline;
    }

    public static boolean isActivatePub() {
        return activatePub;
    }

    public static void setActivatePub(boolean activatePub) {
        APParameters.activatePub = activatePub;
    }

    public static boolean isActivateSondage() {
        return activateSondage;
    }

    public static void setActivateSondage(boolean activateSondage) {
        APParameters.activateSondage = activateSondage;
    }

    public static boolean isActivatePush() {
        return activatePush;
    }

    public static void setActivatePush(boolean activatePush) {
        APParameters.activatePush = activatePush;
    }

    public static boolean isActivateLocation() {
        return activateLocation;
    }

    public static void setActivateLocation(boolean activateLocation) {
        APParameters.activateLocation = activateLocation;
    }

    public static boolean isActivateCrashReport() {
        return activateCrashReport;
    }

    public static void setActivateCrashReport(boolean activateCrashReport) {
        APParameters.activateCrashReport = activateCrashReport;
    }

    public static boolean isActivateAppreciation() {
        return activateAppreciation;
    }

    public static void setActivateAppreciation(boolean activateAppreciation) {
        APParameters.activateAppreciation = activateAppreciation;
    }

    public static boolean isActivateTutorial() {
        return activateTutorial;
    }

    public static void setActivateTutorial(boolean activateTutorial) {
        APParameters.activateTutorial = activateTutorial;
    }

    public static boolean isActivateStats() {
        return activateStats;
    }

    public static void setActivateStats(boolean activateStats) {
        APParameters.activateStats = activateStats;
    }

    public static boolean isActivateHasMess() {
        return activateHasMess;
    }

    public static void setActivateHasMess(boolean activateHasMess) {
        APParameters.activateHasMess = activateHasMess;
    }

    public static String getSenderId() {
        return senderId;
    }

    public static void setSenderId(String senderId) {
        APParameters.senderId = senderId;
    }

    public static int getNotificationIcon() {
        return notificationIcon;
    }

    public static void setNotificationIcon(int notificationIcon) {
        APParameters.notificationIcon = notificationIcon;
    }

    public static String getAppKey() {
        return appKey;
    }

    public static void setAppKey(String appKey) {
        APParameters.appKey = Base64.encodeStrtoStr(appKey);
    }

    public static String getAppName() {
        return appName;
    }

    public static void setAppName(String appName) {
        APParameters.appName = appName;
    }

    public static String getAppVersion() {
        return appVersion;
    }

    public static void setAppVersion(String appVersion) {
        APParameters.appVersion = appVersion;
    }

    public static String getDeviceUID() {
        return deviceUID;
    }

    public static void setDeviceUID(String deviceUID) {
        APParameters.deviceUID = deviceUID;
    }

    public static Class getMyActivity() {
        return myActivity;
    }

    public static void setMyActivity(Class myActivity) {
        APParameters.myActivity = myActivity;
    }

    /**
     * Notification modes, each paired with a lowercase text. toString returns that text rather
     * than the constant name, so SOUNDVIBRATE prints "vibratesound".
     */
    public enum NotificationType {
        VIBRATE("vibrate"), SOUND("sound"), SOUNDVIBRATE("vibratesound"), SILENCE("silence");

        private final String type;

        private NotificationType(String type) {
            this.type = type;
        }

        /**
         * Compares against the paired text, case-sensitively. VIBRATE.equalsName("vibrate") is
         * true; equalsName("VIBRATE") and equalsName(null) are false.
         */
        public boolean equalsName(String anType) {
            return (anType == null) ? false : type.equals(anType);
        }

        public String toString() {
            return this.type;
        }
    }
}
