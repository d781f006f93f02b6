package com.dortevik.office;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.dortevik.office.api.OomaOfficeAPI;
import com.dortevik.office.apiserver.ApiServer;
import com.dortevik.office.database.DatabaseManager;
import com.dortevik.office.services.AccountService;

import java.util.function.BooleanSupplier;

/** Test set-up: the API stand-in on 127.0.0.1, a login and the terms accepted as TermsActivity leaves them. */
public final class LoggedIn {

    public static ApiServer start(String extension, String password) throws Exception {
        ApiServer server = ApiServer.start(0);
        OomaOfficeAPI.getInstance().setOomaUri("http://127.0.0.1:" + server.getPort());
        AccountService.getInstance().login("6505550100", password, extension);
        for (int type = 1; type <= 3; type++) {
            DatabaseManager.getInstance().setTCAccepted(type);
        }
        AccountService.getInstance().setTCAccepted();
        return server;
    }

    public static void stop(ApiServer server) {
        server.stop();
        DatabaseManager.getInstance().release();
        AccountService.getInstance().release();
    }

    /** Runs what background threads post to the main looper until done holds (10 s at most). */
    public static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
