/*
 * Checks where the splash screen sends the user. setUp starts a local ApiServer, resets the
 * database and account singletons and makes AsyncTask work synchronous, so each test begins with
 * no session. startedClass runs due main-looper work and reports the activity started next, or
 * null. Without a session the login screen opens 3 s after every resume. A restored screen with a
 * live session opens home exactly once; without a session it logs in again from the stored
 * credentials and falls back to the login screen when they fail.
 */
package com.dortevik.office;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import com.dortevik.office.api.OomaOfficeAPI;
import com.dortevik.office.apiserver.ApiServer;
import com.dortevik.office.database.DatabaseManager;
import com.dortevik.office.services.AccountService;
import com.dortevik.office.services.AppPreferenceManager;
import com.dortevik.office.ui.LoginActivity;
import com.dortevik.office.ui.home.HomeActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class OomaSplashTest {

    private ApiServer mServer;

    @Before
    public void setUp() throws Exception {
        mServer = ApiServer.start(0);
        Application app = RuntimeEnvironment.getApplication();
        DatabaseManager.getInstance().release();
        DatabaseManager.getInstance().initWithAppContext(app);
        // Releasing drops any session left by an earlier test, since the singleton outlives it.
        AccountService.getInstance().release();
        OomaOfficeAPI.getInstance().setOomaUri("http://127.0.0.1:" + mServer.getPort());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDown() {
        mServer.stop();
        DatabaseManager.getInstance().release();
    }

    private static String startedClass(Activity activity) {
        // Runs only work already due on the main looper, so a start the screen posted is recorded
        // while delayed work stays queued.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Null when nothing was started, which the tests use to prove that a start has not
        // happened yet or happened only once.
        return next == null ? null : next.getComponent().getClassName();
    }

    @Test
    public void withoutSessionLoginOpensThreeSecondsAfterEachResume() {
        ActivityController<OomaSplash> splash = Robolectric.buildActivity(OomaSplash.class).setup();
        // The pause must cancel the pending timer: 3 s later nothing has started.
        splash.pause();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(startedClass(splash.get()));

        splash.resume();
        // The delay counts from the resume: nothing at 2999 ms, login at exactly 3000 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2999));
        assertNull(startedClass(splash.get()));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        Intent login = shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // assertEquals demands exactly these two flags, so the login screen replaces the whole
        // task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
    }

    @Test
    public void restoredScreenWithALiveSessionOpensHomeOnce() {
        AccountService.getInstance().login("6505550100", "office101pass", "101");
        AccountService.getInstance().setTCAccepted();

        Intent retained = new Intent(RuntimeEnvironment.getApplication(), OomaSplash.class).putExtra("retained", true);
        OomaSplash splash = Robolectric.buildActivity(OomaSplash.class, retained).setup().get();
        assertEquals(HomeActivity.class.getName(), startedClass(splash));
        // A second check finds nothing, so home starts once even though setup runs create, start
        // and resume.
        assertNull(startedClass(splash));
    }

    @Test
    public void restoredScreenWithoutSessionLogsInAgainWithTheStoredCredentials() {
        // A user who accepted the terms before; then the process lost its session.
        AccountService.getInstance().login("6505550100", "office101pass", "101");
        // The flags go straight to the database; once the account service is released, only the
        // database and the preferences remember this user.
        for (int tc = 1; tc <= 3; tc++) {
            DatabaseManager.getInstance().setTCAccepted(tc);
        }
        AppPreferenceManager prefs = AppPreferenceManager.getInstance();
        // The credentials are stored under the keys the splash reads back to log in again.
        prefs.putString("username", "6505550100");
        prefs.putString("extension", "101");
        prefs.putString("currentpwd", "office101pass");
        AccountService.getInstance().release();

        // Creating home with a saved-state bundle and no session imitates a restored process, and
        // home responds by sending the user to the splash with retained set.
        HomeActivity home = Robolectric.buildActivity(HomeActivity.class).create(new Bundle()).get();
        Intent retained = shadowOf(home).getNextStartedActivity();
        assertEquals(OomaSplash.class.getName(), retained.getComponent().getClassName());
        assertTrue(retained.getBooleanExtra("retained", false));

        OomaSplash splash = Robolectric.buildActivity(OomaSplash.class, retained).setup().get();
        assertEquals(HomeActivity.class.getName(), startedClass(splash));
        // The silent login leaves logout_flag set to true in the preferences.
        assertTrue(prefs.getBoolean("logout_flag", false));

        // With a wrong stored password the silent login fails, so the splash opens the login
        // screen instead.
        prefs.putString("currentpwd", "wrongpass");
        AccountService.getInstance().release();
        splash = Robolectric.buildActivity(OomaSplash.class, retained).setup().get();
        assertEquals(LoginActivity.class.getName(), startedClass(splash));
    }
}
