/*
 * Gives every screen at most one progress dialog at a time. The dialog is built by
 * createProgressDialogWithOptions and tracked in mProgressDialog, so a new one replaces the old
 * and onDestroy removes it. hasAccessToken reports whether the API holds a token, and the splash
 * method opens the splash screen in a fresh task.
 */
package com.dortevik.office.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;

import com.dortevik.office.OomaSplash;
import com.dortevik.office.api.OomaOfficeAPI;

/**
 * Base of the app's screens: a progress dialog the screen shows and dismisses by its string ids,
 * and the check that the user is logged in, with the way back to the splash screen when not.
 */
public class BaseActivity extends AppCompatActivity {

    /**
     * Holds at most one dialog; null when none is shown.
     */
    private ProgressDialog mProgressDialog;

    /**
     * Shows a spinner that can't be cancelled, replacing one this screen already shows.
     */
    public void showProgressDialog(int titleResId, int messageResId) {
        // Dismissed first, so a second call never leaves an earlier dialog showing without a
        // reference to it.
        dismissProgressDialog();
        mProgressDialog = createProgressDialogWithOptions(getString(titleResId), getString(messageResId),
                ProgressDialog.STYLE_SPINNER, null, false);
        mProgressDialog.show();
    }

    public void dismissProgressDialog() {
        if (mProgressDialog != null) {
            if (mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
            }
            // Reset even when the dialog was already hidden, so the reference is always dropped.
            mProgressDialog = null;
        }
    }

    /**
     * Builds a progress dialog without showing it.
     *
     * @param style ProgressDialog.STYLE_SPINNER or ProgressDialog.STYLE_HORIZONTAL
     */
    public ProgressDialog createProgressDialogWithOptions(String title, String message, int style,
            DialogInterface.OnCancelListener cancelListener, boolean cancelable) {
        ProgressDialog dialog = new ProgressDialog(this);
        dialog.setTitle(title);
        dialog.setMessage(message);
        dialog.setProgressStyle(style);
        dialog.setCancelable(cancelable);
        dialog.setOnCancelListener(cancelListener);
        return dialog;
    }

    protected boolean hasAccessToken() {
        // isEmpty is true for null and for an empty string, so both count as no token.
        return !TextUtils.isEmpty(OomaOfficeAPI.getInstance().getAccessToken());
    }

    /**
     * Sends the user to the splash screen in a new task, which closes this screen's task. A
     * screen restored from saved state (the app was killed while logged in) makes the splash log
     * in again with the stored credentials.
     */
    protected void startOomaSplash(Bundle savedInstanceState) {
        Intent intent = new Intent(this, OomaSplash.class);
        // true exactly when the screen is being recreated from saved state.
        intent.putExtra("retained", savedInstanceState != null);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    @Override
    protected void onDestroy() {
        // Dismissed before the window goes away, so a dialog still showing does not outlive its
        // activity.
        dismissProgressDialog();
        super.onDestroy();
    }
}
