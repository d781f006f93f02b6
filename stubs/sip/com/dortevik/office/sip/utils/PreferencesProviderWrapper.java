// Stands in for the SIP library's PreferencesProviderWrapper: reads and writes SIP settings in the
// same SharedPreferences store as PreferencesWrapper and SipConfigManager.
package com.dortevik.office.sip.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

public class PreferencesProviderWrapper {

    private final Context mContext;
    private final SharedPreferences mPrefs;

    public PreferencesProviderWrapper(Context ctx) {
        mContext = ctx;
        mPrefs = ctx.getSharedPreferences(PreferencesWrapper.PREFS_NAME, Context.MODE_PRIVATE);
    }

    public boolean getPreferenceBooleanValue(String key, boolean defaultValue) {
        return mPrefs.getBoolean(key, defaultValue);
    }

    public void setPreferenceBooleanValue(String key, boolean value) {
        mPrefs.edit().putBoolean(key, value).apply();
    }

    /**
     * Back to the defaults: every setting is removed, so each read gets its default again. Only
     * "has_already_setup" stays, so the reset runs once.
     */
    public void resetAllDefaultValues() {
        boolean setup = mPrefs.getBoolean("has_already_setup", false);
        mPrefs.edit().clear().putBoolean("has_already_setup", setup).apply();
    }

    /**
     * True when a network is connected and incoming calls are allowed on it: mobile networks by
     * "use_gprs_in", "use_edge_in" or "use_3g_in"; other networks always.
     */
    public boolean isValidConnectionForIncoming() {
        ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if (ni == null || !ni.isConnected()) {
            return false;
        }
        if (ni.getType() != ConnectivityManager.TYPE_MOBILE) {
            return true;
        }
        switch (ni.getSubtype()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
                return getPreferenceBooleanValue("use_gprs_in", true);
            case TelephonyManager.NETWORK_TYPE_EDGE:
                return getPreferenceBooleanValue("use_edge_in", true);
            default:
                return getPreferenceBooleanValue("use_3g_in", true);
        }
    }
}
