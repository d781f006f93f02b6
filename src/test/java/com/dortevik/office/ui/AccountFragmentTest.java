/*
 * Exercises AccountFragment, hosted in a BaseActivity, after a real login against a local
 * ApiServer. It covers editing the forwarding number and the email, refusing a bad number, a save
 * during maintenance, and logout. Setup waits until the forwarding summary shows the server's
 * number, which proves the fragment has loaded the extension's preferences before any test touches
 * it. Edits go through the preference dialogs the way a user would make them. waitFor then polls
 * the summary while the server round trip finishes, and the server is queried directly to confirm
 * what it stored. Logout is followed into a freshly built LoginActivity.
 */
package com.dortevik.office.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.Preference;
import android.preference.SwitchPreference;
import android.support.design.widget.TextInputLayout;
import android.widget.EditText;

import com.dortevik.office.R;
import com.dortevik.office.api.OomaOfficeAPI;
import com.dortevik.office.apiserver.ApiServer;
import com.dortevik.office.services.AccountService;
import com.dortevik.office.services.AppPreferenceManager;
import com.dortevik.office.services.ServiceManager;
import com.dortevik.office.utilities.DialogUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AccountFragmentTest {

    private ApiServer mServer;
    private BaseActivity mActivity;
    private AccountFragment mFragment;

    @Before
    public void showAccountScreen() throws Exception {
        mServer = ApiServer.start(0);
        Context context = RuntimeEnvironment.getApplication();
        ServiceManager.initServices(context);
        OomaOfficeAPI.getInstance().setOomaUri("http://127.0.0.1:" + mServer.getPort());
        AccountService.getInstance().login("6505550100", "office101pass", "101");

        mActivity = Robolectric.buildActivity(BaseActivity.class).setup().get();
        mFragment = new AccountFragment();
        // commitNow attaches the fragment synchronously, so findPreference works straight after.
        mActivity.getFragmentManager().beginTransaction().add(android.R.id.content, mFragment).commitNow();
        // The server keeps the number as ten digits and the summary shows it formatted; the
        // refused-number test expects the raw "4155550123" in the preference text.
        waitFor(AppPreferenceManager.ACCOUNT_CALL_FORWARDING_NUMBER, "(415) 555-0123");
    }

    @After
    public void stopServer() {
        mServer.stop();
    }

    private Preference preference(String key) {
        return mFragment.findPreference(key);
    }

    private void waitFor(String key, String summary) throws InterruptedException {
        // String.valueOf turns a null summary into "null", so the loop keeps waiting instead of
        // throwing; after about five seconds the assertion below reports the last summary it saw.
        for (int i = 0; i < 100 && !summary.equals(String.valueOf(preference(key).getSummary())); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(summary, String.valueOf(preference(key).getSummary()));
    }

    /** Opens the forwarding number editor, types the number and presses Save. */
    private Dialog enterForwardingNumber(String number) {
        MaterialEditTextPreference forwarding = (MaterialEditTextPreference) preference(AppPreferenceManager.ACCOUNT_CALL_FORWARDING_NUMBER);
        forwarding.performClick(mFragment.getPreferenceScreen());
        // Idling lets any work the click posted run before the dialog is read.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = forwarding.getDialog();
        ((TextInputLayout) dialog.findViewById(R.id.edit_text_preference_input_text)).getEditText().setText(number);
        return dialog;
    }

    @Test
    public void changedForwardingNumberIsSavedAndReadBack() throws Exception {
        Dialog dialog = enterForwardingNumber("(415) 555-0999");
        // The forwarding dialog's Save button is reached through DialogUtils, while the email
        // dialog below presses a view with id positive_btn.
        DialogUtils.getPositiveButtonFromDialog(dialog).performClick();
        // A valid number closes the dialog at once, before the server has answered.
        assertFalse(dialog.isShowing());

        waitFor(AppPreferenceManager.ACCOUNT_CALL_FORWARDING_NUMBER, "(415) 555-0999");
        // Formatting is stripped before saving: "(415) 555-0999" typed in is stored as
        // "4155550999".
        assertEquals("4155550999", OomaOfficeAPI.getInstance().getExtensionPreferences(101)
                .getExtension().getCallForward().getForwardingNumber());
    }

    @Test
    public void changedEmailIsSavedAndReadBack() throws Exception {
        PreferenceEmailDialog email = (PreferenceEmailDialog) preference(AppPreferenceManager.ACCOUNT_EMAIL);
        email.performClick(mFragment.getPreferenceScreen());
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = email.getDialog();
        ((EditText) dialog.findViewById(R.id.email)).setText("ada@example.com");
        dialog.findViewById(R.id.positive_btn).performClick();

        // The summary changes only once the save has gone through, so waiting on it also waits for
        // the server.
        waitFor(AppPreferenceManager.ACCOUNT_EMAIL, "ada@example.com");
        assertEquals("ada@example.com", OomaOfficeAPI.getInstance().getExtensionPreferences(101)
                .getExtension().getBasic().getEmail());
    }

    @Test
    public void invalidForwardingNumberIsRefused() throws Exception {
        // Five digits are refused on the device: the dialog stays open, the input shows the
        // invalid-number error, and the preference keeps the number loaded at setup.
        Dialog dialog = enterForwardingNumber("12345");
        DialogUtils.getPositiveButtonFromDialog(dialog).performClick();

        assertTrue(dialog.isShowing());
        TextInputLayout input = (TextInputLayout) dialog.findViewById(R.id.edit_text_preference_input_text);
        assertEquals(mActivity.getString(R.string.account_invalid_number), String.valueOf(input.getError()));
        assertEquals("4155550123", ((MaterialEditTextPreference) preference(AppPreferenceManager.ACCOUNT_CALL_FORWARDING_NUMBER)).getText());
    }

    @Test
    public void saveDuringMaintenanceShowsTheServerMessageAndKeepsTheOldValue() throws Exception {
        mServer.setMaintenance("Back at noon");
        SwitchPreference forwarding = (SwitchPreference) preference(AppPreferenceManager.ACCOUNT_CALL_FORWARDING_STATUS);
        // The click starts a save. A ProgressDialog may show first, so the loop waits for the
        // latest dialog to be a plain AlertDialog, which carries the server's maintenance text.
        forwarding.performClick(mFragment.getPreferenceScreen());

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        for (int i = 0; i < 100 && (dialog == null || dialog instanceof ProgressDialog); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            dialog = ShadowAlertDialog.getLatestAlertDialog();
        }
        assertEquals("Back at noon", String.valueOf(shadowOf(dialog).getMessage()));
        // The switch ends unchecked, because the refused save leaves the old value in place.
        assertFalse(forwarding.isChecked());
    }

    @Test
    public void logoutLandsOnTheLoginScreenWithoutLoggingIn() throws Exception {
        // As LoginActivity leaves them after a login.
        AppPreferenceManager preferences = AppPreferenceManager.getInstance();
        // These values make the final checks meaningful: an empty company field and no started
        // activity show that saved credentials did not trigger an automatic login.
        preferences.putString("username", "6505550100");
        preferences.putString("extension", "101");
        preferences.putString("currentpwd", "office101pass");
        preferences.putBoolean(AppPreferenceManager.LOGOUT, true);
        // The extension name is known before logout and null after it, which shows AccountService
        // dropped the logged-in state.
        assertEquals("Ada Reception", AccountService.getInstance().getExtensionName());

        preference(AppPreferenceManager.ACCOUNT_LOGOUT).performClick(mFragment.getPreferenceScreen());
        assertNull(AccountService.getInstance().getExtensionName());
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(LoginActivity.class.getName(), intent.getComponent().getClassName());
        // NEW_TASK combined with CLEAR_TASK makes the login screen replace the whole task, so Back
        // cannot return to the account screen.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, intent.getFlags());

        // The started intent is handed to a real LoginActivity, so the test sees how the screen
        // actually reacts to it.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", ((EditText) login.findViewById(R.id.ooma_login_company_field)).getText().toString());
        // No dialog at all appears, not even a progress dialog for a login attempt.
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
