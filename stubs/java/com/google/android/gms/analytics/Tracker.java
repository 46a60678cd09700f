/* Stand-in for Google Analytics (Google Play services): Tracker. Nothing leaves the device. */
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    Tracker() {
    }

    /**
     * The name is dropped, while the real Tracker keeps it for the hits it sends later.
     */
    public void setScreenName(String screenName) {
    }

    public void send(Map<String, String> params) {
    }
}
