/*
 * Turns app states into analytics screen names or Event objects and passes them to
 * AnalyticsManager. The terms methods key off the title string resource IDs that TermsActivity
 * uses, and unmatched IDs map to "Unknown". getCallTypeByNumber classifies a dialled string by
 * length and prefix into domestic, extension, international or invalid.
 */
package com.dortevik.office.analytics;

import android.text.TextUtils;

import com.dortevik.office.R;
import com.dortevik.office.services.AccountService;
import com.dortevik.office.services.AppPreferenceManager;

public class AnalyticsHelper {
	private static final int LOCAL_NUMBER_LENGTH = 10;
	private static final int FULL_NUMBER_LENGTH = 11;
	private static final int FULL_NUMBER_LENGTH_PLUS = 12;

	private static final int NUMBER_EXTENSION_LENGTH = 3;
	private static final int NUMBER_WO_REGION_LENGTH = 7;

	public static final String PHONE_TYPE_DOMESTIC = "Domestic";
	public static final String PHONE_TYPE_EXTENSION = "Extension";
	public static final String PHONE_TYPE_INTERNATIONAL = "International";
	public static final String PHONE_TYPE_INVALID = "Invalid";

	public static void trackLoginAction(boolean isAutoLogin, boolean isSuccess, String reason) {
		String category;
		if (isAutoLogin) {
			category = Event.CATEGORY_AUTO_LOGIN;
		} else {
			category = Event.CATEGORY_USER_LOGIN;
		}

		String action;
		if (isSuccess) {
			if (isAutoLogin) {
				action = "Auto-Login Successful";
			} else {
				action = "Login Successful";
			}
		} else {
			if (isAutoLogin) {
				action = "Auto-Login Failure";
			} else {
				action = "Login Failure";
			}
		}

		Event.Builder builder = new Event.Builder();
		builder.withCategory(category);
		builder.withAction(action);

		// A failure reason is attached only for manual logins, and only when non-empty; auto-login
		// events never carry a label.
		if (!isAutoLogin) {
			if (!TextUtils.isEmpty(reason)) {
				builder.withLabel(reason);
			}
		}

		AnalyticsManager.trackEvent(builder.create());
	}

	public static void trackTnCByScreenAcceptanceTitle(int stringID, boolean isAccepted) {
		String label;
		if (isAccepted) {
			label = "Accepted";
		} else {
			label = "Rejected";
		}

		String action;
		switch (stringID) {
			case R.string.terms_911_title:
				action = "911 Disclaimer Response";
				break;
			case R.string.terms_inbound_title:
				action = "Inbound Terms of Service Response";
				break;
			case R.string.terms_outbound_title:
				action = "Outbound Terms of Service Response";
				break;
			default:
				action = "Unknown";
				break;
		}

		Event.Builder builder = new Event.Builder();
		// Terms responses are reported under the User Login category.
		builder.withCategory(Event.CATEGORY_USER_LOGIN);
		builder.withAction(action);
		builder.withLabel(label);
		AnalyticsManager.trackEvent(builder.create());
	}

	public static void trackTnCScreenByTitle(int stringID) {
		String screen;
		switch (stringID) {
			case R.string.terms_911_title:
				screen = "911 Disclaimer";
				break;
			case R.string.terms_inbound_title:
				screen = "Inbound Terms of Service";
				break;
			case R.string.terms_outbound_title:
				screen = "Outbound Terms of Service";
				break;
			default:
				screen = "Unknown";
				break;
		}

		AnalyticsManager.trackScreen(screen);
	}

	public static String getCallTypeByNumber(String number) {
		String phoneType = PHONE_TYPE_INVALID;
		if (!TextUtils.isEmpty(number)) {
			int numberLength = number.length();
			// Length checks run before prefix checks, so a 10-character number starting with 011
			// counts as Domestic. Examples: "123" gives Extension, "4155550123" gives Domestic,
			// "+12345678901" (12 characters) gives Domestic.
			if (numberLength == NUMBER_EXTENSION_LENGTH) {
				phoneType = PHONE_TYPE_EXTENSION;
			} else if (numberLength == NUMBER_WO_REGION_LENGTH || numberLength == LOCAL_NUMBER_LENGTH) {
				phoneType = PHONE_TYPE_DOMESTIC;
			} else if (numberLength == FULL_NUMBER_LENGTH && number.startsWith("1")) {
				phoneType = PHONE_TYPE_DOMESTIC;
			} else if (numberLength == FULL_NUMBER_LENGTH_PLUS && number.startsWith("+1")) {
				phoneType = PHONE_TYPE_DOMESTIC;
			} else {
				// Reached only by other lengths or unmatched prefixes: "+441234567890" matches the
				// pattern and gives International, "01144..." gives International, and "12345"
				// stays Invalid.
				if (number.matches("\\+[2-9][0-9]+")) {
					phoneType = PHONE_TYPE_INTERNATIONAL;
				} else if (number.startsWith("011")) {
					phoneType = PHONE_TYPE_INTERNATIONAL;
				}
			}
		}

		return phoneType;
	}

	public static void trackTransferByNumber(String number) {
		String action;
		// Any 3-character number counts as an extension before the voicemail check.
		if (number.length() == NUMBER_EXTENSION_LENGTH) {
			action = "Transfer to An Extension";
		} else if (number.replaceAll("\\*", "").equals(AccountService.getInstance().getExtensionNumber())) {
			action = "Transfer to My Voicemail";
		} else {
			action = "Transfer to Another Voicemail";
		}
		Event.Builder builder = new Event.Builder();
		builder.withCategory(Event.CATEGORY_TRANSFER);
		builder.withAction(action);
		AnalyticsManager.trackEvent(builder.create());
	}

	public static void trackCallModeByEnum(AppPreferenceManager.CallMode callMode) {
		String label;
		switch (callMode) {
			case OUTBOUND:
				label = "Outbound Only";
				break;
			case INBOUND:
				label = "Inbound Only";
				break;
			case INBOUND_AND_OUTBOUND:
				label = "Inbound and Outbound";
				break;
			default:
				// An unmatched mode sends an empty label, which Event treats the same as no label.
				label = "";
				break;
		}

		Event.Builder builder = new Event.Builder();
		builder.withCategory(Event.CATEGORY_USER_LOGIN);
		builder.withAction("Calling Mode Response");
		builder.withLabel(label);
		AnalyticsManager.trackEvent(builder.create());
	}

	public static void trackLoginErrorScreen() {
		AnalyticsManager.trackScreen("Login Error");
	}
}
