// Stand-in for Google Analytics v4's Tracker (com.google.android.gms.analytics.Tracker): the served
// play-services-analytics artifact holds no classes. Nothing is sent anywhere; the tracker keeps
// every hit it is given, in order, so tests can read them through getHits().
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

    private final List<Map<String, String>> hits = new ArrayList<>();

    public Tracker() {
    }

    /** Records one hit, as built by HitBuilders. */
    public synchronized void send(Map<String, String> params) {
        hits.add(Collections.unmodifiableMap(new HashMap<>(params)));
    }

    /** The hits sent so far, oldest first. */
    public synchronized List<Map<String, String>> getHits() {
        return new ArrayList<>(hits);
    }
}
