// Stand-in for OpenIAB's Logger (in-app billing library): only the switch the app sets.
package org.onepf.oms.util;

public final class Logger {

    private static boolean loggable;

    private Logger() {
    }

    public static void setLoggable(boolean loggable) {
        Logger.loggable = loggable;
    }
}
