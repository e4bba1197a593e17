// Stand-in for Google Analytics v4's Tracker (com.google.android.gms.analytics.Tracker): the served
// play-services-analytics artifact holds no classes. Nothing is sent anywhere; a hit is dropped.
package com.google.android.gms.analytics;

import java.util.Map;

public class Tracker {

    public Tracker() {
    }

    /** Takes one hit, as built by HitBuilders. */
    public void send(Map<String, String> params) {
    }
}
