/* Stand-in for Google Analytics (Google Play services): Tracker. Nothing leaves the device; it keeps
   the screen name that hits are sent for. */
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    private String screenName;

    Tracker() {
    }

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    public void send(Map<String, String> params) {
    }
}
