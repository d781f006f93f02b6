/*
 * Builds alert dialogs in the red dialog style. Below Lollipop it uses the support-library
 * AlertDialog; from Lollipop on it uses the framework AlertDialog. Every public factory goes
 * through createDialog or its view-only variant, and createMaterial and createCompat apply the
 * same rules with different builder classes. A button is added only when its text is non-null.
 * When clicked, it calls the optional OnDialogClickBtnListener (negative calls onDecline, positive
 * calls onConfirm) and then dismisses the dialog. Most factories return the dialog without showing
 * it; showInvalidCallingModeDialog shows it itself.
 */
package com.dortevik.office.utilities;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;

import com.dortevik.office.R;
import com.dortevik.office.ui.SettingsActivity;

public class DialogUtils {
	public static void showInvalidCallingModeDialog(Context context) {
		final Context finalContext = context;
		// Does nothing for a null context. OK opens SettingsActivity and Cancel only closes the
		// dialog.
		if (context != null) {
			createDialogWithMessage(context, null, 
					context.getString(R.string.invalid_calling_mode_message), 
					context.getString(R.string.dlg_btn_ok), 
					context.getString(R.string.dlg_btn_cancel),
					new OnDialogClickBtnListener() {
						@Override
						public void onDecline() {
							// no action
						}

						@Override
						public void onConfirm() {
							Intent toSettings = new Intent(finalContext, SettingsActivity.class);
							finalContext.startActivity(toSettings);
						}
					}).show();
		}
	}

	/**
	 * A title-plus-view dialog with no buttons, built by the same version switch as the message
	 * dialogs.
	 */
	public static Dialog createMaterialAlertDialog(Context context, String title, View view) {
		Dialog dialog;

		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			dialog = createCompatMaterialDialog(context, title, view);
		} else {
			dialog = createRealMaterialDialog(context, title, view);
		}

		return dialog;
	}

	private static Dialog createCompatMaterialDialog(Context context, String title, View view) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.RedAlertDialog);

		if (!TextUtils.isEmpty(title)) {
			builder.setTitle(title);
		}
		builder.setView(view);
		return builder.create();
	}

	private static Dialog createRealMaterialDialog(Context context, String title, View view) {
		android.app.AlertDialog.Builder builder =
				new android.app.AlertDialog.Builder(context, R.style.RedAlertDialog);

		if (!TextUtils.isEmpty(title)) {
			builder.setTitle(title);
		}
		builder.setView(view);
		return builder.create();
	}

	/**
	 * The buttons are inverted compared with the listener names: OK calls onConfirm, which does
	 * nothing, and the settings button is the negative one, whose onDecline opens the system
	 * settings screen.
	 */
	public static Dialog createNoNetworkDialog(final Context context, int messageId) {
		return createDialogWithMessage(context, context.getString(R.string.dlg_title_login_failed), context.getString(messageId), context.getString(R.string.dlg_btn_ok), 
				context.getString(R.string.dlg_btn_login_settings), new OnDialogClickBtnListener() {
					@Override
					public void onDecline() {
						context.startActivity(new Intent(Settings.ACTION_SETTINGS));
					}
					
					@Override
					public void onConfirm() {
						// no action							
					}
				});
	}

	/**
	 * A string named as a title is passed as the message, and the title is null. The only button
	 * is OK and there is no listener.
	 */
	public static Dialog createEmergencyNoNetworkDialog(final Context context) {
		return createDialogWithMessage(context, null, context.getString(R.string.no_network_dialog_title), 
				context.getString(R.string.ok), null);
	}
	
	/**
	 * "Yes" is the positive button and maps to onConfirm; "No" maps to onDecline. Both labels are
	 * literal strings, not resources.
	 */
	public static Dialog createEmergencyCallViaOomaDialog(final Context context, OnDialogClickBtnListener listener) {
		return createDialogWithMessage(context, null, context.getString(R.string.emergency_call_ooma_title), 
				"Yes", "No", listener);
	}
	
	public static Dialog createMaintenanceDialog(final Context context, String message){
		Dialog dlg;
		// A null or empty message falls back to the default unable-to-connect text.
		message = TextUtils.isEmpty(message) ? context.getString(R.string.dlg_msg_login_unable_to_connect_to_server) : message;
		dlg = createDialogWithMessage(context, null, message, 
				context.getString(R.string.ok), null);
		// The window type is set to a system alert, so the dialog can appear outside an activity;
		// on Android this needs the overlay-window permission.
		dlg.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);

		return dlg;
	}

	public static Dialog createBadRequestDialog(final Context context, String message){
		Dialog dlg;
		dlg = createDialogWithMessage(context, null, message,
				context.getString(R.string.ok), null);
		dlg.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);

		return dlg;
	}
	private static Dialog createMaterial(Context context, String title, String message, View view, String positiveBtnText, String negativeBtnText, final OnDialogClickBtnListener listener) {
		android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(context, R.style.RedAlertDialog);

		if (!TextUtils.isEmpty(title)){
			builder.setTitle(title);
		}
		// A non-empty message always wins. The view is used only when there is no message, and
		// with neither the body stays empty.
		if (TextUtils.isEmpty(message) && view != null) {
			builder.setView(view);
		} else if (!TextUtils.isEmpty(message)) {
			builder.setMessage(message);
		}

		// Null text skips the button entirely. An empty string still adds a button with a blank
		// label.
		if (negativeBtnText != null) {
			builder.setNegativeButton(negativeBtnText, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					if (listener != null) {
						listener.onDecline();
					}
					dialog.dismiss();
				}
			});
		}
		if (positiveBtnText != null) {
			builder.setPositiveButton(positiveBtnText, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					if (listener != null) {
						listener.onConfirm();
					}
					dialog.dismiss();
				}
			});
		}

		return builder.create();
	}

	private static Dialog createCompat(Context context, String title, String message, View view, String positiveBtnText, String negativeBtnText, final OnDialogClickBtnListener listener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.RedAlertDialog);

		if (!TextUtils.isEmpty(title)){
			builder.setTitle(title);
		}
		if (TextUtils.isEmpty(message) && view != null) {
			builder.setView(view);
		} else if (!TextUtils.isEmpty(message)) {
			builder.setMessage(message);
		}

		if (negativeBtnText != null) {
			builder.setNegativeButton(negativeBtnText, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					if (listener != null) {
						listener.onDecline();
					}
					dialog.dismiss();
				}
			});
		}
		if (positiveBtnText != null) {
			builder.setPositiveButton(positiveBtnText, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					if (listener != null) {
						listener.onConfirm();
					}
					dialog.dismiss();
				}
			});
		}

		return builder.create();
	}

	/**
	 * Version switch shared by every dialog factory in this class.
	 */
	private static Dialog createDialog(Context context, String title, String message, View view, String positiveBtnText, String negativeBtnText, final OnDialogClickBtnListener listener) {
		return (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) ?
				createCompat(context, title, message, view, positiveBtnText, negativeBtnText, listener) :
					createMaterial(context, title, message, view, positiveBtnText, negativeBtnText, listener);
	}

	/**
	 * Buttons built this way have no listener, so clicking them only dismisses the dialog.
	 */
	public static Dialog createDialogWithView(Context context, String title, View view, String positiveBtnText, String negativeBtnText) {
		return createDialog(context, title, null, view, positiveBtnText, negativeBtnText, null);
	}

	public static Dialog createDialogWithMessage(Context context, String title, String message, String positiveBtnText, String negativeBtnText, OnDialogClickBtnListener listener) {
		return createDialog(context, title, message, null, positiveBtnText, negativeBtnText, listener);
	}

	public static Dialog createDialogWithMessage(Context context, String title, String message, String positiveBtnText, String negativeBtnText) {
		return createDialogWithMessage(context, title, message, positiveBtnText, negativeBtnText, null);
	}

	/**
	 * Callback for the two buttons. Negative calls onDecline and positive calls onConfirm; the
	 * dialog is dismissed after either.
	 */
	public interface OnDialogClickBtnListener{
		void onDecline();
		void onConfirm();
	}

	/**
	 * Any dialog that is not a support AlertDialog is cast to the framework AlertDialog. A Dialog
	 * of another type therefore throws ClassCastException.
	 */
	public static Button getPositiveButtonFromDialog(Dialog dialog) {
		return dialog instanceof AlertDialog ? ((AlertDialog)dialog).getButton(AlertDialog.BUTTON_POSITIVE) :
				(((android.app.AlertDialog)dialog).getButton(android.app.AlertDialog.BUTTON_POSITIVE));
	}
}
