/*
 * Stand-in for Google Analytics (Play services): nothing is sent anywhere. Hits stay in memory,
 * each one a copy of the built map plus "&cd", the screen name set at the time.
 */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private final List<Map<String, String>> mHits = new ArrayList<Map<String, String>>();
    private String mScreenName;

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(params);
        if (mScreenName != null) {
            hit.put("&cd", mScreenName);
        }
        mHits.add(hit);
    }

    /**
     * The hits sent so far, oldest first (for tests).
     */
    public List<Map<String, String>> getHits() {
        return mHits;
    }
}
