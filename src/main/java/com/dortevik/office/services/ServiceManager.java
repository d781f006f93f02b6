/*
 * Initialises the app-wide singletons with the application context, and releases the session's
 * services, caches and database when the user leaves.
 */
package com.dortevik.office.services;

import android.content.Context;

import com.dortevik.office.api.ExtensionHelper;
import com.dortevik.office.api.VmHolder;
import com.dortevik.office.audio.OomaAudioManager;
import com.dortevik.office.database.DatabaseManager;
import com.dortevik.office.utilities.DateUtils;

/**
 * Starts and stops the app-wide singletons. initServices runs at application start and again before
 * each login, so it must be safe to repeat; releaseServices runs when the user leaves the app.
 */
public class ServiceManager {

    /**
     * Only static methods; no instance is ever made.
     */
    private ServiceManager() {}

    public static void initServices(Context appContext) {
        // Preferences first: every get or put fails until they are initialised.
        AppPreferenceManager.getInstance().initWithContext(appContext);
        DateUtils.getInstance().initWithContext(appContext);
        DatabaseManager.getInstance().initWithAppContext(appContext);
        OomaAudioManager.getInstance().initWithContext(appContext);
    }

    /**
     * Drops the session caches and closes the database. The preferences stay usable: they have no
     * release and are read again before the next initServices.
     */
    public static void releaseServices(Context appContext) {
        // Releasing the missed-calls service stops its polling, so no new recount is scheduled
        // once the database below is released.
        MissedCallsService.getInstance(appContext).release();
        VoicemailService.getInstance(appContext).release();
        CallLogService.getInstance().release();
        VmHolder.getInstance().release();
        ExtensionHelper.release();
        AccountService.getInstance().release();
        OomaAudioManager.getInstance().release();
        // The database is released only after every service above has dropped its state.
        DatabaseManager.getInstance().release();
        DateUtils.getInstance().release();
    }
}
