/* Stand-in for the Flurry Analytics Android SDK: FlurryAgent. Nothing is sent; it keeps the key and
   the sessions the app opens and ends. */
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {

    private static boolean logEnabled;
    private static String apiKey;
    private static int openSessions;

    private FlurryAgent() {
    }

    public static void setLogEnabled(boolean enabled) {
        logEnabled = enabled;
    }

    public static void init(Context context, String key) {
        apiKey = key;
    }

    public static void onStartSession(Context context) {
        openSessions++;
    }

    public static void onEndSession(Context context) {
        if (openSessions > 0) {
            openSessions--;
        }
    }
}
