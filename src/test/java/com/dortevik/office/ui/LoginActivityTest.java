/*
 * Drives LoginActivity's form against a local ApiServer: a good first login, a number too short to
 * be accepted on the device, and server selection from the logo. setUp resets the database and
 * makes AsyncTasks run inline, so one click followed by one looper idle completes a whole login.
 * logIn fills the three fields and presses the button. The tests then check the next activity, the
 * stored preferences and any alert dialog.
 */
package com.dortevik.office.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Looper;
import android.widget.EditText;

import com.dortevik.office.CallingModeActivity;
import com.dortevik.office.R;
import com.dortevik.office.api.OomaOfficeAPI;
import com.dortevik.office.apiserver.ApiServer;
import com.dortevik.office.database.DatabaseManager;
import com.dortevik.office.services.AppPreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    private ApiServer mServer;
    private LoginActivity mLogin;

    @Before
    public void setUp() throws Exception {
        mServer = ApiServer.start(0);
        // Releasing before initialising gives each test a freshly initialised database.
        DatabaseManager.getInstance().release();
        DatabaseManager.getInstance().initWithAppContext(RuntimeEnvironment.getApplication());
        OomaOfficeAPI.getInstance().setOomaUri("http://127.0.0.1:" + mServer.getPort());
        // With Runnable::run as the executor, each AsyncTask runs on the calling thread, so the
        // login work completes within performClick and the idle after it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        mLogin = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        mServer.stop();
        DatabaseManager.getInstance().release();
    }

    private void logIn(String number, String extension, String password) {
        // The number goes first: changing it clears the other two fields.
        ((EditText) mLogin.findViewById(R.id.ooma_login_company_field)).setText(number);
        ((EditText) mLogin.findViewById(R.id.ooma_login_extension_field)).setText(extension);
        ((EditText) mLogin.findViewById(R.id.ooma_login_password_field)).setText(password);
        mLogin.findViewById(R.id.ooma_login_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void firstLoginGoesToTheCallingModeScreen() {
        // The number is typed formatted, and the username stored below keeps only its ten digits.
        logIn("(650) 555-0100", "101", "office101pass");

        Intent next = shadowOf(mLogin).getNextStartedActivity();
        assertEquals(CallingModeActivity.class.getName(), next.getComponent().getClassName());
        // NEW_TASK combined with CLEAR_TASK leaves the calling-mode screen as the only activity in
        // the task.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
        assertEquals("6505550100", AppPreferenceManager.getInstance().getString("username", null));
        // The password stays for the next auto-login, and the app's data is kept out of backups.
        assertEquals("office101pass", AppPreferenceManager.getInstance().getString("currentpwd", null));
        assertEquals(0, mLogin.getApplicationInfo().flags & ApplicationInfo.FLAG_ALLOW_BACKUP);
    }

    @Test
    public void aShortNumberIsRefusedWithoutAskingTheServer() {
        // Nine digits, one short of "6505550100", are refused with the short-number message; no
        // username is stored and no activity is started.
        logIn("650555010", "101", "office101pass");

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(mLogin.getString(R.string.dlg_msg_login_short_number), shadowOf(dialog).getMessage());
        assertNull(AppPreferenceManager.getInstance().getString("username", null));
        assertNull(shadowOf(mLogin).getNextStartedActivity());
    }

    @Test
    public void developerBuildChoosesTheServerByLongPressOnTheLogo() {
        mLogin.findViewById(R.id.ooma_login_logo).performLongClick();

        // A long press on the logo opens a list dialog, and choosing its fourth item (index 3)
        // saves that server's URI under server_uri.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(3);
        assertEquals("https://api-qa.example", AppPreferenceManager.getInstance().getString("server_uri", null));
    }
}
