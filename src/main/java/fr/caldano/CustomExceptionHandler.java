/*
 * Reports uncaught exceptions. It builds a payload with the stack trace, the exception class, the
 * top frame's method name, network type and speed, and current session stats. It sends the payload
 * as a POST for the "reporterror" action, then passes the exception on to the handler that was the
 * default when this one was built. Every Context comes from APParameters.window, so a report can
 * be sent only after AppsPanel.onCreate has stored that window.
 */
package fr.caldano;

import android.location.Location;
import android.util.Log;

import fr.caldano.stats.APStats;
import fr.caldano.utils.Network;
import fr.caldano.wsmanager.APBaseUrl;
import fr.caldano.wsmanager.APWSManager;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Map;

public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {

    /**
     * Captured at construction. AppsPanel builds this handler just before installing it, so this
     * holds the handler that was in place before.
     */
    private Thread.UncaughtExceptionHandler defaultUEH;
    protected static APStats apStats;
    protected static Location maLocation;

    /* Constructeur principal */
    public CustomExceptionHandler() {
        this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(Thread t, Throwable e) {
        Log.e("[SDK APPS-PANEL] [MODULE CRASH REPORT]", "uncaughtException", e);

        final Writer result = new StringWriter();
        final PrintWriter printWriter = new PrintWriter(result);
        e.printStackTrace(printWriter);
        String stacktrace = result.toString();
        printWriter.close();
        // An IOException or RuntimeException here is printed and dropped, for example a null
        // window or an empty stack trace (index 0 throws ArrayIndexOutOfBoundsException). The
        // original exception still reaches defaultUEH.
        try {
            // The stop time is saved and the open is registered before the payload is built, so
            // stats_offline is created after both calls.
            APStats.saveStopTime();
            APStats.registerOpenInAppsPanel(APParameters.window.getContext());
            StackTraceElement topStack = e.getStackTrace()[0];
            Map<String, String> param = new HashMap<String, String>();
            param.put("name", e.getClass().getName());
            param.put("reason", topStack.getMethodName());
            param.put("content", stacktrace);
            param.put("networktype", getNetworkInfo());
            // The speed is suffixed with "MBps", so a returned value of 2 is sent as "2MBps".
            param.put("debit", Network.getSpeedConnection(APParameters.window.getContext().getApplicationContext()) + "MBps");
            param.put("stats_offline", APStats.makeCurrentSessionJSONArray());
            APWSManager apwsmanager = new APWSManager(APParameters.window.getContext(), null);
            // The map goes in the fourth argument with POST, the reverse of the GET call in APNS.
            apwsmanager.callAPWSRequest(APBaseUrl.getSDKDomaine(), APParameters.ACTION_CRASHREPORT, null, param, APWSManager.TypeMethod.POST, false);
        } catch (UnsupportedEncodingException unsupportedEx) {
            unsupportedEx.printStackTrace();
        } catch (IOException ioEx) {
            ioEx.printStackTrace();
        } catch (RuntimeException reportEx) {
            reportEx.printStackTrace();
        }
        // Runs whether or not the report succeeded, so the earlier handler still receives every
        // crash.
        defaultUEH.uncaughtException(t, e);
    }


    /**
     * Mobile is checked first, so when both checks pass the result is "MOBILE_CONNECTION". When
     * neither passes, an empty string is returned.
     */
    protected String getNetworkInfo() throws IOException {
        String typeConnection = "";
        if (Network.isMobileConnected(APParameters.window.getContext().getApplicationContext())) {
            typeConnection = "MOBILE_CONNECTION";
        } else if (Network.isWifiConnected(APParameters.window.getContext().getApplicationContext())) {
            typeConnection = "WIFI_CONNECTION";
        }
        return typeConnection;

    }

}
