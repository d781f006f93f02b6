/*
 * Shows an email-change dialog for an EditTextPreference, replacing the builder's own title and
 * buttons with an inflated layout that has its own title, cancel and confirm views. Typing in the
 * layout's email field hides any visible error and turns the underline back to black. Confirm
 * checks the text with isValidEmail. A valid address goes to the preference's change listener and
 * the dialog closes; an invalid one shows the error text and turns the underline red. The
 * framework's built-in field is kept, hidden, inside the shown layout.
 */
package com.dortevik.office.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.preference.EditTextPreference;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.Patterns;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dortevik.office.R;
import com.dortevik.office.utilities.SystemUtils;

public class PreferenceEmailDialog extends EditTextPreference{


    public PreferenceEmailDialog(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {

        // Clearing the default buttons and title leaves only the layout's own controls, so the
        // dialog closes only through the click handlers below.
        builder.setPositiveButton(null, null);
        builder.setNegativeButton(null, null);
        builder.setTitle(null);
        final Context context = this.getContext();
        // The cast requires the preference's context to be an Activity; any other context throws
        // ClassCastException here.
        final LinearLayout customView = (LinearLayout) ((Activity) context).getLayoutInflater().inflate(R.layout.material_change_email_dialog, null);
        // Newer platforms show the keyboard for the framework's own field once the dialog is up, so
        // that field has to sit, unseen, in the view that is shown.
        final EditText frameworkField = getEditText();
        ((ViewGroup) frameworkField.getParent()).removeView(frameworkField);
        frameworkField.setVisibility(View.GONE);
        customView.addView(frameworkField);

        String title = context.getString(R.string.change_email_title);
        String negativeBtn = context.getString(R.string.cancel_button);
        String positiveBtn = context.getString(R.string.account_confirm_button);

        final TextView errorEmail = (TextView) customView.findViewById(R.id.errorEmail);
        final View underline = customView.findViewById(R.id.dialogUnderline);
        // The underline starts black and only turns red after a failed confirm.
        underline.setBackgroundColor(context.getResources().getColor(R.color.black));

        final EditText  email = (EditText) customView.findViewById(R.id.email);

        email.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Acts only while the error is showing, so ordinary typing changes nothing;
                // INVISIBLE rather than GONE keeps the error's space, so the layout does not
                // shift.
                if (errorEmail != null && errorEmail.getVisibility() == View.VISIBLE) {
                    errorEmail.setVisibility(View.INVISIBLE);
                    underline.setBackgroundColor(context.getResources().getColor(R.color.black));
                }
            }
        });

        TextView titleTv = (TextView) customView.findViewById(R.id.title);
        titleTv.setText(title);

        final TextView negativeTv = (TextView) customView.findViewById(R.id.negative_btn);
        negativeTv.setText(negativeBtn);

        final TextView positiveTv = (TextView) customView.findViewById(R.id.positive_btn);
        positiveTv.setText(positiveBtn);

        builder.setView(customView);

        AlertDialog dialog = builder.create();
        dialog.dismiss();



        negativeTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getDialog returns the dialog the preference is showing.
                getDialog().dismiss();
            }
        });

        positiveTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

               String email_value = email.getText().toString();

                if (isValidEmail(email_value)) {
                    // The keyboard is hidden before the dismiss, while the field's window token is
                    // still attached.
                    SystemUtils.hideKeyboard(email.getWindowToken(), context);
                    // The address reaches the preference's change listener; nothing here calls
                    // setText, so storing it is left to that listener.
                    callChangeListener(email_value);
                    getDialog().dismiss();
                } else {
                        // On the error path the dialog stays open, so the user can correct the
                        // address.
                        errorEmail.setVisibility(View.VISIBLE);
                        underline.setBackgroundColor(context.getResources().getColor(R.color.red_text_color));

                }
            }
        });

        super.onPrepareDialogBuilder(builder);
    }

    private boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }
}
