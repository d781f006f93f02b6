// Stands in for the SIP library's SipConfigManager: static writers into the SIP settings store
// (the one PreferencesWrapper and PreferencesProviderWrapper use).
package com.dortevik.office.sip.api;

import android.content.Context;

import com.dortevik.office.sip.utils.PreferencesWrapper;

public class SipConfigManager {

    public static void setPreferenceBooleanValue(Context ctx, String key, boolean value) {
        new PreferencesWrapper(ctx).setPreferenceBooleanValue(key, value);
    }

    public static void setPreferenceStringValue(Context ctx, String key, String value) {
        new PreferencesWrapper(ctx).setPreferenceStringValue(key, value);
    }
}
