/*
 * Places outgoing calls, with special handling for the emergency number. makeCall stores the
 * number as typed, strips it to digits, '+', '#' and '*', and then picks a route. An emergency
 * call goes to the system dialer if the device has a phone radio, to the SIP service if only data
 * is available, and to a no-network dialog otherwise. An ordinary number is dialled through the
 * SIP service once outbound calling is enabled; a seven-digit number gets the area code in front.
 * After a cellular emergency dial, a static flag and a call-state listener track whether the call
 * went off-hook, and showDialogIfNeeded reads and clears that state.
 */
package com.dortevik.office.utilities;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.google.i18n.phonenumbers.NumberParseException;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.Phonenumber;
import com.dortevik.office.R;
import com.dortevik.office.contacts.ContactUtils;
import com.dortevik.office.services.AccountService;
import com.dortevik.office.sip.api.ISipService;

public class CallUtils {
	public static final String LAST_CALLED_NUMBER = "last_called_number";
	private static final String EMERGENCY_NUMBER = "911";
	private static final String USA_COUNTRY_CODE = "US";
	private static final String CANADA_COUNTRY_CODE = "CA";		
	
	/**
	 * Set to true by setListener. Cleared by the listener when a call goes off-hook, or by
	 * showDialogIfNeeded. It is static, so it survives across activities for the life of the
	 * process.
	 */
	private static boolean isNeedToShowEmergencyDialog = false;
	/**
	 * A single static listener whose only job is clearing the flag. Because it is the same
	 * instance every time, removeListener can unregister exactly what setListener registered.
	 */
	private static final PhoneStateListener mListener = new PhoneStateListener() {
		public void onCallStateChanged(int state, String incomingNumber) {
			super.onCallStateChanged(state, incomingNumber);
			if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
				isNeedToShowEmergencyDialog = false;
			}
		}
	};
	
	public static void makeCall(Activity context, final ISipService service, String destNumber) throws RemoteException {
		// Saved before stripping, so the stored last number keeps the user's formatting, such as
		// dashes or parentheses.
		setLastCalledNumber(context, destNumber);

		long currentAccountId = AccountService.getInstance().getSipProfile().id;
		
		// Remove unauthorize user pad chars
		destNumber = destNumber.replaceAll("[^+#*0-9]", "");

		// The comparison runs on the stripped string, so an input like "9-1-1" becomes "911" and
		// counts as emergency.
		boolean isEmergency = EMERGENCY_NUMBER.equals(destNumber);
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		// True when a telephony service exists and reports any phone type other than NONE; signal
		// and SIM state are not checked.
		boolean hasCellularNetwork = tm != null ? (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE ? true : false) : false;
		// The data route needs both a connected active network and a registered SIP service.
		boolean hasDataNetwork = SystemUtils.isNetworkAvailable(context) && service.isSipRegistered();

		if (isEmergency) {
			if (!hasCellularNetwork) {
				if (hasDataNetwork) {
					makeEmergencyCall(service);
				} else {
					Dialog dlg = DialogUtils.createEmergencyNoNetworkDialog(context);
					dlg.show();
				}
			} else {
				// Hands the emergency call to the system dialer through ACTION_CALL, which on
				// Android needs the CALL_PHONE permission.
				Intent phoneIntent = new Intent(Intent.ACTION_CALL);
				phoneIntent.setData(Uri.parse("tel://911"));
				phoneIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_USER_ACTION);
				context.startActivity(phoneIntent);
				// Registered after the dialer starts. From here the flag stays true until the call
				// state reaches OFFHOOK.
				setListener(context);
			}
		} else {
			// With outbound calling disabled, no call is placed; the user gets a dialog whose OK
			// opens settings.
			if (!AccountService.getInstance().getMobile().getDevice().isOutboundEnabled()) {
				DialogUtils.showInvalidCallingModeDialog(context);
			} else {
				// Only a bare seven-digit local number gets the prefix. For example, "5551234"
				// with area code "650" becomes "6505551234". An empty area code leaves the number
				// unchanged.
				if (destNumber.length() == 7 && destNumber.matches("^[0-9]+$")) {
                    String areaCode = ContactUtils.getAreaCode();
                    if (!TextUtils.isEmpty(areaCode)) {
                        destNumber = areaCode + destNumber;
                    }
                }

				// The account id is a long, cast to int for the service call.
				service.makeCall(destNumber, (int) currentAccountId);
			}
		}
	}

	public static void setLastCalledNumber(Context context, String lastCalledNumber) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(LAST_CALLED_NUMBER, lastCalledNumber);
		editor.apply();
	}

	public static String getLastCalledNumber(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns an empty string when nothing has been stored yet.
		return prefs.getString(LAST_CALLED_NUMBER, "");
	}

	private static void makeEmergencyCall(ISipService service) throws RemoteException {
		// Always dials the fixed emergency number on the current SIP account, ignoring what the
		// user typed.
		service.makeCall(EMERGENCY_NUMBER, (int) AccountService.getInstance().getSipProfile().id);
	}

	private static void setListener(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		isNeedToShowEmergencyDialog = true;
		telephonyManager.listen(mListener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	private static void removeListener(Context context) {
		TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		telephonyManager.listen(mListener, PhoneStateListener.LISTEN_NONE);
	}

	/**
	 * If the flag is still set, meaning the cellular emergency call never went off-hook, shows a
	 * Yes/No dialog whose Yes places the emergency call over SIP. With a null service, Yes does
	 * nothing.
	 */
	public static void showDialogIfNeeded(final Activity context, final ISipService service) {
		if (isNeedToShowEmergencyDialog) {
			DialogUtils.createEmergencyCallViaOomaDialog(context, new DialogUtils.OnDialogClickBtnListener() {
				@Override
				public void onDecline() {
					// no action
				}

				@Override
				public void onConfirm() {
					if (service != null) {
						try {
							makeEmergencyCall(service);
						} catch (RemoteException e) {
							// A failed remote call is logged and reported to the user with a short
							// toast.
							OomaLog.e("Cannot make call");
							Toast.makeText(context, context.getString(R.string.unable_make_call), Toast.LENGTH_SHORT).show();
						}
					}
				}
			}).show();
						
			// Cleared right after showing, together with removing the listener, so the dialog
			// appears at most once per cellular attempt.
			isNeedToShowEmergencyDialog = false;
			removeListener(context);
		} else {
			// The flag is also cleared when the cellular call went off-hook; the listener goes then too.
			removeListener(context);
		}
	}
	
	/**
	 * True if the number is valid as a US or Canadian number. Each region is used as the default
	 * for numbers without a country code. Null or empty input, or input that fails to parse, gives
	 * false; a parse failure is logged.
	 */
	public static boolean isValidNumber(String numberStr) {
		boolean isValid = false;
		
		if (!TextUtils.isEmpty(numberStr)) {
			PhoneNumberUtil phoneUtil = PhoneNumberUtil.getInstance();
			try {
				Phonenumber.PhoneNumber phoneNumberUS = phoneUtil.parse(numberStr, USA_COUNTRY_CODE);
				Phonenumber.PhoneNumber phoneNumberCA = phoneUtil.parse(numberStr, CANADA_COUNTRY_CODE);
				if (phoneUtil.isValidNumberForRegion(phoneNumberUS, USA_COUNTRY_CODE) ||
						phoneUtil.isValidNumberForRegion(phoneNumberCA, CANADA_COUNTRY_CODE)) {
					isValid = true;
				}
			} catch (NumberParseException e) {
				OomaLog.e("NumberParseException was thrown: " + e);
			}
		}
		
		return isValid;
	}
}
