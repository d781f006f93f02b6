// Stand-in for com.google.android.gms.analytics.Logger (Google Analytics v4 in Google Play
// services). Only the member the app calls; the stand-in logs every hit whatever the level.
package com.google.android.gms.analytics;

public class Logger {

    private int mLogLevel;

    public void setLogLevel(int level) {
        mLogLevel = level;
    }
}
