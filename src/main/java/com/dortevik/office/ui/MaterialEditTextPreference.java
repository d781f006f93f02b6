/*
 * Edit-text preference that replaces the stock dialog with one built around a TextInputLayout that
 * can show inline error text. A caller sets an OnPreferenceListener and optional
 * EditTextAttributes before the dialog opens. Each edit is passed to the listener's onTextChanged,
 * and the OK button saves only when that returns true, after onPostProcessing has rewritten the
 * text. The listener can show an error with setError while the dialog is open.
 */
package com.dortevik.office.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.support.design.widget.TextInputLayout;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.dortevik.office.R;
import com.dortevik.office.utilities.DialogUtils;
import com.dortevik.office.utilities.SystemUtils;

public class MaterialEditTextPreference extends EditTextPreference {
	private Dialog mDialog;
	private OnPreferenceListener mListener;
	private Context mContext;
	private TextInputLayout mInputLayout;
	public static class EditTextAttributes {
		/**
		 * -1 in either field means the setting is left as the layout defines it.
		 */
		public int inputType = -1;
		public int maxLength = -1;

		public EditTextAttributes(int inputType, int maxLength) {
			this.inputType = inputType;
			this.maxLength = maxLength;
		}
	}
	
	public interface OnPreferenceListener {
		/**
		 * if input text is valid returns true.
		 */
		boolean onTextChanged(String input);
		/**
		 * Turns accepted input into the value to save, after it has passed onTextChanged.
		 */
		String onPostProcessing(String input);
	}
	
	private EditTextAttributes mAttributes;
	/**
	 * Last error passed to setError, so an identical message is not set again; cleared when the
	 * dialog opens and on each OK press.
	 */
	private String mPreviousMessage;

	public MaterialEditTextPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		mContext = context;
	}

	public void setListener(OnPreferenceListener listener) {
		this.mListener = listener;
	}

	public void setAttributes(EditTextAttributes attributes) {
		this.mAttributes = attributes;
	}

	@Override
	public Dialog getDialog() {
		return mDialog;
	}

	@Override
	protected void showDialog(Bundle state) {
		// The context passed to the constructor must be an Activity, or this cast fails.
		LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
		LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.material_edit_text_preference_dialog, null);
		mInputLayout = (TextInputLayout)layout.findViewById(R.id.edit_text_preference_input_text);
		final EditText editText = mInputLayout.getEditText();
		mPreviousMessage = null;
		mInputLayout.setErrorEnabled(true);
		editText.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				if (MaterialEditTextPreference.this.mListener != null) {
					// Only the OK button acts on the result; on edits the returned value is
					// dropped, and any error display is up to the listener.
					MaterialEditTextPreference.this.mListener.onTextChanged(s.toString());
				}
			}
		});
		if (this.mAttributes != null) {
			if (this.mAttributes.inputType != -1) {
				editText.setRawInputType(this.mAttributes.inputType);
			}
			if (this.mAttributes.maxLength != -1) {
				InputFilter[] inputFilter = { new InputFilter.LengthFilter(this.mAttributes.maxLength) };
				// setFilters replaces the EditText's filter list, so only this length limit
				// applies.
				editText.setFilters(inputFilter);
			}
		}

		String previousValue = getText();
		editText.setText(previousValue);
		editText.setSelection(editText.length());
		mDialog = DialogUtils.createDialogWithView(mContext, getTitle().toString(),
				layout, mContext.getString(R.string.account_confirm_button),
				mContext.getString(R.string.cancel_button));
		// Not cancelable, so the back key and outside taps do not close it.
		mDialog.setCancelable(false);
		mDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				Button okButton = DialogUtils.getPositiveButtonFromDialog(mDialog);
				// Replacing the positive button's listener after show means the dialog closes only
				// through the dismiss below, so invalid input keeps it open. With no listener set,
				// OK does nothing.
				okButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						if (MaterialEditTextPreference.this.mListener != null) {
							mPreviousMessage = null;
							String inputText = editText.getText().toString();
							if (MaterialEditTextPreference.this.mListener.onTextChanged(inputText)) {
								SystemUtils.hideKeyboard(editText.getWindowToken(), mContext);
								inputText = MaterialEditTextPreference.this.mListener.onPostProcessing(inputText);
								// A change listener that rejects the value stops the save, but the
								// dialog still closes.
								if (callChangeListener(inputText)) {
									setText(inputText);
								}
								mDialog.dismiss();
							}
						}
					}
				});
			}
		});
		mDialog.show();
	}

	public void onActivityDestroy() {
		super.onActivityDestroy();
		if ((mDialog != null) && mDialog.isShowing()) mDialog.dismiss();
	};

	public void setError(String message) {
		// Needs mInputLayout, which showDialog sets.
		if (mPreviousMessage == null || !mPreviousMessage.equals(message)) {
			mInputLayout.setError(message);
		}
		mPreviousMessage = message;
	}
}
