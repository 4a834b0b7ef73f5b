// Stand-in for Google Analytics' Tracker (com.google.android.gms.analytics): records the hits it is
// sent in memory instead of sending them.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
    private final Map<String, String> params = new HashMap<>();
    private final List<Map<String, String>> hits = new ArrayList<>();

    public void set(String key, String value) {
        params.put(key, value);
    }

    public String get(String key) {
        return params.get(key);
    }

    public void setScreenName(String screenName) {
        set("&cd", screenName);
    }

    /** Each hit carries the tracker's values (such as the screen name) under its own. */
    public void send(Map<String, String> hit) {
        Map<String, String> recorded = new HashMap<>(params);
        recorded.putAll(hit);
        hits.add(recorded);
    }
}
