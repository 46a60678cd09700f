/* Stand-in for Google Analytics (Google Play services): GoogleAnalytics, which makes Trackers. */
package com.google.android.gms.analytics;

import android.content.Context;

public final class GoogleAnalytics {

    private static GoogleAnalytics instance;

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    /** configResId: the tracker's XML configuration, unused here. */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
