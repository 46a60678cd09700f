/* Stand-in for Google Analytics (Google Play services): HitBuilders and its screen view builder. */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

public class HitBuilders {

    public static class AppViewBuilder {

        public Map<String, String> build() {
            Map<String, String> hit = new HashMap<String, String>();
            hit.put("&t", "appview");
            return hit;
        }
    }
}
