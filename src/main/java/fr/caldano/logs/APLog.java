/*
 * Writes SDK log lines to Android's info log, tagged with the module that produced them, and lets
 * callers turn that output on or off through a set of log types.
 */
package fr.caldano.logs;

import android.util.Log;

import java.util.Arrays;
import java.util.HashSet;

public class APLog {

    public static enum TypeLog {
        NONE,
        FULL
    }

    /**
     * Each constant carries the label shown in the log tag, which toString returns in place of the
     * constant name.
     */
    public static enum SDK {
        INIT ("INITIALISATION"),
        PUB ("MODULE ADS"),
        SONDAGE ("MODULE POLL"),
        STATS ("MODULE STATS"),
        PUSH ("MODULE PUSH"),
        TUTO ("MODULE TUTORIAL"),
        CRASH ("MODULE CRASH REPORT"),
        LOCALISATION ("MODULE LOCATION"),
        NOTE ("MODULE NOTE"),
        HASMESS ("MODULE HAS MESS"),
        APWSMANAGER ("APWS MANAGER"),
        APTEXTMANAGER ("APTEXT MANAGER");

        private final String text;

        private SDK(final String text) {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }

    }

    /**
     * Starts with FULL, so logging is on until setAPLogType replaces the set; the given set is
     * stored as is.
     */
    private static HashSet<TypeLog> state = new HashSet<TypeLog>(Arrays.asList(TypeLog.FULL));

    public static void setAPLogType(HashSet<TypeLog> newStateSet) {
        state = newStateSet;
    }

    public static void printAPLog(SDK sdk, String message) {
        // An empty set also logs; only a non-empty set without FULL, such as {NONE}, silences
        // output. For LOCALISATION the tag reads "[SDK APPS-PANEL] [MODULE LOCATION] ".
        if (state.isEmpty() || state.contains(TypeLog.FULL)) {
            Log.i("[SDK APPS-PANEL] [" + sdk.toString() + "] ", message);
        }
    }
}
