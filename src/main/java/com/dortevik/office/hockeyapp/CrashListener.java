/*
 * Feeds crash reports a user ID, a fixed contact placeholder, and a request to include device
 * data.
 */
package com.dortevik.office.hockeyapp;

import com.dortevik.office.services.AccountService;

import net.hockeyapp.android.CrashManagerListener;

public class CrashListener extends CrashManagerListener {
    private String mUserId;

    public CrashListener() {
        super();
        // The name is read once here, so later changes to the extension name do not reach this
        // listener.
        mUserId = AccountService.getInstance().getExtensionName();
    }

    @Override
    public String getUserID() {
        return mUserId;
    }

    @Override
    public String getContact() {
        return "N/A";
    }

    @Override
    public boolean includeDeviceData() {
        return true;
    }
}
