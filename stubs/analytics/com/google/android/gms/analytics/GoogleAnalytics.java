// Stand-in for com.google.android.gms.analytics.GoogleAnalytics (Google Analytics v4 in Google Play
// services, not served by the registries this build uses). Only the members the app calls; it
// makes trackers that log their hits and send nothing.
package com.google.android.gms.analytics;

import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    private final Logger mLogger = new Logger();

    private GoogleAnalytics() {
    }

    /**
     * This stub ignores the context, which the library uses to build its single instance.
     */
    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public Logger getLogger() {
        return mLogger;
    }

    /**
     * Only keeps the id of the tracker's configuration resource: nothing is sent, so nothing in
     * that resource is needed.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker(configResId);
    }
}
