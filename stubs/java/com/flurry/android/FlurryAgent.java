/* Stand-in for the Flurry Analytics Android SDK: FlurryAgent. Nothing is sent or kept. */
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {

    private FlurryAgent() {
    }

    public static void setLogEnabled(boolean enabled) {
    }

    /**
     * The key is ignored, while Flurry uses it to identify the app.
     */
    public static void init(Context context, String key) {
    }

    public static void onStartSession(Context context) {
    }

    public static void onEndSession(Context context) {
    }
}
