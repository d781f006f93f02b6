// Stand-in for com.google.android.gms.analytics.Tracker (Google Analytics v4 in Google Play
// services). Only the members the app calls; a hit is completed with the tracker's screen name and
// logged, and nothing is sent.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class Tracker {
    private static final String TAG = "GAv4";

    private final int mConfigResId;
    private String mScreenName;

    Tracker(int configResId) {
        mConfigResId = configResId;
    }

    public void setScreenName(String screenName) {
        mScreenName = screenName;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<String, String>(params);
        if (mScreenName != null) {
            // The library keys the screen name as "&cd", not "cd" as here.
            hit.put("cd", mScreenName);
        }
        Log.d(TAG, "Hit not sent (tracker config 0x" + Integer.toHexString(mConfigResId) + "): " + hit);
    }
}
